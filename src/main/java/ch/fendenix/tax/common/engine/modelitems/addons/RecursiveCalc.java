package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.modelitems.Calc;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Arrays;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Das Add-On System der Formelengine ermoeglicht es innerhalb eines Recusive Calc, Calcs zu nesten und so rekursive
 * Structuren zu erzeugen. Allerdings muessen rekursive Strukturen normalerweise iterativ ausgewertet werden.
 */
public class RecursiveCalc extends Calc {

    private static final Logger LOG = LoggerFactory.getLogger(RecursiveCalc.class);
    /**
     * Iteration stops once two successive numeric results differ by less than this value.
     */
    private static final double MIN_DIFF_DEFAULT = 0.001;

    private final int loops;
    private final String name;
    private final double minDiff;

    /**
     * @param pName              dient nur der besseren Lesbarkeit im Log und den Exceptions
     * @param pPersistenceKeyTemplate
     * @param pCalcItems
     * @param pLoops             Anzahl wie oft die Calculation ausgewertet wird
     **/
    public RecursiveCalc(final String pName, final String pPersistenceKeyTemplate, final CalcItem[] pCalcItems, final int pLoops) {
        this(pName, pPersistenceKeyTemplate, pCalcItems, pLoops, MIN_DIFF_DEFAULT);
    }

    /**
     * @param pName
     * @param pPersistenceKeyTemplate
     * @param pCalcItems
     * @param pLoops
     * @param pMinDiff
     */
    public RecursiveCalc(final String pName, final String pPersistenceKeyTemplate, final CalcItem[] pCalcItems, final int pLoops, final double pMinDiff) {
        // Arrays.asList gives a fixed-size list view over the caller's array.
        super(pName, pPersistenceKeyTemplate, Arrays.asList(pCalcItems), "false", false, false, false);
        loops = pLoops;
        name = pName;
        minDiff = pMinDiff;
    }

    /**
     * diese Implementation fuehrt die calculation bis zu loops mal aus.
     *
     * @param changedEventsOnlyOutsideOfThisTable das ist der Pfad des Eintrages der uns veraendert hat.
     *                                            Dieser pfad darf nicht benutzt werden um ein setDataChanged
     *                                            aufzurufen, damit vermeiden wir eine Endlosschleife.
     * @see ch.fendenix.tax.common.engine.LogicModelItem#dataChanged(ch.fendenix.tax.common.engine
     * .LogicModelItem.ProtectedMap, java.lang.String, java.lang.Object, java.lang.Object, String)
     **/
	@Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "IP_PARAMETER_IS_DEAD_BUT_OVERWRITTEN" }, justification =
            "Parameter gehoert zur Methodensignatur der Superklasse")
    public void dataChanged(final LogicModelItem.ProtectedMap dataModel, final String dataModelKey, final ModelItemDTO oldValue,
                            ModelItemDTO newValue, String changedEventsOnlyOutsideOfThisTable) {

        // This key identifies the instance in the model and also serves as its marker in the
        // shared running-loops set.
        final String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);
        Set<String> runningLoops = dataModel.getRunningLoops();

        // Re-entry guard: if a nested calc triggers this one again while it is iterating, the
        // inner call returns immediately instead of recursing.
        if (runningLoops.contains(dmk)) {
            return;
        }

        try {
            // Added inside the try so that the finally block removes the marker even when a
            // calculation throws.
            runningLoops.add(dmk);
            // Log indentation equals the number of other loops already running.
            debug(0, runningLoops.size() - 1);
            // Because the stored value is now null, the first pass reads no previous number.
            // Convergence can therefore only be detected from the second pass on.
            newValue = new ModelItemDTO(null); //wir loeschen den alten Wert, damit im rekursiven Fall
            // das falsche dataChanged
            // nicht laeuft um die anderen Loops laufen zu lassen
            super.setValueInternal(dataModel, dmk, newValue, changedEventsOnlyOutsideOfThisTable);

            // At most loops passes are made. With loops <= 0, only the reset to null happens.
            for (int i = 0; i < loops; i++) {
                debug(i + 1, runningLoops.size() - 1);
                Number value1 = null;
                
                // value1 is the result of the previous pass, read before recalculating.
                ModelItemDTO mi = dataModel.get(dmk);
                if (mi != null && mi.getValue() instanceof Number) {
                    value1 = (Number) mi.getValue();
                }
                
                super.dataChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
                // Convergence is checked only when both the old and the new value are Numbers.
                // Otherwise all loops passes run.
                if (value1 != null) {
                    mi = dataModel.get(dmk);

                    if (mi != null && mi.getValue() instanceof Number) {
                        double diff;
                        Number value2 = (Number) mi.getValue();

                        // aktualisiere die value2 nicht in dem dataModel weil dadurch
                        // kommen wir in die Versuchung uns doch selber wieder neu zu
                        // starten.
                        diff = value1.doubleValue() - value2.doubleValue();
                        diff = Math.abs(diff);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("name=" + name + " value1=" + value1 + " value2=" + value2 + " diff=" + diff);
                        }
                        // For example, 100.0004 followed by 100.0011 gives a diff of 0.0007, which
                        // is below 0.001, so the loop stops.
                        if (Math.abs(diff) < minDiff) {
                            break;
                        }
                    }
                }
            }
        } finally {
            // Removing the marker lets the next outside change start a fresh run.
            runningLoops.remove(dmk);
        }

    }

    /**
     *
     * @param i
     * @param depth
     */
    private void debug(final int i, final int depth) {
        // The message is built only when debug logging is on.
        if (LOG.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            for (int j = 0; j < depth; j++) {
                sb.append(" ");
            }
            sb.append("Recursive Calculation:" + name + " iteration=" + i + " loops=" + loops);
            LOG.debug(sb.toString());
        }
    }

}
