package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variante des RecursiveCalc welches es ermoeglich eine Gruppe von Berechnungen zu iterieren, ohne das
 * Iterationsverhalten jeder Gruppenmitglieds einzeln konfigurieren zu muessen.
 */

public class RecursiveCalcGroup extends LogicModelItem {

    /**
     * Marker value. Storing it through asyncUpdates is what later reaches setValue and starts
     * runLoops.
     */
    private static final String START_CALC_VALUE = "doCalculate";

    private static final Logger LOG = LoggerFactory.getLogger(RecursiveCalcGroup.class);

    private final int loops;
    private final Reference[] memberRefs;
    /**
     * This list is built in additionalInitializeReferences, so runLoops must not run before that.
     */
    private List<RecursiveCalcGroupMember> members;
    private final String warning;
    private final boolean autoCalc;

    /**
     * Das behavior "recursiveCalcGroup" fuehrt die mitgegebene Calcs rekursiv aus. Dies bedeutet, dass so lange
     * iteriert wird, bis sich keines der Zahlenresultate der Berechnungen innerhalb der Gruppe mehr geaendert hat.
     * Falls sich in den vorgegebenen Iterationsschritten keine stabile Lage erreicht wurde, wird abgebrochen.
     *
     * @param name               dient nur der besseren Lesbarkeit im Log und den Exceptions
     * @param pPersistenceKeyTemplate
     * @param pMembers
     * @param pLoops             Anzahl wie oft die Calculation ausgewertet wird bevor Rekursion verweigert wird
     * @param pAutoCalc
     * @param pWarning           Warning Text der angezeigt wird, wenn die Berechnung nicht automatisch durchgefuehrt wird
     */
    public RecursiveCalcGroup(final String name, final String pPersistenceKeyTemplate, final Reference[] pMembers, final int pLoops, final boolean pAutoCalc,
                              final String pWarning) {
        super(name, null, pPersistenceKeyTemplate, true, "false", false, false);
        // Shallow copy, so later changes to the caller's array do not change the member list.
        memberRefs = pMembers.clone();
        loops = pLoops;
        warning = pWarning;
        autoCalc = pAutoCalc;
    }

    /**
     * Startet die Iteration, wenn der Wert START_CALC_VALUE gesetzt wird.
     *
     * @param changedEventsOnlyOutsideOfThisTable das ist der Pfad des Eintrages der uns veraendert hat.
     *                                            Dieser pfad darf nicht benutzt werden um ein setDataChanged
     *                                            aufzurufen, damit vermeiden wir eine Endlosschleife.
     */
	@Override
	public void setValue(final ProtectedMap dataModel, final String dataModelKey, final ModelItemDTO modelItemDTO,
			final String changedEventsOnlyOutsideOfThisTable) {
		final String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);

		// Changes that originate inside this item's own path are ignored, to avoid an endless
		// loop.
		if (changedEventsOnlyOutsideOfThisTable != null && dmk.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			return;
		}

