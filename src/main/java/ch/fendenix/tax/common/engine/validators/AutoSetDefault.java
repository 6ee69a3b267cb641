/*
 * Validator for select items that sets the item's value to that of the only option when the option
 * list for the current data model key has exactly one entry. With no option list, no options or
 * several options the incoming DTO passes through unchanged. initializeReferences must run first:
 * it records the select item, rejects any other kind of item and registers listeners for the
 * parsed CalcItems. The nested XMLFactory builds an instance from an element's children, each of
 * which must parse to a CalcItem.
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
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Sets the value, if the select item has only one option.
 * If not, the old value remains.
 */
public class AutoSetDefault implements Validator {
    private final List<CalcItem> calcItems;
    /**
     * Set by initializeReferences and cast to Select in validate, so validate relies on
     * initialization having run.
     */
    private LogicModelItem selectItem;

    public AutoSetDefault(List<CalcItem> calcItems) {
        this.calcItems = calcItems;
    }

    @Override
    public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem)
        throws InvalidModelException {
        selectItem = logicModelItem;
        // The item must be a LogicModelItem.SelectItem here and a Select for the cast in validate.
        if (!(selectItem instanceof LogicModelItem.SelectItem)) {
            throw new InvalidModelException(getClass().getName() + " must be used within a select item");
        }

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
    }

    @Override
    public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO) {

        // Options are resolved per data model key, so the same item can have one option under one
        // key and several under another.
        OptionItemsDTO oisDTO = ((Select) selectItem).getOptionItems(dataModel, dataModelKey);
        // Trace: options {A} give the DTO A's value; {} or {A, B} keep the old value.
        if (oisDTO != null && oisDTO.getOptionKeys().size() == 1) {
            OptionItemDTO oiDTO = oisDTO.get(oisDTO.getOptionKeys().iterator().next());
            modelItemDTO = modelItemDTO.clone(oiDTO.getValue());
        }

        return modelItemDTO;
    }

    /**
     * A factory for the auto-set-default validator element
     */
    public static class XMLFactory implements ElementParser {

        @Override
        @NonNull
        public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
            throws ElementParserException {
            // An unknown child name or a child that does not parse to a CalcItem aborts parsing;
            // no attributes of the element are read.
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

            AutoSetDefault result = new AutoSetDefault(calcItems);

            return new ClassObjectPair(AutoSetDefault.class, result);
        }
    }
}
