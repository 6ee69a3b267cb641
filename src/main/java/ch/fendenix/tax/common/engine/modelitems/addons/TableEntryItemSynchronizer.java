/*
 * Keeps selected items identical across all rows of a root table that encloses this item's parent
 * table. During reference initialization it registers as table event listener on the parent table
 * and each enclosing table up to the root, and subscribes to each item to synchronize. A change to
 * one of those items is written to the same item in every root row. A new root row gets copies of
 * the existing values of the synchronized items. Removing a parent-table entry queues deletion of
 * the same entry in the other root rows, while removals from other tables drop queued deletions of
 * this table's entries.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This LogicModelItem listens to events on its parent table and all enclosing tables up to the root table, and to
 * changes of a subset of the sibling items in the table. It keeps this subset of items synchronized over all entries
 * of the root table.<br>
 * <p>
 *     The parent of this item must be a table, and the root table must be one of its enclosing items.
 * </p>
 */
public class TableEntryItemSynchronizer extends LogicModelItem implements LogicModelItem.TableItem.TableEventListener {

	/**
	 * Compared by name with event sources and enclosing items; it must be on this item's parent
	 * chain.
	 */
	private final Reference rootTable;
	/**
	 * Copy of the constructor argument, so replacing elements in the caller's array later has no
	 * effect here.
	 */
	private final Reference[] itemsToSynchronize;
	/**
	 * Filled during reference initialization; looks up a synchronized item by its key with table
	 * indices removed.
	 */
	private final Map<String, Reference> itemsToSynchronizeByName;

	/**
	 * Set during initialization and checked to be a TableItem; used to tell this table's own
	 * removal events from those of enclosing tables.
	 */
	private LogicModelItem thisTable;

	public TableEntryItemSynchronizer(String name, Reference tableWithTheItems, Reference[] theItems) {
		super(name, null, null, true, "false", true, false, new SimpleValuePersistenceHint());
		rootTable = tableWithTheItems;
		this.itemsToSynchronize = theItems.clone();
		// Stays empty until additionalInitializeReferences fills it.
		itemsToSynchronizeByName = new HashMap<>(this.itemsToSynchronize.length);
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		super.additionalInitializeReferences(logicModel);
		thisTable = getParent();
		if (!(thisTable instanceof TableItem)) {
			throw new InvalidModelException("Parent of " + TableEntryItemSynchronizer.class.getName() + " must be a table");
		}
		// The walk starts at the parent table, so this table is registered too.
		registerTableEventListener(thisTable);
		for (Reference theItem : itemsToSynchronize) {
			theItem.registerListenerOnReference(logicModel, this, false);
			itemsToSynchronizeByName.put(theItem.getName(), theItem);
		}
	}

	private void registerTableEventListener(LogicModelItem lmi) throws InvalidModelException {
		// Reaching a null parent means the root table is not an ancestor, which fails
		// initialization. Non-table items on the way are walked through without registering, and
		// the walk stops after the item named like the root table.
		if (lmi == null) {
			String s = "tableWithTheItems argument (" + rootTable.getName() + ") must be a superitem of " + getName() + " (class: " + getClass().getName() + ")";
			throw new InvalidModelException(s);
		}
		if (lmi instanceof TableItem) {
			((TableItem) lmi).addTableEventListener(this);
		}
		if (lmi.getName().equals(rootTable.getName())) {
			return;
		}
		registerTableEventListener(lmi.getParent());
	}

	@Override
	public void onTableEntryAdd(@NonNull LogicModelItem source, @NonNull ProtectedMap dataModel, @NonNull String tableDMK, @NonNull String index) {
		// Only new rows of the root table are handled; new rows of nested tables are ignored.
		if (!source.getName().equals(rootTable.getName())) {
			return;
		}
		List<LMIwithKeyAndValue> newItems = new ArrayList<>();
		// Targets are gathered first and written afterwards, because writing while iterating
		// entrySet() could change the map under the iterator.
		for (Map.Entry<String, ModelItemDTO> me : dataModel.entrySet()) {
			String dmk = me.getKey();
			// Every existing entry of a synchronized item is mapped into the new row; entries from
			// several rows map to the same new key, and the last one written stays.
			Reference r = itemsToSynchronizeByName.get(EngineUtil.removeTableIndices(dmk));
			if (r != null) {
				// Example: entry "root.1.a", table key "root", index "4" gives "root.4.a".
				String newDMK = replaceTableEntryIndex(dmk, tableDMK, index);
				newItems.add(new LMIwithKeyAndValue(r.getReference(), newDMK, me.getValue()));
			}
		}
		for (LMIwithKeyAndValue lmiwkav : newItems) {
			lmiwkav.lmi.setValue(dataModel, lmiwkav.key, lmiwkav.value, null);
		}
	}

