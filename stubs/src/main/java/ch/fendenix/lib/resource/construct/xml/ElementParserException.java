// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

/**
 * Thrown by an {@link ElementParser} when an element cannot be turned into an object.
 */
public class ElementParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public ElementParserException() {
		super();
	}

	public ElementParserException(String message) {
		super(message);
	}

	public ElementParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public ElementParserException(Throwable cause) {
		super(cause);
	}
}
