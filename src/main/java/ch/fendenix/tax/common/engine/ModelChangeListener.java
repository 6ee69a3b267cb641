package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Listeners of an item in the data model can receive notifications of changes of that item.
 */
public interface ModelChangeListener {

	/**
	 * Notifies the listener about content data changes of the source item. The source can be
	 * logical or visual.
	 * @param dataModel The data model, can't be <code>null</code>.
	 * @param dataModelKey The key to the changed item.
	 * @param oldValue The old value of the changed item, can be <code>null</code>.
	 * @param newValue The new value of the changed item, can be <code>null</code>.
	 * @param changedEventsOnlyOutsideOfThisTable <code>null</code> (change everywhere) or the current table (row) key.
	 */
	void dataChanged(
		ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable);

	/**
	 * Notifies the listener about state changes of the source item. The source can be
	 * logical or visual. The state change can occur e.g. because a module was selected / deselected.
	 * @param dataModel The data model, can't be <code>null</code>.
	 * @param dataModelKey The key to the changed item.
	 * @param oldValue The old value of the changed item, can be <code>null</code>.
	 * @param newValue The new value of the changed item, can be <code>null</code>.
	 * @param changedEventsOnlyOutsideOfThisTable <code>null</code> (change everywhere) or the current table (row) key.
	 */
	void stateChanged(
		ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable);

	/**
	 * @return The name to the source item.
	 */
	@NonNull
	String getName();
}
