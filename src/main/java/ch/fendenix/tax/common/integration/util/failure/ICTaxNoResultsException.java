package ch.fendenix.tax.common.integration.util.failure;

/**
 * Checked: the ICTax valoren search found nothing.
 */
public class ICTaxNoResultsException extends Exception {

	private static final long serialVersionUID = 1L;

	public ICTaxNoResultsException() {
		super();
	}
}
