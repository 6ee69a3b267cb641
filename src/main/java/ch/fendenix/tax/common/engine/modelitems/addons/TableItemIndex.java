package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.modelitems.Value;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Holds the table index for a table item. This item cannot be changed. It will always have the table index which it is
 * belonging to.
 */
public class TableItemIndex extends Value {
	public TableItemIndex(String name, String persistenceKeyTemplate) {
		super(name, persistenceKeyTemplate, null, false, "false", false, false, false);
	}

	@Override
	protected ModelItemDTO getDefaultValue(LogicModelItem.ProtectedMap dataModel, String dataModelKey) {
		String dmk = dataModelKey;
		// Drops key parts until the last one is a table index. Example: "t.3.idx" becomes "t.3",
		// so the value is "3".
		while (!EngineUtil.endsWithTableIndex(dmk)) {
			dmk = EngineUtil.removeLastKeyPart(dmk);
		}
		return new ModelItemDTO(EngineUtil.getLastKeyPart(dmk), 1);
	}

	@Override
	public void setValue(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// nothing to do here
	}

	@Override
	protected boolean hasAnInitialGreenState() {
		return true;
	}
}
