/*
 * Compares a field's own value, as left operand, with a right operand that is either a fixed
 * constant or the top of a stack built by evaluating calc items, and marks the field when
 * CompareUtil reports a mismatch. On a mismatch it either replaces the value with the right
 * operand and attaches an info-type message, or sets a warning or error state with its message.
 * initializeReferences registers listeners for references among the calc items. The nested
 * XMLFactory reads child calc items or a value attribute plus message flags, and its four shared
 * instances fix the operator and default keys for minimum and maximum checks.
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
import ch.fendenix.tax.common.engine.util.CompareUtil;
import ch.fendenix.tax.common.engine.util.CompareUtil.Operator;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Vergleicht einen Wert mit einem anderen allgemeinen Wert und verursacht einen Fehler (oder Hinweis), wenn das Resultat nicht zutrifft.
 */
public class GenericCompareValidator implements Validator {

    /**
     * The item's value is the left operand and the configured value the right, so the order
     * matters for the asymmetric operators.
     */
    private final Operator operator;

    /**
     * Diese Liste hält die Calc-Items, die den Wert definieren, mit dem verglichen werden soll.
     */
    private final List<CalcItem> calcItems;

    /**
     * Mit diesem Wert wird der value verglichen, wenn calcItems null ist.
     */
    private final Object constant;

    /**
     * wenn true, wird als Fehlermeldung nur ein Hinweis ausgegeben und der Wert wird korrigiert
     */
    private final boolean autoCorrect;


    /**
     * wenn autocorrect false ist, gibt es eine Warnung oder einen Fehler aus
     */
    private final boolean warning;

    /**
     * MessageKey
     */
    private final String messageKey;

    /**
     * Compares against a fixed constant, which must not be null.
     */
    public GenericCompareValidator(final Operator operator, Object rhs,
                                   final boolean autoCorrect, final boolean warning, final String messageKey) {
        this(operator, null, rhs, autoCorrect, warning, messageKey);
    }

    /**
     * Compares against the value the calc items leave on top of the stack; the list must not be
     * null.
     */
    public GenericCompareValidator(final Operator operator, List<CalcItem> rhsCalcItems,
                                   final boolean autoCorrect, final boolean warning, final String messageKey) {
        this(operator, rhsCalcItems, null, autoCorrect, warning, messageKey);
    }

    /**
     * Enforces that exactly one of calcItems and constant is set, and that a message key is
     * present unless auto-correct is on, because a warning or error needs a message to show.
     */
    private GenericCompareValidator(final Operator operator, List<CalcItem> calcItems, Object constant,
                                    final boolean autoCorrect, final boolean warning, final String messageKey) {

        if (operator == null) {
            throw new NullPointerException("Operator cannot be null.");
        }

        if (calcItems == null && constant == null) {
            throw new NullPointerException("Either a calc-items list or a constant value to compare must be given.");
        }

        if (calcItems != null && constant != null) {
            throw new IllegalArgumentException("Cannot specify calc-items list and constant value to compare at the same time.");
        }

        if (messageKey == null && !autoCorrect) {
            throw new IllegalArgumentException("Validation message key must be set if auto-correct is disabled.");
        }

        this.operator = operator;
        this.calcItems = calcItems;
        this.constant = constant;
        this.autoCorrect = autoCorrect;
        this.warning = warning;
        this.messageKey = messageKey;
    }

