/*
 * Attaches a warning with a fixed message key when a condition built from calc items evaluates to
 * Boolean true, and otherwise returns the DTO unchanged. The calc items are copied at
 * construction; initializeReferences registers the item on referenced targets, then validate
 * evaluates the items in array order on a fresh stack.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class NotOptimalChoiceWarningValidator implements Validator {

	private final CalcItem[] calcItems;

	/**
	 * Used as given with no default key, so a null key is passed straight into the clone.
	 */
	private final String messageKey;

	public NotOptimalChoiceWarningValidator(CalcItem[] calcItems, String messageKey) {
		// A shallow copy of the array, so later reassignment of slots in the caller's array does
		// not change the condition.
		this.calcItems = calcItems.clone();
		this.messageKey = messageKey;
	}

	@Override
	public void initializeReferences(@NonNull Map<String,LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {

		for (CalcItem ci : this.calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		ModelItemDTO result = modelItemDTO;

		FastStack stack = new FastStack();

		for (CalcItem calcItem : this.calcItems) {
			try {
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		// An empty stack yields null, which produces no warning.
		Object calcItemsResult = (!stack.isEmpty()) ? stack.pop() : null;

		// Boolean.TRUE.equals is false for null and for non-Boolean results such as a number, so
		// only a genuine true triggers the warning.
		if (Boolean.TRUE.equals(calcItemsResult)) {
			result = result.clone(2, this.messageKey, null, 2);
		}

		return result;
	}
}
