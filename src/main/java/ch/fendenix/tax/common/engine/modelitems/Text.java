/*
 * Models a text input item whose optional default value is a string. It forwards its flags to the
 * base class, supplies the default through getDefaultValue and can force an initial green state.
 * XMLFactory parses child elements as validators and passes the element and the list to
 * Engine.setMandatory. It then reads the remaining settings from XML attributes to build the item.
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
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Text extends LogicModelItem {
    /**
     * Default text from the XML default attribute; null means no default.
     */
    private final String defaultValue;
    private final boolean hasInitialGreenState;

    public Text(
        String name,
        String persistenceKeyTemplate,
        String defaultValue,
        boolean readonly,
        String importPrevious,
        boolean hasInitialGreenState,
        boolean readonlyIfTransparent,
        boolean barcode) {
        // Passes null as the second base argument, as every item class here does, together with a
        // simple value persistence hint.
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
        // Returns a new DTO wrapping the default on each call, or null when none was configured;
        // data model and key are not used.
        return defaultValue != null ? new ModelItemDTO(defaultValue) : null;
    }

    @Override
    protected boolean hasAnInitialGreenState() {
        // A true flag forces the green state; false defers to the base class rather than returning
        // false.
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
            // Hierbei wird davon ausgegangen, alle Subelemente vom TYP Validator sind!
            List<Validator> validators = new ArrayList<>();
            List<Element> elements = element.getChildren();
            for (Element subElement : elements) {
                try {
                    String subElementName = subElement.getName();
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    // Each child tag must map to a registered parser whose result is a Validator;
                    // otherwise parsing stops with an ElementParserException.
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

            // Runs after every child has been parsed, so it receives the complete list of child
            // validators before the item is created.
            Engine.setMandatory(element, validators);

            // Boolean.valueOf yields false for absent or non-"true" attributes, so readonly, green
            // state, readonly-if-transparent and barcode default to false; the import attribute is
            // passed as raw text.
            Text result = new Text(
                element.getAttributeValue("name"),
                element.getAttributeValue("pKey"),
                element.getAttributeValue("default"),
                Boolean.valueOf(element.getAttributeValue("readonly")),
                element.getAttributeValue("import"),
                Boolean.valueOf(element.getAttributeValue("has-initial-green-state")),
                Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")),
                Boolean.valueOf(element.getAttributeValue("barcode")));

            for (Object validator : validators) {
                result.addValidator((Validator) validator);
            }

            return new ClassObjectPair(Text.class, result);
        }
    }
}
