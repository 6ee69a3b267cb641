/*
 * Pulls another item's value into the item being validated by returning a clone of the incoming
 * DTO that carries the referenced value. An optional condition, evaluated on a stack, decides
 * whether to copy; with no condition array the copy is always attempted. initializeReferences
 * registers listeners on the source reference and on condition references. A copy is skipped when
 * the values are already equal, and during recalculation it is skipped unless copyOnRecalculate is
 * set.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CopyValue implements Validator {

	/**
	 * Only the one-argument constructor leaves this null, which makes the copy unconditional.
	 */
	private CalcItem[] calcItemsForCondition;

	private Reference itemToCopyFrom = null;

	/**
	 * When true, copies also happen during recalculation; both shorter constructors leave it
	 * false.
	 */
	private boolean copyOnRecalculate;

	public CopyValue(Reference itemToCopyFrom, CalcItem[] calcItemsForCondition) {
		this(itemToCopyFrom, calcItemsForCondition, false);
	}

	public CopyValue(Reference itemToCopyFrom, CalcItem[] calcItemsForCondition, boolean copyOnRecalculate) {
		this.itemToCopyFrom = itemToCopyFrom;
		this.calcItemsForCondition = calcItemsForCondition.clone();
		this.copyOnRecalculate = copyOnRecalculate;
	}

	public CopyValue(Reference itemToCopyFrom) {
		this.itemToCopyFrom = itemToCopyFrom;
	}

	@Override
	public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem)
		throws InvalidModelException {

		itemToCopyFrom.registerListenerOnReference(logicModel, logicModelItem, false);
		if (calcItemsForCondition != null) {
			for (CalcItem calcItem : calcItemsForCondition) {
				if (calcItem instanceof Reference) {
					((Reference) calcItem).registerListenerOnReference(logicModel, logicModelItem, false);
				} else if (calcItem instanceof ComplexCalcItem) {
					((ComplexCalcItem) calcItem).initializeReferences(logicModel, logicModelItem);
				}
			}
		}
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {

		ModelItemDTO result = modelItemDTO;
		boolean doCopy = calcItemsForCondition == null; // always copy if no conditions were defined

		if (calcItemsForCondition != null) {
			FastStack stack = new FastStack();
			for (CalcItem calcItem : calcItemsForCondition) {
				try {
					calcItem.evaluate(dataModel, stack, dataModelKey);
				} catch (RuntimeException rte) {
					throw new IllegalArgumentException("Error evaluating CalcItem: " //$NON-NLS-1$
						+ dataModelKey, rte);
				}
			}
			Object calcItemsResult = null;
			// The top of the stack decides; an empty stack or null result means no copy, and a
			// non-Boolean result throws ClassCastException.
			if (!stack.isEmpty()) {
				calcItemsResult = stack.pop();
				if (calcItemsResult != null) {
					doCopy = (Boolean) calcItemsResult;
				} else {
					doCopy = false;
				}
			} else {
				doCopy = false;
			}
		}

		if (doCopy) {
			// The source is read in the same context key as the validated item.
			ModelItemDTO referencedItem = dataModel.get(EngineUtil.mergeModelKey(itemToCopyFrom.getName(), dataModelKey));

			// A copy is needed when the incoming value is null or differs from the source:
			// incoming "A" with source "B" returns a clone holding "B", while equal values return
			// the input DTO unchanged.
			if ((modelItemDTO.getValue() == null) || !valueEquals(result, referencedItem)) {
				// do not overwrite a value with the same value
				if (copyOnRecalculate || !dataModel.isRecalculating()) {
					// do not re-apply values in recalculations, if they have already been copied
					if (referencedItem != null) {
						// An absent source leaves the result untouched rather than clearing it.
						result = result.clone(referencedItem.getValue());
					}
				}
			}
		}
		return result;
	}

	/**
	 * A missing source DTO counts as a null value. Unlike CopyToValue, plain equals is used, with
	 * no numeric normalisation.
	 */
	private boolean valueEquals(ModelItemDTO copyFrom, ModelItemDTO copyTo) {
		Object vOld = copyTo == null ? null : copyTo.getValue();
		Object vNew = copyFrom.getValue();
		if (vOld == null) {
			return vNew == null;
		}
		return vOld.equals(vNew);
	}
}
