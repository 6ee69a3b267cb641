package ch.fendenix.tax.common.presentation.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Hilfsmethoden für Texte.
 */
public final class StringUtil {

	private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	private StringUtil() {
		// Utility class
	}

	/**
	 * Replaces every unicode escape (a backslash, 'u' and four hex digits) by its character, so
	 * "M&#92;u00fcller" becomes "Müller". Anything else, a lone backslash included, is kept as it is.
	 */
	public static @NonNull String unicodeToChar(@NonNull String text) {
		Matcher m = UNICODE_ESCAPE.matcher(text);
		return m.replaceAll(r -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(r.group(1), 16))));
	}

}
