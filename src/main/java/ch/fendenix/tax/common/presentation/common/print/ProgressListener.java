package ch.fendenix.tax.common.presentation.common.print;

/**
 * Told by a renderer each time a form has been rendered.
 */
public interface ProgressListener {

	/**
	 * @param form 0-based index of the form just rendered, in the order the forms were given
	 */
	void formRendered(int form);
}
