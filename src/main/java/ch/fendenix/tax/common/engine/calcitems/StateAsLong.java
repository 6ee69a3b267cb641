/*
 * StateAsLong reads the referenced item and pushes its getState() widened to a long, or null when
 * the item is absent; the value is not read.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Calculation item pushing {@link ModelItemDTO#getState()} of the referenced item as long.
 */
public class StateAsLong extends Reference implements CalcItem {

	public StateAsLong(String absoluteReference) {
		super(absoluteReference, false);
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull String dataModelKey) {
		ModelItemDTO value = dataModel.get(EngineUtil.mergeModelKey(getName(), dataModelKey));
		if (value != null) {
			// The state is pushed as a Long, so numeric items such as Plus take their Long branch.
			stack.push((long) value.getState());
		} else {
			stack.push(null);
		}
	}
}
