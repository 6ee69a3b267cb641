package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayModelItem;

/**
 * Visits every item of the expert display model forms (see Engine#visit(ExpertModelVisitor)).
 */
public interface ExpertModelVisitor {
	void accept(ExpertDisplayModelItem item);
}
