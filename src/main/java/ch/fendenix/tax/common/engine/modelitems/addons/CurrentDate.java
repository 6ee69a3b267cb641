/*
 * Holds the current date: setValue ignores the DTO it is given and stores a fresh Date, and the
 * default value is also a new Date. The item reports an initial green state and a non-important
 * state.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Date;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * ModelItem which just has the current date as value. Cannot be ever changed, modifications will have no effect. Has
 * always a green state.
 */
public class CurrentDate extends LogicModelItem {
	public CurrentDate(String name) {
		super(name, null, null, false, "false", false, false, new SimpleValuePersistenceHint());
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		// Only delegates; this item has no references of its own.
		super.additionalInitializeReferences(logicModel);
	}

	@Override
	protected boolean hasAnInitialGreenState() {
		return true;
	}

	@Override
	protected boolean isImportantState() {
		return false;
	}

	@Override
	public void setValue(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// The incoming value is dropped, so any write, whatever it carries, just stores the time
		// of the call.
		super.setValue(dataModel, dataModelKey, new ModelItemDTO(new Date()), changedEventsOnlyOutsideOfThisTable);
	}

	@Override
	protected ModelItemDTO getDefaultValue(ProtectedMap dataModel, String dataModelKey) {
		// Each call creates a new Date, so two defaults taken at different moments differ.
		return new ModelItemDTO(new Date());
	}
}
