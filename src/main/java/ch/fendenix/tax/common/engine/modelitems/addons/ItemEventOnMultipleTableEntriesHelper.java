/*
 * Passes a change of one item on to the same items in every row of a table. During reference
 * initialization it subscribes to each referenced item. When one changes, dataChanged reads the
 * table's set of row indices from the data model, rewrites the row index in the changed key for
 * each index, and calls dataChanged on every referenced item with that key and the original old
 * and new values. It stores no values of its own.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * On a change of one of theItems, this item forwards the change event to theItems in every row of the table.
 */
public class ItemEventOnMultipleTableEntriesHelper extends LogicModelItem {

	/**
	 * Its name is merged with the changed key to find the table entry whose value is the set of
	 * row indices to visit.
	 */
	private final Reference tableWithTheItems;

	/**
	 * Items which get the change event for each corresponding row.
	 */
	private final Collection<Reference> theItems;

	public ItemEventOnMultipleTableEntriesHelper(String name, Reference tableWithTheItems, Reference[] theItems) {
		super(name, null, null, true, "false", true, false, new SimpleValuePersistenceHint());
		this.tableWithTheItems = tableWithTheItems;
		// Fixed-size list view backed by the caller's array.
		this.theItems = Arrays.asList(theItems);
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		super.additionalInitializeReferences(logicModel);
		for (Reference reference : theItems) {
			reference.registerListenerOnReference(logicModel, this, false);
		}
	}

	@Override
	public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// Keys that start with the given prefix are ignored here.
		if (changedEventsOnlyOutsideOfThisTable != null && dataModelKey.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			return;
		}
		String tableDMK = EngineUtil.mergeModelKey(tableWithTheItems.getName(), dataModelKey);
		// After the merge, the last key part is dropped to reach the table's own key.
		tableDMK = EngineUtil.removeLastKeyPart(tableDMK);
		// Requires the table entry to be present and to hold a Set of indices.
		Set<?> tableIndices = (Set) dataModel.get(tableDMK).getValue();
		for (Object tableIndice : tableIndices) {
			String index = tableIndice.toString();
			String otherItemDMK = replaceTableEntryIndex(dataModelKey, tableDMK, index);
			for (Reference r : theItems) {
				// Every listed item gets the event for every row, including the row the change
				// came from.
				r.getReference().dataChanged(dataModel, otherItemDMK, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
			}
		}
	}

	private String replaceTableEntryIndex(String dataModelKey, String tableDMK, String index) {
		// Example: key "t.2.x", table key "t", index "5": substring gives "2.x", the part from the
		// first dot is ".x", and the result is "t.5.x". The key must continue past the row index,
		// or indexOf returns -1 and substring throws.
		String subDMK = dataModelKey.substring(tableDMK.length() + 1);
		subDMK = subDMK.substring(subDMK.indexOf('.'));
		return tableDMK + "." + index + subDMK;
	}
}
