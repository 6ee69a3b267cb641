package ch.fendenix.tax.common.integration.util.failure;

/**
 * Checked: the ICTax valoren service failed technically.
 */
public class ICTaxTechnicalException extends Exception {

	private static final long serialVersionUID = 1L;

	public ICTaxTechnicalException(Throwable cause) {
		super(cause);
	}
}
