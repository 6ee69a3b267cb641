package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.util.Resource;
import ch.fendenix.tax.common.engine.util.ResourceProvider;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This implementation caches data resources on the first access based on code and supports up two levels of indirection (level 0 means no indirection at all, argument of get
 * method is ignored in such case).<br> This implementation is instantiated through {@link XMLFactory}.
 * 
 */
public abstract class DataResourceBase implements DataResource {
	/** Character set of data resources. */
	public static final Charset RESOURCES_CHARSET = Charset.forName("UTF-8");
	public static final String BARCODE = "barcode";
	public static final String CONSTANTS = "constants";

	/**
	 * Cache for re-used data resources.
	 */
	private final Map<String, Map<?, ?>> cache = new ConcurrentHashMap<String, Map<?, ?>>();

	private final ResourceProvider resourceProvider;

	/**
	 * @param resourceProvider provides {@link Resource} by name
	 */
	public DataResourceBase(@NonNull final ResourceProvider resourceProvider) {
		// Nullness annotations are not enforced at runtime, so this check fails fast at
		// construction.
		if (resourceProvider == null) {
			throw new NullPointerException("Resource provider cannot be null.");
		}
		this.resourceProvider = resourceProvider;
	}

	@Override
	@NonNull
	public Map<?, ?> get(@NonNull final String code, final Object arg, final Object arg2) {
		if (code == null) {
			throw new NullPointerException("Resource code cannot be null.");
		}
		return getResourceMap(code, arg, arg2);
	}

	private Map<?, ?> getResourceMap(final String code, final Object... args) {
		assert code != null;

		// Each code is parsed at most once per completed first access; later calls reuse the
		// cached map and only apply the indirection lookups.
		Map<?, ?> map = cache.get(code);
		Resource resource = getResource(code);

		if (map == null) {
			resource = getResource(code);

			try {
				map = resource.parse(resourceProvider);
			} catch (Exception e) {
				throw new ApplicationException("Failed process resource: " + code, e);
			}

			map = Collections.unmodifiableMap(map);
			cache.put(code, map);
		}
		int indirectionLevel = resource.getIndirectionLevelCount();

		// Arguments beyond two are not supported; this check keeps args[i] within the two values
		// passed by get.
		if (indirectionLevel > 2) {
			throw new ApplicationException("Cannot process resource, too many indirection level: " + code);
		}

		for (int i = 0; i < resource.getIndirectionLevelCount(); ++i) {
			Object arg = args[i];

			// A missing key argument yields an empty map rather than descending further.
			if (arg == null) {
				return Collections.emptyMap();
			}

			// Each level indexes the current map, e.g. level 2 returns map.get(arg).get(arg2);
			// level 0 returns the whole map.
			map = (Map<?, ?>) map.get(arg);
			// A missing row gives null, which the caller reports (Constant throws naming the key).
			if (map == null) {
				return null;
			}
		}

		return map;
	}

	protected abstract @NonNull Resource getResource(final String code);

	/**
	 * Factory for {@code DataResource} implementation to be plugged into
	 * <code>DomEngine</code> factory.
	 */
	public static class XMLFactory implements ElementParser {

		private final @Nullable DataResource dataResource;

		public XMLFactory(@Nullable DataResource dataResource) {
			this.dataResource = dataResource;
		}

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element e, @NonNull ParserFactory factory) throws ElementParserException {

			// Always returns the instance given at construction, ignoring the element content; it
			// may be null.
			return new ClassObjectPair(DataResource.class, dataResource);
		}
	}


}
