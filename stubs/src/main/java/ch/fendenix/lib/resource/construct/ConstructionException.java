// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct;

/**
 * Thrown when an object could not be constructed from a resource. The cause or message gives the reason.
 */
public class ConstructionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConstructionException(String message) {
		super(message);
	}

	public ConstructionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConstructionException(Throwable cause) {
		super(cause);
	}
}
