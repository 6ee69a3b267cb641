package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link ZeitraumValidator} validates whether the period seems to be overlapping to another period of the same table.
 *
 * With this validator a reference to the end field must be added for the field which should be validated.
 * e.g. {@code .withValidator(new ZeitraumValidator(new Reference("field2")))}, where the ZeitraumValidator is referencing a
 * Model Item named field2 in the same table.
 */
public class ZeitraumValidator implements Validator {

	private static final Logger LOG = LoggerFactory.getLogger(ZeitraumValidator.class);
	private static final String DEFAULT_ERROR_MESSAGE = "error.zeitraum.ueberschneidung";

	private final Reference refBis;
	private final String errorMessage;

	public ZeitraumValidator(Reference refBis) {
		this.refBis = refBis;
		this.errorMessage = DEFAULT_ERROR_MESSAGE;
	}

	public ZeitraumValidator(Reference refBis, String optionalErrorMessage) {
		this.refBis = refBis;
		this.errorMessage = optionalErrorMessage;
	}

	@Override
	public void initializeReferences(
		@NonNull Map<String, LogicModelItem> logicModel,
		@NonNull LogicModelItem logicModelItem) throws InvalidModelException {

		refBis.registerListenerOnReference(logicModel, logicModelItem, false);
	}

	@Override
	@NonNull
	public ModelItemDTO validate(
		LogicModelItem.ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO) {

		ModelItemDTO result = modelItemDTO;

		// Wenn der Beginn des Zeitintervalls noch nicht gesetzt ist, muss keine Überprüfung stattfinden
		if (result.getValue() == null) {
			return result;
		}

		String toLogicName = refBis.getReference().getName();
		String fromLogicName = EngineUtil.removeTableIndices(dataModelKey);
		// Key of the end field in the same row as this start field.
		String thisToDMK = EngineUtil.mergeModelKey(toLogicName, dataModelKey);

		// ohne Eintrag für das Ende des Zeitintervalls findet keine Überprüfung statt
		if (dataModel.get(thisToDMK) == null) {
			return result;
		}
		Date thisToDate = (Date) dataModel.get(thisToDMK).getValue();
		Date thisFromDate = (Date) result.getValue();

		if (thisToDate == null || thisFromDate == null) {
			return result;
		}

		// Schlüssel der Tabelle ermitteln
		String tableDMK = dataModelKey;
		// Strips key parts until the key ends in a table index, then drops that index too, so
		// tableDMK names the table holding this row.
		while (!EngineUtil.endsWithTableIndex(tableDMK)) {
			tableDMK = EngineUtil.removeLastKeyPart(tableDMK);
		}
		tableDMK = EngineUtil.removeLastKeyPart(tableDMK);
		ModelItemDTO tableDTO = dataModel.get(tableDMK);

		// The table's value is the set of its row indices, read as Strings below.
		Set indices = (Set) tableDTO.getValue();
		if (indices == null || indices.isEmpty()) {
			return result;
		}

		// Alle vorhandenen indices dieser Tabelle durchgehen (ausser this)
		for (Object indice : indices) {
			String index = (String) indice;
			String fromDMK = EngineUtil.mergeModelKey(fromLogicName, tableDMK + "." + index);
			String toDMK = EngineUtil.mergeModelKey(toLogicName, tableDMK + "." + index);
			// This row is recognised by its end-field key and is not compared with itself.
			if (toDMK.equals(thisToDMK)) {
				continue; // kurzschluss um ergebnisloses vergleichen zu unterdrücken
			}

			// objekt vorbereiten
			if (dataModel.get(fromDMK) == null || dataModel.get(toDMK) == null) {
				continue; // kurzschluss um abstürze zu verhindern
			}
			Date fromDate = (Date) dataModel.get(fromDMK).getValue();
			Date toDate = (Date) dataModel.get(toDMK).getValue();
			if (fromDate == null || toDate == null) {
				continue; // kurzschluss um ergebnisloses vergleichen zu unterdrücken
			}

			// vergleichen (Liegt dataObject nicht im thisRange oder thisRange ausserhalb dataRange (dataRange darf "this" umschliessen))
			boolean before = fromDate.before(thisFromDate) && toDate.before(thisFromDate);
			boolean after = fromDate.after(thisToDate) && toDate.after(thisToDate);

			if (!before && !after) {
				LOG.debug("ueberschneidung in item " + dataModelKey);
				// The loop does not stop at the first overlap; each hit builds result anew from
				// the current result.
				result = result.clone(4, errorMessage, thisToDate, 4);
			}

		}
		return result;
	}

}
