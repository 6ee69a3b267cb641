/*
 * Queues the validated item's new value as a pending async update for a target item. The copy
 * happens only when the target is empty, or when it still equals the value the source currently
 * holds in the data model, so a target value that differs is left alone. initializeReferences must
 * run first: it registers listeners on the target and condition references and stores the source
 * and target items that validate dereferences. An optional postfix condition, evaluated on a
 * stack, can stop the copy. When no copy happens during a recalculation, any pending update for
 * the target is dropped.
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

public class CopyToValue implements Validator {

	/**
	 * Resolved to targetItem in initializeReferences; only its name is used later, to build the
	 * target's key.
	 */
	private final Reference targetItemRef;

	/**
	 * Optional condition; null skips the condition step, leaving only the equality check to
	 * decide.
	 */
	private final CalcItem[] calcItemsForCondition;

	/**
	 * Both items stay null until initializeReferences runs.
	 */
	private LogicModelItem srcItem = null;

	private LogicModelItem targetItem = null;


	public CopyToValue(Reference targetItemRef) {
		this(targetItemRef, null);
	}

	public CopyToValue(Reference targetItemRef, CalcItem[] calcItemsForCondition) {
		this.targetItemRef = targetItemRef;
		this.calcItemsForCondition = calcItemsForCondition;
	}

	@Override
	public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem)
		throws InvalidModelException {

		targetItemRef.registerListenerOnReference(logicModel, logicModelItem, false);
		targetItem = logicModel.get(targetItemRef.getName());
		srcItem = logicModelItem;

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
	public @NonNull ModelItemDTO validate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		// The target is looked up in the same context as the validated item, so, for example, both
		// resolve inside the same table row.
		String targetItemDmk = EngineUtil.mergeModelKey(targetItem.getName(), dataModelKey);
		ModelItemDTO targetItemDTO = dataModel.get(targetItemDmk);

		// A DTO in state 12 is returned at once, with no copy and no removal of pending updates.
		if (modelItemDTO.getState() == 12) {
			return modelItemDTO;
		}

		// An absent target is treated as empty, so the null-value branch below allows the copy,
		// and clone has a DTO to start from.
		if (targetItemDTO == null) {
			targetItemDTO = new ModelItemDTO((Object) null);
		}

		boolean doCopy = true;

		String thisItemDmk = EngineUtil.mergeModelKey(srcItem.getName(), dataModelKey);
		ModelItemDTO oldSrcItemDTO = dataModel.get(thisItemDmk);
		// An absent source entry counts as 0, so a target holding 0.0 still matches through the
		// numeric comparison.
		Object oldSrcItemValue = oldSrcItemDTO != null ? oldSrcItemDTO.getValue() : 0;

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
			// Only the top of the stack is the result; an empty stack or null result blocks the
			// copy, and a non-Boolean result throws ClassCastException.
			Object calcItemsResult = null;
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

		Map<String, ModelItemDTO> asyncUpdateMap = dataModel.getAsyncUpdates();
		if (doCopy) {
			Object targetItemValue = targetItemDTO.getValue();

			if (targetItemValue == null) {
				doCopy = true;
			} else {
				// An update already queued for the target takes precedence over its stored value,
				// so a second copy in the same pass compares against the latest queued value.
				ModelItemDTO asyncUpdate = asyncUpdateMap.get(targetItemDmk);
				if (asyncUpdate != null) {
					targetItemValue = asyncUpdate.getValue();
				}

				// eval only for modelItems with value set; nothing overwritten in targetItem with default value
				doCopy = areMeaningfullyEquals(targetItemValue, oldSrcItemValue);
			}

			if (doCopy) {
				// The data model itself is not written; the clone of the target DTO, carrying the
				// new source value, goes into the async update map.
				asyncUpdateMap.put(targetItemDmk, targetItemDTO.clone(modelItemDTO.getValue()));
			}
		}
		if (!doCopy) {
			if (dataModel.isRecalculating()) {
				// in recalculations, we always clear a value computed for recalculation
				asyncUpdateMap.remove(targetItemDmk);
			}
		}
		return modelItemDTO;
	}

	/**
	 * Null equals only null; two Numbers compare by double value, so Integer 5 equals a decimal
	 * 5.0; anything else uses equals.
	 */
	private boolean areMeaningfullyEquals(Object left, Object right) {
		if (right == null) {
			return left == null;
		}
		if (left == null) {
			// right is not null, otherwise we would be in the branch above
			return false;
		}
		if ((left instanceof Number) && (right instanceof Number)) {
			// compare Decimals with Integers and so on
			int cmp = Double.valueOf(((Number) left).doubleValue()).compareTo(
				Double.valueOf(((Number) right).doubleValue()));
			return cmp == 0;
		}
		return left.equals(right);
	}

}
