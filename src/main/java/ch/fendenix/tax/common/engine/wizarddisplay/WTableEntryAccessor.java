package ch.fendenix.tax.common.engine.wizarddisplay;

/**
 * A wizard display item that gives access to the entries of a logic model table; its nested items refer to
 * items inside that table.
 */
public interface WTableEntryAccessor {
	/**
	 * @return the name of the table
	 */
	String getName();
}
