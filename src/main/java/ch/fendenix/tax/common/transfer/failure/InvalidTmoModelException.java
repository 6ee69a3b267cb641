package ch.fendenix.tax.common.transfer.failure;

/**
 * Checked: a deployed tax model is invalid.
 */
public class InvalidTmoModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidTmoModelException(String message) {
		super(message);
	}
}
