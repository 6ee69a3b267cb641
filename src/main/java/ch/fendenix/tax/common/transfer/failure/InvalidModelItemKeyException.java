package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: a form access key or data model key that names no item of the model.
 */
public class InvalidModelItemKeyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidModelItemKeyException(String message) {
		super(message);
	}

	public InvalidModelItemKeyException(String message, Throwable cause) {
		super(message, cause);
	}
}
