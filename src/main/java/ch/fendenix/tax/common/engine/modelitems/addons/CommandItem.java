/*
 * Keeps an item that never holds a value: a validator added during reference initialization
 * replaces any non-empty value with an empty string, and the default value is empty too. The item
 * also reports an initial green state and a non-important state.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Item which always has an initial green state. Its value is reset to an empty string on validation.
 */
public class CommandItem extends LogicModelItem {
	public CommandItem(@NonNull String name) {
		super(name, null,
			null, true, "false", false, false, new SimpleValuePersistenceHint());
	}

	@Override
	protected void additionalInitializeReferences(@NonNull Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		// Each instance gets its own validator when references are initialized; the item has no
		// references of its own to resolve.
		addValidator(new CommandItemValidator());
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
	protected ModelItemDTO getDefaultValue(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey) {
		// The empty default matches what the validator leaves behind, so a fresh item and a
		// validated one carry the same value.
		return new ModelItemDTO("");
	}

	private static class CommandItemValidator implements Validator {
		@Override
		public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
			// nothing to do here
		}

		@Override
		public @NonNull ModelItemDTO validate(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
			ModelItemDTO result = modelItemDTO;
			// Null and empty values pass through as the same DTO instance; anything else, such as
			// a value whose toString() gives "x", is replaced by a clone with an empty value.
			if (result.getValue() != null && !result.getValue().toString().isEmpty()) {
				// the command item never keeps a value:
				result = result.clone(4, "", null, 4);
			}
			return result;
		}
	}
}
