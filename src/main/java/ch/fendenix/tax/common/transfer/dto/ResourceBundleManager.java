/*
 * Turns message keys into localized text: subclasses supply the ResourceBundle per locale,
 * getString looks the key up, and translate fills in arguments with MessageFormat.
 */
package ch.fendenix.tax.common.transfer.dto;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

@SuppressWarnings("unused")
public abstract class ResourceBundleManager {

	@NonNull
	@SuppressWarnings("PMD.AvoidCatchingGenericException")
	public String translate(@NonNull String key, @NonNull Locale locale, @Nullable Object... replacementArguments) {
		String str = getString(key, locale);
		try {
			return new MessageFormat(str, locale).format(replacementArguments);
		} catch (IllegalArgumentException e) {
			// Rethrown with key, pattern and arguments in the message so a bad pattern or argument
			// can be traced to its bundle entry.
			throw new IllegalArgumentException("Cannot format " + key + "=>'" + str + "' with arguments " + Arrays.toString(replacementArguments), e);
		}
	}

	public boolean containsKey(@NonNull String key, @NonNull Locale locale) {
		return getResourceBundle(locale).containsKey(key);
	}

	@NonNull
	protected String getString(@NonNull String key, @NonNull Locale locale) {
		try {
			return getResourceBundle(locale).getString(key);
		} catch (MissingResourceException ignored) {
			// A missing key is not an error: key "a.b" yields "!a.b!", which translate then
			// formats like any other pattern.
			return '!' + key + '!';
		}
	}

	@NonNull
	protected abstract ResourceBundle getResourceBundle(@NonNull Locale locale);
}
