/*
 * Base for validators that, when a boolean condition holds, clear an item's sub-values and set its
 * value to a fixed result. The condition value comes from evaluating the parsed CalcItems on a
 * stack, or from the item's own value when that list is empty, and it holds only when that value
 * is a Boolean equal to booleanExpression. initializeReferences must run before validate, because
 * it registers reference listeners and stores the logic model item through which validate deletes.
 * The nested AbstractXMLFactory turns child elements into CalcItems, checks the message attributes
 * and lets a subclass build the concrete validator.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base of all xify validators:
 *
 * - For checkboxes or boolean expressions checks if DataModel value matches the boolean expression
 * - When CalcItem list is given, let the CalcItems do the calculation. Expects a boolean result at the end
 * - On a match, deletes the sub values of the validated item and sets the result value
 */
abstract class AbstractXify implements Validator {
    /**
     * Evaluated in list order on one stack per validation; whatever is on top at the end is the
     * condition value.
     */
    private final List<CalcItem> calcItems;
    /**
     * The Boolean that triggers deletion; with false, a calculated Boolean.FALSE fires, while
     * TRUE, null or a non-Boolean does nothing.
     */
    private final boolean booleanExpression;
    private final String messageKey;
    /**
     * Boxed from the constructor's boolean, so never null; it becomes the item's value once the
     * condition fires.
     */
    private final Boolean result;

    /**
     * Null until initializeReferences runs; validate dereferences it when the condition holds.
     */
    private LogicModelItem lmi = null;

    /**
     * Creates a Xify validator that sets the item to the given result if the evaluated value
     * matches the boolean expression
     */
    protected AbstractXify(@NonNull List<CalcItem> calcItems, boolean booleanExpression,
        boolean result,
        @Nullable String messageKey) {
        this.calcItems = Objects.requireNonNull(calcItems);
        this.booleanExpression = booleanExpression;
        this.messageKey = messageKey;
        this.result = result;
    }

    /**
     * Initialize the references of the calc items to the logic model
     */
    @Override
    public void initializeReferences(
        @NonNull Map<String, LogicModelItem> logicModel,
        @NonNull LogicModelItem logicModelItem)
        throws InvalidModelException {
        // Only direct Reference items register listeners here; ComplexCalcItem instances set up
        // their own nested references.
        for (CalcItem ci : calcItems) {
            // check if there are some arguments/expected values based on references
            if (ci instanceof Reference) {
                ((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
            } else if (ci instanceof ComplexCalcItem) {
                ((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
            }
        }

        lmi = logicModelItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO) {
        // When the data model does not allow active validations, the incoming DTO is returned
        // unchanged.
        if (dataModel.allowActiveValidations()) {
            Object value = null;
            // With no CalcItems the item's own current value is tested, so a checkbox item can
            // validate against itself.
            if (calcItems != null && !calcItems.isEmpty()) {
                // A fresh stack per call keeps one validation's leftovers out of the next.
                FastStack stack = new FastStack();
                // process calculations
                for (CalcItem calcItem : calcItems) {
                    try {
                        calcItem.evaluate(dataModel, stack, dataModelKey);
                    } catch (RuntimeException rte) {
                        // Wrapping puts the data model key into the message and keeps the original
                        // exception as cause.
                        throw new IllegalArgumentException(
                            "Error evaluating CalcItem: " + dataModelKey, rte);
                    }
                }
                // pop the result from the stack
                value = stack.isEmpty() ? null : stack.pop();

            } else {
                value = modelItemDTO.getValue();
            }
            // Trace: booleanExpression false and a stack top of Boolean.FALSE match; a String
            // "false" does not, since only Boolean instances count.
            if (value instanceof Boolean &&
                ((Boolean) value) == booleanExpression) {
                //delete the item (if was not already deleted) or the value was not null
                if (lmi.deleteSubValues(dataModel, dataModelKey, false, null) ||
                    modelItemDTO.getValue() != null) {
                    // Fehlermeldung nur senden wenn auch wirklich gelöscht wurde
                    if (messageKey != null && !messageKey.isEmpty()) {
                        // Only queued for a non-empty key; the factory has already turned an empty
                        // message attribute into null.
                        dataModel.addDeleteWarning(new MessageItemDTO(messageKey, null, 2));
                    }
                    // Reached when deleteSubValues reports a deletion or the item still had a
                    // value; otherwise the incoming DTO is returned as it came.
                    modelItemDTO = modelItemDTO.clone(result);
                }
            }
        }
        return modelItemDTO;
    }

    /**
     * A factory for the xify validator elements
     */
    protected abstract static class AbstractXMLFactory implements ElementParser {
        /**
         * Kept for subclasses through isBooleanExpression; parse itself does not read it.
         */
        private final boolean booleanExpression;

        protected AbstractXMLFactory(boolean booleanExpression) {
            this.booleanExpression = booleanExpression;
        }

        @Override
        @NonNull
        public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
            throws ElementParserException {
            // Each child is parsed by the parser registered for its element name and must yield a
            // CalcItem; an unknown name or any other object aborts parsing with
            // ElementParserException.
            List<CalcItem> calcItems = new ArrayList<>();
            // build the calculation stack
            //noinspection unchecked
            List<Element> elements = element.getChildren();
            for (Element subElement : elements) {
                try {
                    String subElementName = subElement.getName();
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    if (ref instanceof CalcItem) {
                        calcItems.add((CalcItem) ref);
                    } else {
                        throw new ElementParserException("invalid child element type: " + ref);
                    }
                } catch (ParserNotRegisteredException pnre) {
                    throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
                }
            }
            // Rejected rather than ignored, so model files that still set ref fail when they are
            // parsed.
            if (element.getAttributeValue("ref") != null) {
                throw new ElementParserException("ref attribute is deprecated in delete validators (" +
                    element.getAttributeValue("ref") + ")");
            }

            String message = element.getAttributeValue("message");
            // An empty message counts as no message.
            if (message != null && message.isEmpty()) {
                message = null;
            }

            if (message == null) {
                // Boolean.valueOf yields true only for "true" in any case; a missing attribute or
                // other text counts as false, so leaving out both message and no-message fails.
                Boolean b = Boolean.valueOf(element.getAttributeValue("no-message"));
                if (!b) {
                    // The error names the parent element and its name attribute so the validator
                    // can be found in the model; the assert expects a validator element never to
                    // be the root.
                    Element parent = element.getParent();
                    assert parent != null;
                    String errMsg = parent.getName() + " (" + parent.getAttribute("name") + ")" +
                        " - Falsify Validator: no-message attribute must be true, if no message is defined";
                    throw new ElementParserException(errMsg);
                }
            }

            // The subclass decides the result and booleanExpression of the validator it creates.
            AbstractXify result = createInstance(calcItems, message);

            // The pair carries the runtime subclass, not AbstractXify.
            return new ClassObjectPair(result.getClass(), result);
        }

        public boolean isBooleanExpression() {
            return booleanExpression;
        }

        protected abstract @NonNull AbstractXify createInstance(@NonNull List<CalcItem> calcItems,
            @Nullable String message);
    }
}
