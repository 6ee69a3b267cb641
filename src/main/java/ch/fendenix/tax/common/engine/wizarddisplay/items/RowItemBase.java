package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;

/**
 * Common base of the items a wizard section holds as rows: {@link Row} and {@link RowIterator}.
 */
public abstract class RowItemBase extends WizardDisplayModelItem {
}
