package ch.fendenix.tax.common.transfer.failure;

/**
 * Checked: the import case of the session has not been released yet.
 */
public class ImportCaseNotReleasedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImportCaseNotReleasedException(String message) {
		super(message);
	}
}
