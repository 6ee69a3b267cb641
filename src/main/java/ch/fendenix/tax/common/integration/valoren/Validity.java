/*
 * Pairs each constant with a string code that value returns and fromValue maps back to the
 * constant.
 */
package ch.fendenix.tax.common.integration.valoren;

import javax.annotation.Nonnull;

public enum Validity {

	PROVISIONAL("PROVISIONAL"),
	DEFINITIVE("DEFINITIVE"),
	DEFINITIVE_CORRECTION("DEFINITIVE.CORRECTION"),
	DEFINITIVE_EXTENSION("DEFINITIVE.EXTENSION");

	private final String value;

	private Validity(@Nonnull final String wert) {
		this.value = wert;
	}

	public String value() {
		return value;
	}

	/**
	 * Matches on the code, not the constant name: "DEFINITIVE.CORRECTION" gives
	 * DEFINITIVE_CORRECTION, while "DEFINITIVE_CORRECTION" or null throws
	 * IllegalArgumentException.
	 */
	public static Validity fromValue(@Nonnull final String wert) {
		for (final Validity c : Validity.values()) {
			if (c.value.equals(wert)) {
				return c;
			}
		}
		throw new IllegalArgumentException(wert);
	}
}
