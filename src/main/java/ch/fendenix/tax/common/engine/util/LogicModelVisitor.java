package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.engine.LogicModelItem;

/**
 * Visits every item of the logic model (see Engine#visit(LogicModelVisitor)).
 */
public interface LogicModelVisitor {
	void accept(LogicModelItem item);
}