		// Any value other than the marker is dropped without effect.
		if (START_CALC_VALUE.equals(modelItemDTO.getValue())) {
			runLoops(dmk, dataModel, changedEventsOnlyOutsideOfThisTable);
		}
	}

    /**
     *
     * @see ch.fendenix.tax.common.engine.LogicModelItem#additionalInitializeReferences(java.util.Map)
     */
    @Override
    @SuppressWarnings("PMD.ReplaceInstanceofByGetClass")
    public void additionalInitializeReferences(final Map<String, LogicModelItem> model) throws InvalidModelException {
        super.additionalInitializeReferences(model);

        // In manual mode, the warning text is what dataChanged stores instead of calculating, so
        // it must be present.
        if (!autoCalc && warning == null) {
            throw new InvalidModelException("warning may not be null if autCalc is disabled in " + getName());
        }

        members = new ArrayList<>();
        if (memberRefs != null) {
            for (Reference ref : memberRefs) {
                // Every reference must resolve to a RecursiveCalcGroupMember. The member registers
                // this group so that it forwards its own changes here.
                ref.initializeReference(model, this, false);
                LogicModelItem lmi = ref.getReference();
                if (!(lmi instanceof RecursiveCalcGroupMember)) {
                    throw new InvalidModelException("referenced member is not a RecurisveCalcGroupMember (" + ref.getName() + ") in " + getName());
                }
                RecursiveCalcGroupMember member = (RecursiveCalcGroupMember) lmi;
                member.registerCalcGroup(this);
                members.add(member);
            }
        }
    }

    /**
     * Plant die Berechnung als asyncUpdate ein oder setzt bei manueller Berechnung die Warnung.
     *
     * @param changedEventsOnlyOutsideOfThisTable das ist der Pfad des Eintrages der uns veraendert hat.
     *                                            Dieser pfad darf nicht benutzt werden um ein setDataChanged
     *                                            aufzurufen, damit vermeiden wir eine Endlosschleife.
     * @see ch.fendenix.tax.common.engine.LogicModelItem#dataChanged(ch.fendenix.tax.common.engine
     * .LogicModelItem.ProtectedMap, java.lang.String, java.lang.Object, java.lang.Object, String)
     */
	@Override
    public void dataChanged(final LogicModelItem.ProtectedMap dataModel, final String dataModelKey, final ModelItemDTO oldValue,
                            final ModelItemDTO newValue, String changedEventsOnlyOutsideOfThisTable) {

        final String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);

        if (changedEventsOnlyOutsideOfThisTable != null && dmk.startsWith(changedEventsOnlyOutsideOfThisTable)) {
            return;
        }

        // While runLoops holds this key, changes forwarded by members do not schedule another run.
        if (dataModel.getRunningLoops().contains(dmk)) {
            return;
        }
        ModelItemDTO thisItem = dataModel.get(dmk);
        if (thisItem == null) {
            thisItem = new ModelItemDTO();
        }

        //bei manueller Berechnung ausserhalb des Recalculate wird nur die Warnung gesetzt
        if (!autoCalc && !dataModel.isRecalculating()) {
            // The warning is stored and no calculation is scheduled. Only a recalculation runs the
            // group when autoCalc is off.
            thisItem = thisItem.clone(4, warning, null, 4);

            setValueWithOptionalValidation(dataModel, dmk, thisItem, changedEventsOnlyOutsideOfThisTable, false, false);
            return;
        }

        //die Berechnung wird spaeter ueber den asyncUpdate (doCalculate) ausgeloest
        if (!dataModel.getAsyncUpdates().containsKey(dmk)) {
            dataModel.getAsyncUpdates().put(dmk, thisItem.clone(START_CALC_VALUE));
        }
    }

    /**
     * @param dataModel the data model
     * @param dmk dmk to run the loops for
     */
    private void runLoops(final String dmk, final ProtectedMap dataModel,
			final String changedEventsOnlyOutsideOfThisTable) {

        ModelItemDTO thisItem = dataModel.get(dmk);
        if (thisItem == null) {
            thisItem = new ModelItemDTO();
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("starting recursive group calculation. name=" + getName());
        }

        // This marker makes dataChanged for this key return early while the members are being
        // iterated.
        dataModel.getRunningLoops().add(dmk);

        try {

            // Every member is reset to null first. Because a null previous value counts as
            // unstable, the first pass is never stable, so stability needs at least two passes.
            for (Object element : members) {
				RecursiveCalcGroupMember sc = (RecursiveCalcGroupMember) element;
                sc.reset(dataModel, dmk, thisItem, thisItem, changedEventsOnlyOutsideOfThisTable);
            }

            //calculation
            for (int i = 0; i < loops; i++) {
                boolean stable = true;
                // All members are recalculated on every pass, in member order, even after one has
                // reported instability.
                for (Object element : members) {
                    RecursiveCalcGroupMember sc = (RecursiveCalcGroupMember) element;
                    if (!sc.calculate(dataModel, dmk, thisItem, thisItem, changedEventsOnlyOutsideOfThisTable)) {
                        stable = false;
                    }
                }
                //kein Elemet hat eine Differenz gemessen => calculation stabil
                if (stable) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("breaking recursive group calculation because all members are stable. name=" + getName() + " iterationsUsed="
                                + i);
                    }
                    break;
                }
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("recursive group calculation finished. name=" + getName());
            }

            // The stored value is replaced, so the marker no longer stays in the model and cannot
            // start the run again.
            thisItem = new ModelItemDTO(null, 1); //remove doCalculate Action
            setValueWithOptionalValidation(dataModel, dmk, thisItem, changedEventsOnlyOutsideOfThisTable, false, false);
        } finally {
            // Released in finally so that a throwing member does not leave the group blocked.
            dataModel.getRunningLoops().remove(dmk);
        }
    }

}
