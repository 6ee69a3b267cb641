package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.modelitems.Calc;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spezielle Version des Calc Datenelementes, welches die Berechnung nicht direkt iteriert, sondern dies an die
 * RecursiveCalcGroups weiterreicht. Von dort werden die Iterationen direkt den Mitgliedern dieser Gruppe weitergereicht.
 *
 */

public class RecursiveCalcGroupMember extends Calc {

    private static final Logger LOG = LoggerFactory.getLogger(RecursiveCalcGroupMember.class);
    /**
     * A member counts as stable once its numeric result changes by less than this value between
     * passes.
     */
    private static final double MIN_DIFF_DEFAULT = 0.001;
    private final double minDiff;

    /**
     * Groups that reference this member, filled by each group during
     * additionalInitializeReferences. The Set ignores a repeated registration.
     */
    public Set<RecursiveCalcGroup> calcGroups = new HashSet<>();

    /**
     * @param name               dient nur der besseren Lesbarkeit im Log und den Exceptions
     * @param pPersistenceKeyTemplate
     * @param calcItems
     **/
    public RecursiveCalcGroupMember(final String name, final String pPersistenceKeyTemplate, final CalcItem[] calcItems) {
        this(name, pPersistenceKeyTemplate, calcItems, MIN_DIFF_DEFAULT);
    }

    public RecursiveCalcGroupMember(final String name, final String pPersistenceKeyTemplate, final CalcItem[] calcItems, final double pMinDiff) {
        super(name, pPersistenceKeyTemplate, Arrays.asList(calcItems), "false", false, false, false);
        minDiff = pMinDiff;
    }

    /**
     * @param rc
     */
    public void registerCalcGroup(final RecursiveCalcGroup rc) {
        calcGroups.add(rc);
    }

    /**
     * @param dataModel
     * @param dataModelKey
     * @param oldValue
     * @param newValue
     * @param changedEventsOnlyOutsideOfThisTable  @see InputField#dataChanged
     */
    public void reset(final LogicModelItem.ProtectedMap dataModel, final String dataModelKey, final ModelItemDTO oldValue,
                      final ModelItemDTO newValue, String changedEventsOnlyOutsideOfThisTable) {

        final String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);

        // Marked as running so that the write below does not forward a change to the groups.
        dataModel.getRunningLoops().add(dmk);
        try {
            // Writing null makes the next calculate read no previous value, so that call reports
            // unstable.
            super.setValueInternal(dataModel, dmk, new ModelItemDTO(null), changedEventsOnlyOutsideOfThisTable);
        } finally {
            dataModel.getRunningLoops().remove(dmk);
        }
    }

    /**
     * @param dataModel
     * @param dataModelKey
     * @param oldValue
     * @param newValue
     * @param changedEventsOnlyOutsideOfThisTable  @see RecursiveCalcGroupMember#dataChanged
     * @return true if this calculation yields a stable result.
     */
    public boolean calculate(final LogicModelItem.ProtectedMap dataModel, final String dataModelKey, final ModelItemDTO oldValue,
                             final ModelItemDTO newValue, String changedEventsOnlyOutsideOfThisTable) {

        final String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);

        // Same guard: changes caused by this recalculation are not forwarded back to the groups.
        dataModel.getRunningLoops().add(dmk);
        try {
            Object value1 = null;
            ModelItemDTO mi = dataModel.get(dmk);
            if (mi != null) {
                value1 = mi.getValue();
            }

            // value1 is the previous result, read before this call. value2 is read after it.
            super.dataChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
            Object value2 = null;
            mi = dataModel.get(dmk);
            if (mi != null) {
                value2 = mi.getValue();
            }

            // For example, 2.5 followed by 2.5004 gives a diff of 0.0004, which is below 0.001, so
            // the member is stable.
            if (value1 instanceof Number && value2 instanceof Number) {
                double v1 = ((Number) value1).doubleValue();
                double v2 = ((Number) value2).doubleValue();
                double diff = 0;
                // aktualisiere die value2 nicht in dem dataModel weil dadurch
                // kommen wir in die Versuchung uns doch selber wieder neu zu
                // starten.
                diff = Math.abs(v1 - v2);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("name=" + getName() + " value1=" + value1 + " value2=" + value2 + " diff=" + diff);
                }

                return Math.abs(diff) < minDiff;
            }

            //Outside of calculation range the value is null. Inside the value is either null or a value. If its
            //inside we need to check if the value changes because it could have changed the value inside
            if (value1 == null) {
                // This also applies when both values are null, so a member that stays null keeps
                // the group iterating until loops is used up.
                return false;
            }

            // Non-numeric values are compared with equals. A value that changes type or becomes
            // null counts as unstable.
            return value1.equals(value2);
        } finally {
            dataModel.getRunningLoops().remove(dmk);
        }
    }

    /**
     * Leitet die Aenderung an alle registrierten RecursiveCalcGroups weiter.
     * 
     * @param dataModel
     * @param dataModelKey
     * @param oldValue
     * @param newValue
     * @param changedEventsOnlyOutsideOfThisTable @see InputField#dataChanged
     * @see RecursiveCalcGroupMember#registerCalcGroup(RecursiveCalcGroup)
     */
	@Override
    public void dataChanged(final LogicModelItem.ProtectedMap dataModel, final String dataModelKey, final ModelItemDTO oldValue,
                            final ModelItemDTO newValue, String changedEventsOnlyOutsideOfThisTable) {

        final String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);
        // Returns during reset or calculate, which mark this key as running.
        if (dataModel.getRunningLoops().contains(dmk)) {
            return;
        }

        // Forwarded to every registered group, and each group schedules its own run.
        for (Object element : calcGroups) {
			RecursiveCalcGroup rc = (RecursiveCalcGroup) element;

            rc.dataChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
        }
    }
}
