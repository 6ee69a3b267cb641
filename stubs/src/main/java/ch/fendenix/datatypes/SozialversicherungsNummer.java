// Stand-in for SozialversicherungsNummer of the maker's datatypes library (ch.fendenix.datatypes),
// which is not available; written from the callers in this project (NeueVersichertennummerValidator).
package ch.fendenix.datatypes;

/**
 * The 13-digit AHV number (e.g. 756.1234.5678.97). The constructor takes it plain or with dots and
 * never throws; {@link #isValid()} tells whether it has 13 digits and a correct check digit.
 */
public class SozialversicherungsNummer {

	private final String nummer;

	public SozialversicherungsNummer(String nummer) {
		this.nummer = nummer == null ? "" : nummer.replace(".", "");
	}

	/**
	 * The last digit is the EAN-13 check digit: the first twelve digits are weighted 1 and 3 in turn
	 * from the left, and the check digit brings the sum to a multiple of ten.
	 */
	public boolean isValid() {
		if (!nummer.matches("\\d{13}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 12; i++) {
			int digit = nummer.charAt(i) - '0';
			sum += (i % 2 == 0) ? digit : 3 * digit;
		}
		return (10 - sum % 10) % 10 == nummer.charAt(12) - '0';
	}
}
