package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;

/**
 * Visits every item of the wizard display model (see Engine#visit(WizardModelVisitor)).
 */
public interface WizardModelVisitor {
	void accept(WizardDisplayModelItem item);
}