	private static class LMIwithKeyAndValue {
		LogicModelItem lmi;
		String key;
		ModelItemDTO value;

		LMIwithKeyAndValue(LogicModelItem lmi, String key, ModelItemDTO value) {
			this.lmi = lmi;
			this.key = key;
			this.value = value;
		}
	}

	@Override
	public void onTableEntryRemove(@NonNull LogicModelItem source, @NonNull ProtectedMap dataModel, @NonNull String tableDMK, @NonNull String index) {
		// Removal events from other tables only remove queued deletions (null values) whose key,
		// with table indices removed, names this table.
		if (!source.getName().equals(thisTable.getName())) {
			Iterator<Map.Entry<String,ModelItemDTO>> itr = dataModel.getAsyncUpdates().entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<String,ModelItemDTO> me = itr.next();
				if (me.getValue() == null) { // null means deletion
					if (EngineUtil.removeTableIndices(me.getKey()).equals(thisTable.getName())) {
						itr.remove();
					}
				}
			}
			return;
		}
		// remove the same entry in all other rows of the root table:
		String mainTableDMK = EngineUtil.mergeModelKey(rootTable.getName(), tableDMK);
		// Dropping the last key part after the merge gives the root table's key, whose value must
		// be a Set of row indices.
		mainTableDMK = EngineUtil.removeLastKeyPart(mainTableDMK);
		Set<?> indices = (Set) dataModel.get(mainTableDMK).getValue();
		// Key of the removed entry, built from the table key and its index.
		String currentDMK = tableDMK + "." + index;
		for (Object newIndex : indices) {
			String newDMK = replaceTableEntryIndex(currentDMK, mainTableDMK, newIndex.toString());
			// The originating row is skipped, and only entries that exist get a deletion queued; a
			// null value in the async updates marks a deletion.
			if (!newDMK.equals(currentDMK) && dataModel.get(newDMK) != null) {
				dataModel.getAsyncUpdates().put(newDMK, null);
			}
		}
	}

	@Override
	public void onTableValueRemove(@NonNull LogicModelItem source, @NonNull ProtectedMap dataModel, @NonNull ModelItemDTO removedDTO, @NonNull String tableDMK) {
		// nothing to do here
	}

	@Override
	public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// A null DTO is not propagated to other rows.
		if (newValue == null) {
			return;
		}
		// Keys that start with the given prefix are not synchronized.
		if (changedEventsOnlyOutsideOfThisTable != null && dataModelKey.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			return;
		}
		String tableDMK = EngineUtil.mergeModelKey(rootTable.getName(), dataModelKey);
		tableDMK = EngineUtil.removeLastKeyPart(tableDMK);
		Set<?> tableIndices = (Set) dataModel.get(tableDMK).getValue();
		for (Object index : tableIndices) {
			String otherItemDMK = replaceTableEntryIndex(dataModelKey, tableDMK, index.toString());
			// Only keys of synchronized items are written; other keys are skipped for every row.
			Reference r = itemsToSynchronizeByName.get(EngineUtil.removeTableIndices(otherItemDMK));
			if (r != null) {
				// Called for every row, including the one that changed, each time with the same
				// DTO.
				r.getReference().setValue(dataModel, otherItemDMK, newValue, changedEventsOnlyOutsideOfThisTable);
			}
		}
	}

	private String replaceTableEntryIndex(String dataModelKey, String tableDMK, String index) {
		// The key must start with the table key and continue past the row index. Example:
		// "root.2.child.x", "root", "7" gives "root.7.child.x". The assertion runs only when
		// assertions are enabled.
		assert dataModelKey != null && tableDMK != null && dataModelKey.startsWith(tableDMK);
		String subDMK = dataModelKey.substring(tableDMK.length() + 1);
		subDMK = subDMK.substring(subDMK.indexOf('.'));
		return  tableDMK + "." + index + subDMK;
	}
}
