package ch.fendenix.tax.common.integration.util.failure;

/**
 * Checked: the ICTax valoren search found more results than allowed.
 */
public class ICTaxTooManyResultsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ICTaxTooManyResultsException() {
		super();
	}
}
