/*
 * Fills an empty value with the result of a calc-item expression and can warn when an entered
 * value differs from that result. Each constructor enables at most one extra behaviour: marking a
 * filled value as touched, or the mismatch warning with an optional message key.
 * initializeReferences registers the item as a listener on every reference the expression uses,
 * and validate evaluates the expression on each call before deciding.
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

public class SetDefaultValueValidator implements Validator {

	private final CalcItem[] calcItems;
	/**
	 * Only the two-argument constructor sets this; it has no effect when a value is already
	 * present.
	 */
	private boolean alwaysTouch = false;
	/**
	 * Only the three-argument constructor sets this, so a touched default and a mismatch warning
	 * are never both enabled.
	 */
	private boolean showWarning = false;
	private String warningMessageKey = null;

	private static final String DEFAULT_WARNING_MESSAGE = "warning.msg.default.value.changed";

	public SetDefaultValueValidator(CalcItem[] calcItems) {
		this.calcItems = calcItems.clone();
	}

	public SetDefaultValueValidator(CalcItem[] calcItems, boolean alwaysTouch) {
		this.calcItems = calcItems.clone();
		this.alwaysTouch = alwaysTouch;
	}


	public SetDefaultValueValidator(CalcItem[] calcItems, boolean showWarning, String warningMessageKey) {
		this.calcItems = calcItems.clone();
		this.showWarning = showWarning;
		this.warningMessageKey = warningMessageKey;
	}

	@Override
	public void initializeReferences(@NonNull Map<String,LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {

		// initialize references for all calc items
		for (CalcItem ci : calcItems) {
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

		// Set value if not available...
		FastStack stack = new FastStack();

		for (CalcItem calcItem : calcItems) {
			try {
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		// An empty stack makes the default null.
		Object calcItemsResult = (!stack.isEmpty()) ? stack.pop() : null;

		// An empty value takes the computed result even if that result is null, e.g. an expression
		// yielding 1200 fills an empty item with 1200.
		if (result.getValue() == null) {
			result = result.clone(calcItemsResult);
			if (alwaysTouch) {
				// Applied to the new clone, not to the DTO passed in.
				result.setTouched();
			}
		} else if (showWarning && !result.getValue().equals(calcItemsResult)) {
			String messageKey = DEFAULT_WARNING_MESSAGE;
			if (warningMessageKey != null) {
				messageKey = warningMessageKey;
			}
			result = result.clone(2, messageKey, null, 2);
		}

		return result;
	}
}
