/*
 * A checked exception with only a message constructor, so every thrower must supply a reason.
 */
package ch.fendenix.tax.common.transfer.failure;

/**
 * Checked: a login was refused.
 */
public class InvalidAuthenticationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
