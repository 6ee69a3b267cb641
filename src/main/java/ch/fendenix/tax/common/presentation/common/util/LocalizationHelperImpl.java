/*
 * Resolves each translation by fetching the resource properties for the stored locale and variant
 * from the facade returned by ConfigHelper.getTmo, anew on every call.
 */
package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Translates through the resources the Tmo serves for a locale and image variant, rather than
 * through a ResourceBundleManager.
 */
public class LocalizationHelperImpl extends LocalizationHelper {

	private final Locale locale;
	private final String variant;


	public LocalizationHelperImpl(Locale locale, String variant) {
		super(null, locale);
		this.locale = locale;
		this.variant = variant;
	}


	@Override
	public Locale getCurrentLocale() throws LocalizationHelperException {
		return locale;
	}

	@Override
	public String translate(String key, Object[] rplacementArguments) throws LocalizationHelperException {
		String msg = ConfigHelper.getTmo().getResources(getCurrentLocale(), variant).getProperty(key);
		// A missing key is returned wrapped in exclamation marks, e.g. "label.x" gives
		// "!label.x!".
		if (msg == null) {
			return '!' + key + '!';
		}
		// Placeholders such as {0} are filled only when arguments are given; otherwise the text is
		// returned as stored.
		if (rplacementArguments != null && rplacementArguments.length > 0) {
			return MessageFormat.format(msg, rplacementArguments);
		}
		return msg;
	}

	@Override
	public boolean containsKey(String key) {
		// Uses the same lookup as translate, so true means translate finds a real text.
		return ConfigHelper.getTmo().getResources(getCurrentLocale(), variant).getProperty(key) != null;
	}

}
