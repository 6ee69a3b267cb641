/*
 * Models a numeric input item with an optional numeric default. XMLFactory parses child elements
 * as validators and hands the list to Engine.setMax, setMin and setMandatory. It then decides
 * whether to add a NotNegative validator, parses the default as Long or Double and attaches all
 * validators to the new item. A NotNegative validator ends up in the list unless not-negative is
 * explicitly false and no earlier step put one there.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.validators.NotNegative;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Ein Value besteht jeweils aus folgenden Teilen:
 *
 * name
 *
 * moeglicher defaultwert
 *
 * Liste von Validatoren
 *
 */
public class Value extends LogicModelItem {
    /**
     * Either a Long or a Double parsed from the XML default attribute, or null.
     */
    private final Number defaultValue;
    private final boolean hasInitialGreenState;

    public Value(
        String name,
        String persistenceKeyTemplate,
        @Nullable Number defaultValue,
        boolean readonly,
        String importPrevious,
        boolean hasInitialGreenState,
        boolean readonlyIfTransparent,
        boolean barcode) {
        super(
            name,
            null,
            persistenceKeyTemplate,
            readonly,
            importPrevious,
            readonlyIfTransparent,
            barcode,
            new SimpleValuePersistenceHint());
        this.defaultValue = defaultValue;
        this.hasInitialGreenState = hasInitialGreenState;
    }

    @Override
    protected ModelItemDTO getDefaultValue(ProtectedMap dataModel, String dataModelKey) {
        // Wraps the stored Long or Double in a new DTO on each call; null when no default was
        // given.
        return defaultValue != null ? new ModelItemDTO(defaultValue) : null;
    }

    @Override
    protected boolean hasAnInitialGreenState() {
        // True forces an initial green state; otherwise the base class decides.
        if (hasInitialGreenState) {
            return true;
        }
        return super.hasAnInitialGreenState();
    }

    public static class XMLFactory implements ElementParser {

        public XMLFactory() {
            super();
        }

        @Override
        public @NonNull ClassObjectPair parse(
            final @NonNull Element element,
            final @NonNull ParserFactory factory) throws ElementParserException {

            // Alle subelemente holen und parsen.
            // Hierbei wird davon ausgegangen, alle subelemente vom TYP validator sind.
            List<Validator> validators = new ArrayList<>();
            List<Element> elements = element.getChildren();
            for (Element subElement : elements) {
                try {
                    String subElementName = subElement.getName();
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    if (ref instanceof Validator) {
                        Validator val = (Validator) ref;
                        validators.add(val);
                    } else {
                        throw new ElementParserException("invalid child element type: " + ref);
                    }
                } catch (ParserNotRegisteredException pnre) {
                    throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
                }
            }

            // These calls receive the element and the list before the not-negative handling, so
            // the scan below also sees anything they add.
            Engine.setMax(element, validators);
            Engine.setMin(element, validators);
            Engine.setMandatory(element, validators);
            // notnegative: Da der Defaultwert auf TRUE ist, muessen wir nachsehen, ob ein not-negativ EXPLIZIT
            // auf false gesetzt wurde. In diesem Fall duerfen wir keinen NegativeVali hinzufuegen!
            boolean hasExplicitFalseNotNegative = false;
            if (element.getAttribute("not-negative") != null) {
                // Das Attribut ist gesetzt: ggf. den Validator hinzufuegen
                if (Boolean.valueOf(element.getAttributeValue("not-negative"))) {
                    NotNegative nonNegative = new NotNegative(false, false);
                    validators.add(nonNegative);
                } else {
                    // attribut ist gesetzt und auf false, also merken, dass der Validator NICHT
                    // mehr hinzugefuegt werden duerfte
                    hasExplicitFalseNotNegative = true;
                }
            }

            // Fallback: Falls keiner der beiden oben aktiv war, wurde auf KEINEN Validator reagiert, also den
            // Default anwenden
            boolean hasExplicitNotNegativeValidator = false;
            // Checks the whole list, including child validators, so a NotNegative given as a child
            // element also keeps the default one from being added.
            for (Validator validator : validators) {
                if (validator instanceof NotNegative) {
                    hasExplicitNotNegativeValidator = true;
                }
            }
            // Cases: no attribute and no NotNegative in the list adds one; attribute true has
            // already added one, so none more; attribute false adds none here, though a
            // NotNegative from a child stays in the list.
            if (!hasExplicitNotNegativeValidator && !hasExplicitFalseNotNegative) {
                NotNegative nonNegative = new NotNegative(false, false);
                validators.add(nonNegative);
            }
            // defaultwert
            Number defaultValue = null;
            // A dot selects Double, otherwise Long: "12.5" gives Double 12.5 and "12" gives Long
            // 12; text such as "1e3" or "abc" makes Long.valueOf throw NumberFormatException,
            // which is not caught here and ends the parse.
            if (element.getAttribute("default") != null) {
                String sDefaultValue = element.getAttributeValue("default");
                if (sDefaultValue.indexOf('.') >= 0) {
                    defaultValue = Double.valueOf(sDefaultValue);
                } else {
                    defaultValue = Long.valueOf(sDefaultValue);
                }
            }

            // Flags parsed with Boolean.valueOf default to false when absent; import is passed as
            // raw text.
            Value result = new Value(
                element.getAttributeValue("name"),
                element.getAttributeValue("pKey"),
                defaultValue,
                Boolean.valueOf(element.getAttributeValue("readonly")),
                element.getAttributeValue("import"),
                Boolean.valueOf(element.getAttributeValue("has-initial-green-state")),
                Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")),
                Boolean.valueOf(element.getAttributeValue("barcode")));

            // Attached in list order, with a NotNegative added by this method at the end.
            for (Validator validator : validators) {
                result.addValidator(validator);
            }

            return new ClassObjectPair(Value.class, result);
        }
    }
}
