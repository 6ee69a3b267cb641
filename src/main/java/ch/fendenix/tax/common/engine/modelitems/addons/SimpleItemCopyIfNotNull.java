/*
 * Copies a source item's new value into a target item whenever the source changes to a non-null
 * value. It listens on the source and only resolves the target, then queues the value in the data
 * model's async updates under the target's key instead of setting it directly. A null DTO, or a
 * DTO with a null value, is ignored, so clearing the source leaves the target unchanged.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Copies the data from item one to item two if item one is not null.
 */
public class SimpleItemCopyIfNotNull extends LogicModelItem {

	private final Reference sourceItem;
	private final Reference targetItem;

	public SimpleItemCopyIfNotNull(String name, Reference sourceItem, Reference targetItem) {
		super(name, null, null, true, "false", true, false, new SimpleValuePersistenceHint());
		this.sourceItem = sourceItem;
		this.targetItem = targetItem;
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		super.additionalInitializeReferences(logicModel);
		// Only the source is listened to; the target is resolved so its name can be used to build
		// keys.
		sourceItem.registerListenerOnReference(logicModel, this, false);
		targetItem.initializeReference(logicModel, this, false);
	}

	@Override
	public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// Both null checks keep a cleared source from being copied over the target.
		if (newValue == null) {
			return;
		}
		if (newValue.getValue() == null) {
			return;
		}
		// Keys that start with the given prefix are not copied.
		if (changedEventsOnlyOutsideOfThisTable != null && dataModelKey.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			return;
		}
		// The target name is merged with the source's changed key, so the target is addressed in
		// the same context as the change.
		String dmk = EngineUtil.mergeModelKey(targetItem.getName(), dataModelKey);
		// The same DTO instance is queued, with no copy made here.
		dataModel.getAsyncUpdates().put(dmk, newValue);
	}
}
