// Stand-in for PostkontoNummer of the maker's datatypes library (ch.fendenix.datatypes), which is not
// available; written from the callers in this project (PostkontoNummerValidator).
package ch.fendenix.datatypes;

/**
 * A Swiss postal account number: a 2-digit prefix, a number of up to 6 digits and a check digit,
 * written "30-38119-2" (the middle part padded with zeros to six digits) or as 9 plain digits. The
 * constructor never throws; {@link #isValid()} tells whether the form and the check digit are right.
 */
public class PostkontoNummer {

	/**
	 * Table of the modulo-10 recursive check digit.
	 */
	private static final int[] MOD10_TABLE = {0, 9, 4, 6, 8, 2, 7, 1, 3, 5};

	private final String nummer;

	public PostkontoNummer(String nummer) {
		this.nummer = normalize(nummer == null ? "" : nummer.trim());
	}

	/**
	 * @return the 9 digits of the number, or the input as given if it has neither form
	 */
	private static String normalize(String s) {
		String[] parts = s.split("-", -1);
		if (parts.length == 3 && parts[0].matches("\\d{2}") && parts[1].matches("\\d{1,6}") && parts[2].matches("\\d")) {
			return parts[0] + "000000".substring(parts[1].length()) + parts[1] + parts[2];
		}
		return s;
	}

	public boolean isValid() {
		if (!nummer.matches("\\d{9}")) {
			return false;
		}
		int carry = 0;
		for (int i = 0; i < 8; i++) {
			carry = MOD10_TABLE[(carry + nummer.charAt(i) - '0') % 10];
		}
		return (10 - carry) % 10 == nummer.charAt(8) - '0';
	}
}
