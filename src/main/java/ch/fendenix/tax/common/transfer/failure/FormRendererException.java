package ch.fendenix.tax.common.transfer.failure;

/**
 * Checked: a form could not be rendered or printed.
 */
public class FormRendererException extends Exception {

	private static final long serialVersionUID = 1L;

	public FormRendererException(String message) {
		super(message);
	}

	public FormRendererException(String message, Throwable cause) {
		super(message, cause);
	}
}
