/*
 * Keeps a derived, read-only maximum over one column of a table in the data model. When a cell of
 * the referenced column changes, dataChanged is called with that cell's key. It rebuilds the table
 * key from that key and reads the set of row indices stored under it. It then looks up the same
 * column in each row, folds the values through max, and writes the result via superSetValue,
 * because the public setValue discards every call. The nested XMLFactory builds the item from an
 * XML element and attaches child validators.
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
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans every row on each change, so the result never depends on the previously stored maximum; a
 * row whose value drops below the old maximum is handled like any other change.
 */
public class TableMax extends LogicModelItem {
    private static final @NonNull Logger LOG = LoggerFactory.getLogger(TableMax.class);

    // Reference to column in table te determine max
    private final @NonNull Reference relRef;

    /**
     * Passes fixed flags in the positions where Text passes readonly, import,
     * readonly-if-transparent and barcode: read-only true, import "false", the other two false, no
     * default and a simple value persistence hint.
     */
    public TableMax(@NonNull String name, @Nullable String persistenceKeyTemplate, @NonNull Reference relRef) {
        super(name, null, persistenceKeyTemplate, true, "false", false, false, new SimpleValuePersistenceHint());
        this.relRef = relRef;
    }

    @Override
    public void additionalInitializeReferences(@NonNull Map<String, LogicModelItem> logicModel)
            throws InvalidModelException {
        // Registers this item as listener on the referenced column of the logic model; an
        // InvalidModelException from the reference is passed on to the caller.
        relRef.registerListenerOnReference(logicModel, this, true);
    }

    /**
     * Because this override drops every value, the maximum is only ever written through
     * superSetValue.
     */
    @Override
    public void setValue(
        ProtectedMap dataModel,
        @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO,
        @Nullable String changedEventsOnlyOutsideOfThisTable) {
        // Aufrufe werden ignoriert: der Max-Wert wird nur ueber dataChanged gesetzt
    }

    @Override
    public void dataChanged(
        ProtectedMap dataModel,
        @NonNull String dataModelKey,
        @Nullable ModelItemDTO oldValue,
        @Nullable ModelItemDTO newValue,
        @Nullable String changedEventsOnlyOutsideOfThisTable) {
        // Key under which the maximum for the table instance of the changed cell is stored and
        // against which the prefix below is checked.
        String maxItemKey = EngineUtil.mergeModelKey(getName(), dataModelKey);
        // When a prefix is given and this item's key lies under it, the change is ignored and the
        // stored maximum stays as it was.
        if (changedEventsOnlyOutsideOfThisTable != null
            && maxItemKey.startsWith(changedEventsOnlyOutsideOfThisTable)) {
            return;
        }
        // A non-null new value that is neither Number nor Date is logged and sets the max to null
        // without scanning the rows.
        if ((newValue != null)
            && (newValue.getValue() != null)
            && (!(newValue.getValue() instanceof Number))
            && (!(newValue.getValue() instanceof Date))) {
            LOG.error("unsupported datatype to compare: " + newValue.getValue().getClass());
            // The stored maximum becomes null, so one unsupported value in the changed cell hides
            // the maximum of all other rows until the next change triggers a new scan.
            superSetValue(dataModel, maxItemKey, new ModelItemDTO(null), changedEventsOnlyOutsideOfThisTable);
            return;
        }

        // Name der Spalte heraussuchen: nur der letzte Teil des Keys nehmen
        String colName = EngineUtil.getLastKeyPart(dataModelKey);

        // referenzierte Tabelle
        String tableDMK = EngineUtil.getTableDataModelKey(dataModelKey);
        assert (tableDMK != null) : "tableDMK invalid: " + dataModelKey;
        ModelItemDTO tableDTO = dataModel.get(tableDMK);
        // The table entry holds the set of row indices as its value, or null when there are no
        // rows.
        assert (tableDTO.getValue() == null) || (tableDTO.getValue() instanceof Set) :
            "Value of a tableDTO must be null or a Set: " + dataModelKey;
        @SuppressWarnings("unchecked")
        Set<String> tableIndices = (Set<String>) (tableDTO.getValue());
        // With no rows the maximum is cleared to null instead of keeping an old value.
        if (tableIndices == null || tableIndices.isEmpty()) {
            LOG.debug("keine tabelleneintraege vorhanden");
            superSetValue(dataModel, maxItemKey, new ModelItemDTO(null), changedEventsOnlyOutsideOfThisTable);
            return;
        }
        Object max = null;
        // Each row cell is addressed by joining table key, row index and column name with dots;
        // for table key "t", index "3" and column "amount" the cell key is "t.3.amount".
        for (String index : tableIndices) {
            String tableEntryDMK = tableDMK + '.' + index + '.' + colName;
            ModelItemDTO dto2 = dataModel.get(tableEntryDMK);
            if (dto2 == null) {
                // Eintrag nicht abgesetzt
                continue;
            }
            // A row whose cell holds null leaves max unchanged, because max returns the other
            // argument when one side is null.
            Object obj2 = dto2.getValue();
            // Je nach datatype einen korrekten Max-Wert generieren...
            max = max(max, obj2);
        }
        // Written even when max stayed null, for example when every row is unset or holds null.
        superSetValue(dataModel, maxItemKey, new ModelItemDTO(max), changedEventsOnlyOutsideOfThisTable);
    }

