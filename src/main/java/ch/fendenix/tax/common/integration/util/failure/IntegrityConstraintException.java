package ch.fendenix.tax.common.integration.util.failure;

/**
 * Checked: a database integrity constraint was violated (SQL state class 23).
 */
public class IntegrityConstraintException extends Exception {

	private static final long serialVersionUID = 1L;

	public IntegrityConstraintException(String message, Throwable cause) {
		super(message, cause);
	}
}
