package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: a mail could not be sent.
 */
public class EmailSendingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EmailSendingException(String message) {
		super(message);
	}

	public EmailSendingException(String message, Throwable cause) {
		super(message, cause);
	}
}
