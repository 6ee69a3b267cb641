package ch.fendenix.tax.common.engine.comparators;

import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModel;

/**
 * Supplies the row comparator of an expert table; given as a child element of the table.
 */
public interface ExpertTableComparatorProvider {
	/**
	 * @param dataModel the data model the rows are shown from
	 * @return the comparator the table rows are sorted with
	 */
	ExpertTableComparator newComparator(ExpertDisplayModel.ProtectedMap dataModel);
}
