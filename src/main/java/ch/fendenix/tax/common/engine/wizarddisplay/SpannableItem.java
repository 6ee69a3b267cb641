package ch.fendenix.tax.common.engine.wizarddisplay;

/**
 * Interface for items that are able to span multiple columns
 */
public interface SpannableItem {
	/**
	 * Number of columns this item covers.
	 */
	int getColspan();
}
