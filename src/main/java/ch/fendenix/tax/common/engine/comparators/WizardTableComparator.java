package ch.fendenix.tax.common.engine.comparators;

import java.util.Comparator;

/**
 * Dieses Interface ist identisch mit dem dvb.lib.ui.components.MUITableRow$ExpertTableComparator. Es ist hier
 * definiert, damit wir nicht auf die dvb.lib.ui.components abhaengig sind.
 */
public interface WizardTableComparator extends Comparator<Object>  {
	/**
	 * @see MUITableRow.ExpertTableColumn.ExpertTableComparator#compare(java.lang.Object, java.lang.Object)
	 */
	@Override
	int compare(final Object o1, final Object o2);
}
