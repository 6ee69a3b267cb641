package ch.fendenix.tax.common.engine.comparators;

import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;

/**
 * Supplies the row comparator of a wizard table; given as a child element of the table.
 */
public interface WizardTableComparatorProvider {
	/**
	 * @param dataModel the data model the rows are shown from
	 * @return the comparator the table rows are sorted with
	 */
	WizardTableComparator newComparator(WizardDisplayModelItem.ProtectedMap dataModel);
}