    @Override
    public void initializeReferences(@NonNull final Map<String, LogicModelItem> logicModel,
                                     @NonNull final LogicModelItem logicModelItem) throws InvalidModelException {

        // With a constant there is nothing to listen to; among calc items only Reference and
        // ComplexCalcItem entries register.
        if (calcItems != null) {
            for (CalcItem ci : calcItems) {
                if (ci instanceof Reference) {
                    ((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
                } else if (ci instanceof ComplexCalcItem) {
                    ((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
                }
            }
        }
    }

    /**
     * Validiert modelItemDTO.getValue() gegen den Wert aus {@link #calcItems} oder gegen {@link #constant}
     */
    @Override
    public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
                                          @NonNull ModelItemDTO modelItemDTO) {
        Object lhs = modelItemDTO.getValue();
        Object rhs;

        if (calcItems != null) {
            // Evaluated in list order on a fresh stack; the top value becomes the right operand,
            // and an empty stack gives null.
            FastStack stack = new FastStack();
            for (CalcItem calcItem : calcItems) {
                try {
                    calcItem.evaluate(dataModel, stack, dataModelKey);
                } catch (RuntimeException rte) {
                    throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
                }
            }
            rhs = stack.isEmpty() ? null : stack.pop();
        } else {
            // Holds by the constructor checks, which require a constant whenever calcItems is
            // null.
            assert constant != null;
            rhs = constant;
        }

        ModelItemDTO result = modelItemDTO;
        Boolean success;
        try {
            // Runtime failures inside the comparison are rethrown with the item's key so the
            // failing field can be found.
            success = CompareUtil.compare(operator, lhs, rhs, false);
        } catch (RuntimeException rte) {
            throw new RuntimeException("Error comparing values on item " + dataModelKey, rte);
        }
        // A null result leaves the DTO untouched, as does true; only an explicit false triggers
        // correction or a message.
        if (success != null && !success) {
            int newState;
            int messageType;
            // Es gibt keine Uebereinstimmung
            if (autoCorrect) {
                // neue Daten uebernehmen
                result = result.clone(rhs);
                // After the value is replaced by the right operand, the state is kept as that
                // clone reports it, and the message gets type 2, the same as a warning.
                newState = result.getState();
                messageType = 2;

            } else if (warning) {
                // Warnung
                newState = 2;
                messageType = 2;

            } else {
                // Fehler
                newState = 4;
                messageType = 4;
            }

            // The state is set first and the message added afterwards; example: without
            // auto-correct or warning, item value 3 failing against 10 gives state 4, then the
            // message key with argument 10 and type 4.
            result = result.clone(newState);
            // With auto-correct on the key may be null, and the value is then corrected without
            // any message.
            if (messageKey != null) {
                result = result.clone(messageKey, rhs, messageType);
            }
        }
        return result;
    }

    public static class XMLFactory implements ElementParser {

        /**
         * Default message keys used by parse when the element has no message attribute: info for
         * auto-correct, otherwise warning or error.
         */
        public static final String DEFAULT_MIN_INFO_KEY = "info.value.min.default";
        public static final String DEFAULT_MIN_ERROR_KEY = "error.value.min.default";
        public static final String DEFAULT_MIN_WARNING_KEY = "warning.value.min.default";
        public static final String DEFAULT_MAX_INFO_KEY = "info.value.max.default";
        public static final String DEFAULT_MAX_ERROR_KEY = "error.value.max.default";
        public static final String DEFAULT_MAX_WARNING_KEY = "warning.value.max.default";

        /**
         * Shared factories for inclusive and strict minimum checks and for inclusive and strict
         * maximum checks; they differ only in operator and default key family.
         */
        public static final XMLFactory MIN_FACTORY = new XMLFactory(Operator.GREATER_OR_EQUAL,
                DEFAULT_MIN_INFO_KEY, DEFAULT_MIN_WARNING_KEY, DEFAULT_MIN_ERROR_KEY);

        public static final XMLFactory MIN_STRICT_FACTORY = new XMLFactory(Operator.GREATER,
                DEFAULT_MIN_INFO_KEY, DEFAULT_MIN_WARNING_KEY, DEFAULT_MIN_ERROR_KEY);

        public static final XMLFactory MAX_FACTORY = new XMLFactory(Operator.SMALLER_OR_EQUAL,
                DEFAULT_MAX_INFO_KEY, DEFAULT_MAX_WARNING_KEY, DEFAULT_MAX_ERROR_KEY);

        public static final XMLFactory MAX_STRICT_FACTORY = new XMLFactory(Operator.SMALLER,
                DEFAULT_MAX_INFO_KEY, DEFAULT_MAX_WARNING_KEY, DEFAULT_MAX_ERROR_KEY);

        private final Operator operator;
        private final String defaultWarningKey;
        private final String defaultErrorKey;
        private final String defaultInfoKey;

        /**
         * Default keys may be null; parse then falls back to auto-correct when no key results.
         */
        public XMLFactory(@NonNull final Operator operator, final String defaultInfoKey, final String defaultWarningKey, final String defaultErrorKey) {

            if (operator == null) {
                throw new NullPointerException("Operator cannot be null.");
            }

            this.operator = operator;
            this.defaultInfoKey = defaultInfoKey;
            this.defaultWarningKey = defaultWarningKey;
            this.defaultErrorKey = defaultErrorKey;
        }

        @Override
        public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
                throws ElementParserException {
            final List<CalcItem> calcs = new ArrayList<>();

            final List<Element> elements = element.getChildren();
            // Each child must parse to a calc item; a missing parser or any other result type
            // aborts with ElementParserException.
            for (final Element subElement : elements) {
                try {
                    String subElementName = subElement.getName();
                    final ElementParser parser = factory.getParser(subElementName);
                    final ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    if (ref instanceof CalcItem) {
                        calcs.add((CalcItem) ref);
                    } else {
                        throw new ElementParserException("invalid child element type: " + ref);
                    }
                } catch (final ParserNotRegisteredException pnre) {
                    throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
                }
            }

            // Absent attributes yield false via Boolean.valueOf, as does any text other than
            // "true" ignoring case.
            boolean useAutoCorrect = Boolean.valueOf(element.getAttributeValue("autocorrect"));
            final boolean noMessage = Boolean.valueOf(element.getAttribute("no-message"));
            final boolean isWarning = Boolean.valueOf(element.getAttributeValue("warning"));
            String message = element.getAttributeValue("message");

            // An explicit message attribute wins; otherwise no-message suppresses the default, and
            // the default is picked by auto-correct first, then warning. Example: warning="true"
            // with no message gives the warning key.
            if (message == null && !noMessage) {
                if (useAutoCorrect) {
                    message = defaultInfoKey;
                } else if (isWarning) {
                    message = defaultWarningKey;
                } else {
                    message = defaultErrorKey;
                }
            }

            // This also keeps the constructor's rule that a null key requires auto-correct.
            if(message == null) {
                // without a message no error/warning can be shown, so fall back to autocorrect
                useAutoCorrect = true;
            }

            final GenericCompareValidator result;
            // Child calc items take precedence; the value attribute is read only when there are
            // none, and a missing value then fails parsing.
            if (!calcs.isEmpty()) {
                result = new GenericCompareValidator(operator, calcs, useAutoCorrect, isWarning, message);
            } else {
                if (element.getAttributeValue("value") == null) {
                    throw new ElementParserException();
                }
                String sValue = element.getAttributeValue("value");

                // constant value has unclear data type check for floating point indicator
                Object tmpConstant;
                // Example: "2.5" becomes Double 2.5 and "12" becomes Long 12; the choice rests
                // only on whether a dot appears.
                if (sValue.indexOf('.') != -1) {
                    tmpConstant = Double.valueOf(sValue);
                } else {
                    tmpConstant = Long.valueOf(sValue);
                }

                result = new GenericCompareValidator(operator,
                        tmpConstant,
                        useAutoCorrect,
                        isWarning,
                        message);
            }

            // The pair is tagged with GenericCompareValidator.class whichever shared factory built
            // it.
            return new ClassObjectPair(GenericCompareValidator.class, result);
        }
    }
}
