/*
 * Translates keys and checks whether they exist for one fixed locale by delegating to a
 * ResourceBundleManager. newInstance caches one instance per locale in a static concurrent map, so
 * repeated calls for the same locale return the cached object.
 */
package ch.fendenix.tax.common.transfer.dto;

import ch.fendenix.tax.common.ejb.util.CDIHelper;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LocalizationHelper {

	private final Locale locale;

	private final ResourceBundleManager resourceBundleManager;
	
	/**
	 * Shared across all callers. ConcurrentHashMap rejects null keys, so newInstance(null) throws
	 * NullPointerException.
	 */
	private static final Map<Locale, LocalizationHelper> locHelperMap = new ConcurrentHashMap<Locale, LocalizationHelper>();

	protected LocalizationHelper(ResourceBundleManager resourceBundleManager, Locale locale) {
		this.locale = locale;
		this.resourceBundleManager = resourceBundleManager;
	}

	public Locale getCurrentLocale() {
		return this.locale;
	}

	public @NonNull String translate(
		@NonNull final String key,
		@Nullable final Object... replacementArguments) {
		return resourceBundleManager.translate(key, locale, replacementArguments);
	}

	public boolean containsKey(@NonNull final String key) {
		return resourceBundleManager.containsKey(key, locale);
	}

	
	public static LocalizationHelper newInstance(Locale locale) {
		// The manager is fetched through CDIHelper only on a cache miss. Later calls for the same
		// locale reuse the manager captured by the cached instance.
		LocalizationHelper lh = locHelperMap.get(locale);
		if (null == lh) {
			lh = new LocalizationHelper(CDIHelper.getResourceBundleManager(), locale);
			locHelperMap.put(locale, lh);
		}
		return lh;
	}


	public static class LocalizationHelperException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		public LocalizationHelperException(@NonNull String msg) {
			super(msg);
		}

		public LocalizationHelperException(@NonNull String key, @Nullable Throwable nestedException) {
			super(key, nestedException);
		}
	}
}
