// Stand-in for ZpvNummer of the maker's datatypes library (ch.fendenix.datatypes), which is not
// available; written from the callers in this project (ZpvNummerResolver).
package ch.fendenix.datatypes;

/**
 * A ZPV number (Zahlungsverbindung), a number of 8 or 9 digits whose last digit is a check digit.
 */
public class ZpvNummer {

	private final long nummer;

	public ZpvNummer(long nummer) {
		this.nummer = nummer;
	}

	/**
	 * The number with apostrophes grouping the digits by three from the right, e.g. "12'345'674",
	 * the form ZpvConverter accepts as input.
	 */
	@Override
	public String toString() {
		String digits = Long.toString(nummer);
		StringBuilder sb = new StringBuilder(digits);
		for (int i = sb.length() - 3; i > 0 && Character.isDigit(sb.charAt(i - 1)); i -= 3) {
			sb.insert(i, '\'');
		}
		return sb.toString();
	}
}
