package ch.fendenix.tax.common.ejb.facade;

/**
 * Checked: a valoren search of {@link ValorenSearchService} found more results than allowed.
 */
public class TooManyResultsException extends Exception {

	private static final long serialVersionUID = 1L;

	public TooManyResultsException() {
		super();
	}
}
