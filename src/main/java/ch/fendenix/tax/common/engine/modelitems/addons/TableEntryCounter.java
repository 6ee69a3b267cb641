/*
 * Keeps a count of a table's rows in the data model. During reference initialization it checks
 * that the referenced item is a table, optionally resolves and subscribes to a trigger item, and
 * registers as the table's event listener. Row additions, row removals and trigger changes all go
 * to updateCounter, which reads the table's index set and stores its size as this item's value.
 * Removing a single value from the table changes nothing.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Counter for the entries of a given table. The counter is updated whenever an entry is added to or removed from the
 * table and, if a trigger item is specified, whenever the trigger item changes.
 */
public class TableEntryCounter extends LogicModelItem implements LogicModelItem.TableItem.TableEventListener {

	/**
	 * Must resolve to a TableItem, or initialization fails with InvalidModelException.
	 */
	private final Reference table;
	/**
	 * Null when built with the two-argument constructor, and then only table events update the
	 * count.
	 */
	private final Reference trigger;

	public TableEntryCounter(String name, Reference table) {
		this(name, table, null);
	}

	public TableEntryCounter(String name, Reference table, Reference trigger) {
		super(name, null, null, true, "false", true, false, new SimpleValuePersistenceHint());
		this.table = table;
		this.trigger = trigger;
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		super.additionalInitializeReferences(logicModel);

		// Must run before getReference, which is read right after it.
		table.initializeReference(logicModel, this, false);
		LogicModelItem tableLMI = table.getReference();
		if (!(tableLMI instanceof TableItem)) {
			throw new InvalidModelException(table.getName() + " must be a table item.");
		}
		if (trigger != null) {
			// The trigger is both resolved and listened to, so its changes reach dataChanged.
			trigger.initializeReference(logicModel, this, false);
			trigger.registerListenerOnReference(logicModel, this, false);
		}
		((TableItem) tableLMI).addTableEventListener(this);
	}

	@Override
	public void onTableEntryAdd(LogicModelItem source, @NonNull ProtectedMap dataModel, String tableDMK, String index) {
		updateCounter(dataModel, tableDMK);
	}

	@Override
	public void onTableEntryRemove(LogicModelItem source, @NonNull ProtectedMap dataModel, String tableDMK, String index) {
		updateCounter(dataModel, tableDMK);
	}

	@Override
	public void onTableValueRemove(LogicModelItem source, @NonNull ProtectedMap dataModel, ModelItemDTO removedDTO, String tableDMK) {
		// nothing to do here
	}

	private void updateCounter(@NonNull ProtectedMap dataModel, String dmk) {
		// The incoming key (a table key from table events, or the trigger's key from dataChanged)
		// is merged with the table name, and the counter key is built from that table key.
		String tableDMK = EngineUtil.mergeModelKey(table.getName(), dmk);
		String counterDMK = EngineUtil.mergeModelKey(getName(), tableDMK);
		Set<?> indexes = null;
		ModelItemDTO tableDTO = dataModel.get(tableDMK);
		// A missing table entry or a null index set gives 0; an index set such as {1, 2, 5} gives
		// 3.
		if (tableDTO != null) {
			indexes = (Set) tableDTO.getValue();
		}
		long value = 0;
		if (indexes != null) {
			value = indexes.size();
		}
		ModelItemDTO counterDTO = new ModelItemDTO(value, 1);
		counterDTO.setTouched();
		// Stored through this item's own setValue at the derived counter key, with no table prefix
		// filter.
		setValue(dataModel, counterDMK, counterDTO, null);
	}

	@Override
	public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// Old and new values are not used; the trigger's key only decides which table entry is
		// counted.
		updateCounter(dataModel, dataModelKey);
	}
}
