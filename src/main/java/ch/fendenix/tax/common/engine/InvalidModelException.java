package ch.fendenix.tax.common.engine;

/**
 * Thrown while a model is loaded and initialized when it is inconsistent, e.g. an invalid or duplicate item
 * name, a missing or invalid reference.
 */
public class InvalidModelException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message what is wrong with the model
	 */
	public InvalidModelException(String message) {
		super(message);
	}
}
