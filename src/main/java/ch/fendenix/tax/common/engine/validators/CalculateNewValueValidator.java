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

/**
 * Calculates a new value using the given calcItems
 * <p>
 * If result is not empty, this result is used as the new value for the item The result
 * has to be uniquely identified (Example "Waehrung" can have the values "CHF" or
 * "EURO"). Those values are stored as strings
 */
public class CalculateNewValueValidator implements Validator {
    private final CalcItem[] calcItems;
    /**
     * When set, a result equal to it leaves the item unchanged; any other result, including null,
     * becomes the new value.
     */
    private final String noNewValueResult;

    /**
     * Only set through the boolean constructor, which leaves noNewValueResult null.
     */
    private boolean alwaysTouch = false;

    /**
     * @param calcItems the items used to calculate the new value
     */
    public CalculateNewValueValidator(CalcItem[] calcItems) {
        this(calcItems, null);
    }

    /**
     * @param calcItems      the items used to calculate the new value
     * @param noNewValueResult if calcItems result in this string, this validator is a no-op
     */
    public CalculateNewValueValidator(CalcItem[] calcItems, String noNewValueResult) {
        // Copied so later changes to the caller's array do not alter the calculation; a null array
        // throws here.
        this.calcItems = calcItems.clone();
        this.noNewValueResult = noNewValueResult;
    }

    /**
     * @param calcItems the items used to calculate the new value
     * @param alwaysTouch If true, new value always touches the item
     */
    public CalculateNewValueValidator(CalcItem[] calcItems, boolean alwaysTouch) {
        this(calcItems);
        this.alwaysTouch = alwaysTouch;
    }

    /**
     * Initialize the references of the calc items to the logic model
     */
    @Override
    public void initializeReferences(
        @NonNull Map<String, LogicModelItem> logicModel,
        @NonNull LogicModelItem logicModelItem)
        throws InvalidModelException {
        for (CalcItem ci : calcItems) {
            // check if there are some arguments/expected values based on references
            if (ci instanceof Reference) {
                ((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
            }
            // Not an else branch: an item that is both a Reference and a ComplexCalcItem gets both
            // steps.
            if (ci instanceof ComplexCalcItem) {
                ((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO) {

        ModelItemDTO result = modelItemDTO;
        FastStack stack = new FastStack();

        // process calculations
        for (CalcItem calcItem : calcItems) {
            try {
                calcItem.evaluate(dataModel, stack, dataModelKey);
            } catch (RuntimeException rte) {
                throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
            }
        }

        // pop the result from the stack
        Object calcItemsResult = !stack.isEmpty() ? stack.pop() : null;

        // With noNewValueResult null, any non-null result is taken. With noNewValueResult "-",
        // "CHF" is taken, "-" keeps the old value, and null clears the value.
        boolean newValue = false;
        if (noNewValueResult == null) {
            newValue = calcItemsResult != null;
        } else {
            newValue = !noNewValueResult.equals(calcItemsResult);
        }

        if (newValue) {
            result = result.clone(calcItemsResult);
            // Touched is set only when a new value was taken, and only on the clone, not on the
            // incoming DTO.
            if (alwaysTouch) {
                result.setTouched();
            }
        }

        return result;
    }
}
