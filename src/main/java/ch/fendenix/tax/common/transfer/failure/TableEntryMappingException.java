package ch.fendenix.tax.common.transfer.failure;

/**
 * Checked: table entries could not be mapped.
 */
public class TableEntryMappingException extends Exception {

	private static final long serialVersionUID = 1L;

	public TableEntryMappingException(String message) {
		super(message);
	}
}
