/*
 * Validator that returns the value a table item stores for the row picked in a select item,
 * instead of the item's own value. For each source reference in order it climbs to the enclosing
 * table item, builds the row key from the select's current value and returns the first stored DTO
 * it finds. If the select has no value or no source has an entry for that row, the incoming DTO is
 * returned.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Take value of the correct table item (by combo select box)
 */
public class CopyTableItemFromComboSelect implements Validator {
    private final Reference[] tableItemSources;
    private final Reference selectChoosenItem;

    public CopyTableItemFromComboSelect(Reference[] tableItemSources, Reference selectChoosenItem) {
        this.tableItemSources = tableItemSources.clone();
        this.selectChoosenItem = selectChoosenItem;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel,
        @NonNull LogicModelItem logicModelItem)
        throws InvalidModelException {
        for (Reference tableItemSource : tableItemSources) {
            // table-ref kann nur ueber Referenz definiert werden
            tableItemSource.registerListenerOnReference(logicModel, logicModelItem, true);
        }
        // Sources register with true and the select with false; the flag is handed to Reference
        // unchanged.
        selectChoosenItem.registerListenerOnReference(logicModel, logicModelItem, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NonNull
    public ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
        @NonNull ModelItemDTO modelItemDTO) {
        // The select is read under the same data model key as the validated item.
        ModelItemDTO selectedItem = dataModel.get(EngineUtil.mergeModelKey(selectChoosenItem.getName(), dataModelKey));
        if (selectedItem != null && selectedItem.getValue() != null) {
            for (Reference tableItemSource : tableItemSources) {
                LogicModelItem lmi = tableItemSource.getReference();
                if (lmi == null) {
                    // A source whose reference did not resolve aborts validation with this
                    // exception.
                    throw new IllegalArgumentException(tableItemSource.getName() + " must be within a table item");
                } else {
                    // walk up to the enclosing table item
                    while (!(lmi instanceof LogicModelItem.TableItem)) {
                        // Climbs parent by parent until a TableItem is reached.
                        lmi = lmi.getParent();
                    }
                }
                // Row key is the merged table key, a dot and the selected value; a selected value
                // 2 gives a key ending in ".2".
                String selectedTableItemKey = EngineUtil.mergeModelKey(lmi.getName(), dataModelKey) + "." + selectedItem
                    .getValue();

                ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(tableItemSource.getName(), selectedTableItemKey));
                if (miDTO != null) {
                    // The first source with a stored entry wins; later sources are tried only
                    // while earlier ones have none.
                    return miDTO;
                }
            }
            return modelItemDTO;
        } else {
            return modelItemDTO;
        }
    }
}
