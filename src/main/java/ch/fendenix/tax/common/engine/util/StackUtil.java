package ch.fendenix.tax.common.engine.util;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Pops typed values off a {@link FastStack}. Null stays null.
 */
public final class StackUtil {

	private StackUtil() {
	}

	/**
	 * Pops one value and returns its string form.
	 */
	public static @Nullable String getString(@NonNull FastStack stack) {
		Object o = stack.pop();
		return o == null ? null : o.toString();
	}

	/**
	 * Pops one value and returns it as a Long: numbers are truncated, other values are parsed from their
	 * string form (NumberFormatException if that fails).
	 */
	public static @Nullable Long getLong(@NonNull FastStack stack) {
		Object o = stack.pop();
		if (o == null) {
			return null;
		}
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		return Long.valueOf(o.toString().trim());
	}
}
