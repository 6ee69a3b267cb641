/*
 * Extends UnsupportedOperationException, so handlers catching that standard unchecked type also
 * catch this; the message is optional.
 */
package ch.fendenix.tax.common.transfer.failure;

/**
 * Unchecked: the operation is not implemented.
 */
public class NotYetImplementedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public NotYetImplementedException() {
		super();
	}

	public NotYetImplementedException(String message) {
		super(message);
	}
}
