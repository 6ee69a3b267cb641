package ch.fendenix.tax.common.transfer.failure;

/**
 * Checked: the data was changed concurrently by someone else.
 */
public class OptimisticLockingException extends Exception {

	private static final long serialVersionUID = 1L;

	public OptimisticLockingException(String message) {
		super(message);
	}
}
