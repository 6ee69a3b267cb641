/*
 * Keeps a running sum over one column of a table in the data model. When a cell of the referenced
 * column changes, dataChanged takes the sum stored under this item's merged key, subtracts the
 * cell's old value and adds its new one. It writes the result through superSetValue, since the
 * public setValue discards every call. Unlike a full scan, each result builds on the stored sum,
 * so that sum must be correct before every change. XMLFactory creates the item from an XML element
 * and attaches child validators.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.MathUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TableSum extends LogicModelItem {
    // Reference to column in table to sum up
    private final @NonNull Reference relRef;

    /**
     * Uses the same fixed base flags as TableMax: read-only, import "false", no default value and
     * a simple value persistence hint.
     */
    public TableSum(@NonNull String name, @Nullable String persistenceKeyTemplate, @NonNull Reference relRef) {
        super(name, null, persistenceKeyTemplate, true, "false", false, false, new SimpleValuePersistenceHint());
        // Checked only when assertions are enabled; the reference is needed later by
        // additionalInitializeReferences.
        assert (relRef != null);
        this.relRef = relRef;
    }

    @Override
    public void additionalInitializeReferences(@NonNull Map<String, LogicModelItem> logicModel)
            throws InvalidModelException {
        // Registers this item as listener on the referenced column; an InvalidModelException from
        // the reference is passed on to the caller.
        relRef.registerListenerOnReference(logicModel, this, true);
    }

    @Override
    public void setValue(
        @NonNull ProtectedMap dataModel,
        @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO,
        @Nullable String changedEventsOnlyOutsideOfThisTable) {
        // Aufrufe werden ignoriert: die sum-Felder werden nur ueber dataChanged veraendert
    }

    @Override
    public void dataChanged(
        @NonNull ProtectedMap dataModel,
        @NonNull String dataModelKey,
        @Nullable ModelItemDTO oldValue,
        @Nullable ModelItemDTO newValue,
        @Nullable String changedEventsOnlyOutsideOfThisTable) {
        // Name der sum-spalte holen
        String mergedKey = EngineUtil.mergeModelKey(getName(), dataModelKey);
        // Events whose prefix covers this item's key are skipped, leaving the stored sum
        // unchanged.
        if (changedEventsOnlyOutsideOfThisTable != null
            && mergedKey.startsWith(changedEventsOnlyOutsideOfThisTable)) {
            return;
        }
        // Alten Wert holen
        ModelItemDTO oldSumMID = dataModel.get(mergedKey);
        // Alle Zahlen zu BigDecimal konvertieren
        BigDecimal oldSumConverted = MathUtil.toBigDecimal(oldSumMID);
        // The cell's previous value comes from the event argument, not from the data model, so the
        // subtraction removes exactly what the event reports as replaced.
        BigDecimal oldValueConverted = MathUtil.toBigDecimal(oldValue);
        BigDecimal newValueConverted = MathUtil.toBigDecimal(newValue);

        // alt - subtrahend + Aufsummand
        BigDecimal resultBD = oldSumConverted.subtract(oldValueConverted).add(newValueConverted);
        // Nun muss das Resultat wieder in einen passenden Zahlentyp konvertiert werden
        // Wir nehmen hier NICHT den erwarteten Typ!
        Number resultNumber = MathUtil.toAnyNumber(resultBD);

        // Neuen Wert setzen
        superSetValue(dataModel, mergedKey, new ModelItemDTO(resultNumber), changedEventsOnlyOutsideOfThisTable);
    }

    // Setzt den Wert direkt ueber die Basisklasse, da setValue hier ignoriert wird
    protected void superSetValue(
        @NonNull ProtectedMap dataModel,
        @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO,
        @Nullable String changedEventsOnlyOutsideOfThisTable) {
        super.setValue(dataModel, dataModelKey, modelItemDTO, changedEventsOnlyOutsideOfThisTable);
    }

    /**
     * Same parsing steps as TableMax.XMLFactory: each child is parsed by the parser registered for
     * its tag and must yield a Validator, while the name, pKey and ref attributes build the item.
     */
    public static class XMLFactory implements ElementParser {

        public XMLFactory() {
            super();
        }

        @Override
        public @NonNull ClassObjectPair parse(
            final @NonNull Element element,
            final @NonNull ParserFactory factory) throws ElementParserException {

            // Alle subelemente holen und parsen.
            // Hierbei wird davon ausgegangen, alle Subelemente vom TYP validator sind.
            List<Validator> validators = new ArrayList<>();
            List<Element> elements = element.getChildren();
            for (Element subElement : elements) {
                try {
                    String subElementName = subElement.getName();
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    // Any other object type stops parsing with an ElementParserException that
                    // names the object.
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

            TableSum result = new TableSum(
                element.getAttributeValue("name"),
                element.getAttributeValue("pKey"),
                new Reference(element.getAttributeValue("ref"), true));

            // Validators are added in the order their elements appear.
            for (Object validator : validators) {
                result.addValidator((Validator) validator);
            }

            return new ClassObjectPair(TableSum.class, result);
        }
    }
}
