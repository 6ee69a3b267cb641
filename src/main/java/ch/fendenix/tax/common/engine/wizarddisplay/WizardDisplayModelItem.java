package ch.fendenix.tax.common.engine.wizarddisplay;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Form;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceWriteDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Parent class for all tree elements of the wizard displayItemmodel
 */
public abstract class WizardDisplayModelItem {

	/**
	 * Null on a root item; findContainingForm walks these links upward to the nearest Form.
	 */
	private WizardDisplayModelItem parent;

	private DisplayItemUniqueID uniqueItemIdentifier;

	public abstract Object getFormInfo(ProtectedMap dataModel, String idExt);

	public WizardDisplayModelItem getParent() {
		return parent;
	}

	public abstract @Nullable List<? extends WizardDisplayModelItem> getChildren();

	protected DisplayItemUniqueID getUniqueItemIdentifier() {
		return uniqueItemIdentifier;
	}

	public void setParent(WizardDisplayModelItem parent) {
		this.parent = parent;
	}

	protected Form findContainingForm() {
		WizardDisplayModelItem inst = this;

		// Caps the upward walk at 999 steps, so a parent cycle ends the loop instead of spinning;
		// the assertion below then fails if assertions are enabled.
		int closeTheLoopSoWeDoNotRunForEver = 1000;

		while (inst != null && !(inst instanceof Form) && --closeTheLoopSoWeDoNotRunForEver > 0) {
			inst = inst.getParent();
		}

		assert closeTheLoopSoWeDoNotRunForEver > 0;
		// With no Form ancestor the walk ends at null; with assertions disabled this method then
		// returns null.
		assert inst instanceof Form;

		return (Form) inst;
	}

	protected DisplayItemUniqueID createUniqueId() {
		// The id pairs the containing form's name with the number from nextGUIItemUniqueId, so the
		// number is scoped by form name.
		return new DisplayItemUniqueID(findContainingForm().getName(), findContainingForm().nextGUIItemUniqueId());
	}

	/**
	 * This wrapper method ensures that the uniqueId needed by the persistence layer is initialized on
	 * the whole tree before any other initialization is executed. Method
	 * {@link #additionalInitializeWizardDisplayModel(Map)} must be overridden by the sub classes
	 * to add the additional initialization logic of the sub classes
	 */
	public final void initializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems,
		Map<String, Form> wizardDisplayModel) throws InvalidModelException {

		// Order is: own id, then each child fully (id and its own additional init), then this
		// item's additional init. An item's additional init therefore sees all its descendants
		// initialized, but later siblings not yet.
		this.uniqueItemIdentifier = createUniqueId();

		// Leaf items return null here instead of an empty list.
		if (getChildren() != null) {
			for (WizardDisplayModelItem item : getChildren()) {
				item.initializeWizardDisplayModel(logicModelItems, wizardDisplayModel);
			}
		}
		additionalInitializeWizardDisplayModel(logicModelItems);
	}

	/**
	 * This method must be overridden by sub classes to implement their initialization logic
	 */
	protected void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModel)
		throws InvalidModelException {
		// Define logic model meta data
	}

	/**
	 * Subclass of ProtectedMap that allows modifications to it and ensures that these modifications
	 * are tracked, because only those items (elements from the map) that have been changed are
	 * persisted.
	 */
	public static class ProtectedMap extends LogicModelItem.ProtectedMap {

		private final Engine engine;

		private final boolean writeOnView;

		public ProtectedMap(Map<String, ModelItemDTO> nestedMap, boolean writeOnView, Engine engine) {
			super(nestedMap, true);
			this.writeOnView = writeOnView;
			this.engine = engine;
		}

		/**
		 * Normally used by the view to read a ModelItemDTO.
		 */
		@Deprecated
		@NonNull
		public ModelItemDTO getModelItem(@NonNull String key) {

			ModelItemDTO modelItemDTO = nestedMap.get(key);
			// A missing key yields a placeholder with a null value; it is not put into nestedMap
			// directly.
			if (modelItemDTO == null) {
				modelItemDTO = new ModelItemDTO(null, 3);
			}
			// Only untouched items are written, and only when writeOnView is set. The touched flag
			// is set on the clone, and the change reaches the data only through engine.update.
			if (!modelItemDTO.isTouched() && writeOnView) {
				modelItemDTO = modelItemDTO.clone(modelItemDTO.getValue());
				modelItemDTO.setTouched();
				Map<String, ModelItemDTO> changes = new HashMap<>();
				changes.put(key, modelItemDTO);
				Map<String, List<PersistenceWriteDTO>> result =
					engine.update(nestedMap, changes, true).getPersistenceWriteDTOs();

				// Persistence writes are collected per key; a later write for the same key
				// replaces the earlier list.
				getChangedMap().putAll(result);

			}

			return modelItemDTO;
		}

		@NonNull
		public ModelItemDTO getModelItem(@NonNull DMK dmk) {
			return getModelItem(dmk.toExternalForm());
		}

		/**
		 * Unlike getModelItem, this always writes an untouched item regardless of writeOnView, and
		 * the placeholder uses state 1 instead of 3.
		 */
		public void touch(String key) {
			ModelItemDTO modelItemDTO = nestedMap.get(key);
			if (modelItemDTO == null) {
				modelItemDTO = new ModelItemDTO(null, 1);
			}
			if (!modelItemDTO.isTouched()) {
				modelItemDTO = modelItemDTO.clone(modelItemDTO.getValue());
				modelItemDTO.setTouched();
				Map<String, ModelItemDTO> changes = new HashMap<>();
				changes.put(key, modelItemDTO);

				Map<String, List<PersistenceWriteDTO>> result =
					engine.update(nestedMap, changes, true).getPersistenceWriteDTOs();

				getChangedMap().putAll(result);

			}
		}

		public ModelItemDTO getTable(String key) {
			ModelItemDTO modelItemDTO = nestedMap.get(key);
			if (modelItemDTO == null) {
				// A missing table starts as an empty set, already touched, and is written at once.
				modelItemDTO = new ModelItemDTO(new HashSet(), 1);
				modelItemDTO.setTouched();
				Map<String, ModelItemDTO> changes = new HashMap<>();
				changes.put(key, modelItemDTO);
				Map<String, List<PersistenceWriteDTO>> result =
					engine.update(nestedMap, changes, true).getPersistenceWriteDTOs();

				getChangedMap().putAll(result);

			}
			// A table created just above is touched and has a value, so it is not written twice.
			// An existing table is written if its value is null or it is untouched. A touched
			// entry with a null value is resent unchanged.
			if (modelItemDTO.getValue() == null || !modelItemDTO.isTouched()) {
				if (!modelItemDTO.isTouched()) {

					modelItemDTO = modelItemDTO.clone(modelItemDTO.getValue());
					modelItemDTO.setTouched();
				}
				Map<String, ModelItemDTO> changes = new HashMap<>();
				changes.put(key, modelItemDTO);

				Map<String, List<PersistenceWriteDTO>> result =
					engine.update(nestedMap, changes, true).getPersistenceWriteDTOs();

				getChangedMap().putAll(result);

			}

			return modelItemDTO;
		}

		/**
		 * Return ModelItemDTO without touching it (only for EXPERT OR DEBUG purposes)
		 */
		public ModelItemDTO getWithoutTouch(String key) {
			// Never calls engine.update and never adds to the changed map; a missing key gives an
			// unstored placeholder.
			ModelItemDTO modelItemDTO = nestedMap.get(key);
			if (modelItemDTO == null) {
				modelItemDTO = new ModelItemDTO(null, 3);
			}
			return modelItemDTO;
		}
	}
}
