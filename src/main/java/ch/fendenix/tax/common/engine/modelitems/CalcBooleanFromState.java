/*
 * Computes a readonly boolean from the states of a fixed set of referenced items. On each state
 * event it stores true only if every referenced entry exists in the data model and has neither
 * state 3 nor state 4. During reference initialization it registers itself as a listener on each
 * reference. It ignores data-change events and discards external setValue calls, so its value
 * changes only through stateChanged.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CalcBooleanFromState extends LogicModelItem {

	private final Reference[] references;

	public CalcBooleanFromState(
		final String name,
		final Reference[] references) {

		// The item is always readonly, with import set to "false", no persistence key template and
		// no barcode.
		super(name, null, null, true, "false", false, false, new SimpleValuePersistenceHint());
		// Cloning means later changes to the caller's array do not alter the reference list,
		// though the Reference objects themselves are shared.
		this.references = references.clone();
	}

	@Override
	public void additionalInitializeReferences(final Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		for (final Reference reference : references) {
			reference.registerListenerOnReference(logicModel, this, false);
		}
	}

	@Override
	public void setValue(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull final String dataModelKey,
		@NonNull final ModelItemDTO modelItemDTO,
		@Nullable final String changedEventsOnlyOutsideOfThisTable) {

		// das Setzen von Werten in CalcBooleanFromState ist nicht erlaubt: diese sind readonly und werden automatisch hier berechnet

	}

	@Override
	public void dataChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		// CalcBooleanFromState is only designed to evaluate State change events!
	}

	@Override
	public void stateChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		String dmk = EngineUtil.mergeModelKey(this.getName(), dataModelKey);

		if (changedEventsOnlyOutsideOfThisTable != null && dmk.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			// diese Berechnung soll auf Änderungen der *geänderten* Tablezeile keine Reclaculations der Model auslösen
			return;
		}

		// The result starts at true, so an empty reference list yields true; two references in
		// states 1 and 3 yield false.
		Boolean result = Boolean.TRUE;
		ModelItemDTO miDTO;
		for (Reference reference : references) {
			miDTO = dataModel.get(reference.getName());
			if (miDTO == null || miDTO.getState() == 3 || miDTO.getState() == 4) {
				result = Boolean.FALSE;
			}
		}
		super.setValue(dataModel, dmk, new ModelItemDTO(result), changedEventsOnlyOutsideOfThisTable);
	}

}