    /**
     * Returns the larger of two values of the same type among Long, Double and Date; a null on
     * either side yields the other value, while mixed or other types are logged and yield null.
     * Ties return obj2, since only a strictly greater obj1 wins.
     */
    private @Nullable Object max(@Nullable Object obj1, @Nullable Object obj2) {
        if (obj1 == null) {
            return obj2; // Max ist das naechste element
        }
        if (obj2 == null) {
            return obj1; // Max bleibt das bisherige Element
        }

        // Je nach datatype einen korrekten Max-Wert generieren...
        // ungueltige Typ-Umwandlungen werden nicht unterstuezt...
        if (obj2 instanceof Long) {
            if (!(obj1 instanceof Long)) {
                LOG.warn("comparing diffent objects: " + obj1.getClass() + " and "
                    + obj2.getClass());
                return null;
            }
            Long dObj1 = (Long) obj1;
            Long dObj2 = (Long) obj2;
            // Example: obj1 4 and obj2 7 give compareTo below zero, so 7 is returned.
            if (dObj1.compareTo(dObj2) > 0) {
                return dObj1;
            }
            return dObj2;
        }
        if (obj2 instanceof Double) {
            if (!(obj1 instanceof Double)) {
                LOG.warn("comparing diffent objects: " + obj1.getClass() + " and "
                    + obj2.getClass());
                return null;
            }
            Double dObj1 = (Double) obj1;
            Double dObj2 = (Double) obj2;
            // Double.compareTo orders NaN above every other value, so a NaN cell becomes the
            // maximum.
            if (dObj1.compareTo(dObj2) > 0) {
                return dObj1;
            }
            return dObj2;
        }
        if (obj2 instanceof Date) {
            if (!(obj1 instanceof Date)) {
                LOG.warn("comparing diffent objects: " + obj1.getClass() + " and "
                    + obj2.getClass());
                return null;
            }
            Date dObj1 = (Date) obj1;
            Date dObj2 = (Date) obj2;
            // Equal dates are not after one another, so obj2 is returned.
            if (dObj1.after(dObj2)) {
                return dObj1;
            }
            return dObj2;
        }
        // Also reached for other Number types such as Integer or BigDecimal, which pass the type
        // check in dataChanged but have no branch here.
        LOG.warn("unsupported datatype to compare: " + obj1.getClass() + " and "
            + obj2.getClass());
        return null;
    }

    /**
     * Goes around this class's empty setValue to store the computed maximum through the base
     * implementation.
     */
    private void superSetValue(ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO,
        @Nullable String changedEventsOnlyOutsideOfThisTable) {
        super.setValue(dataModel, dataModelKey, modelItemDTO, changedEventsOnlyOutsideOfThisTable);
    }

    /**
     * Builds a TableMax from an element with attributes name, pKey and ref; each child element is
     * parsed by the parser registered under its tag name.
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
            List<Object> validators = new ArrayList<>();
            List<Element> elements = element.getChildren();
            for (Element subElement : elements) {
                try {
                    String subElementName = subElement.getName();
                    ElementParser parser = factory.getParser(subElementName);
                    ClassObjectPair cop = parser.parse(subElement, factory);
                    Object ref = cop.getObject();
                    // A child whose parsed object is not a Validator aborts the whole parse with
                    // an ElementParserException.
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

            // The ref attribute becomes the column reference that additionalInitializeReferences
            // later registers on.
            TableMax result = new TableMax(
                element.getAttributeValue("name"),
                element.getAttributeValue("pKey"),
                new Reference(element.getAttributeValue("ref"), true));

            // Validators are attached after construction, in the order their elements appear.
            for (Object object : validators) {
                result.addValidator((Validator) object);
            }

            return new ClassObjectPair(TableMax.class, result);
        }
    }
}
