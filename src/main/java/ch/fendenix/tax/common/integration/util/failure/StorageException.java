/*
 * Wraps a failed database access in an unchecked exception carrying its message and cause.
 */
package ch.fendenix.tax.common.integration.util.failure;

/**
 * Unchecked: a database access failed.
 */
public class StorageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}
}
