package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validators are registered on {@link LogicModelItem}s to prevent those items from receiving invalid
 * data. Validators can only be used on input items.
 */
public interface Validator {

	/**
	 * Initializes the validator for the given LogicModelItem. This is done after the references
	 * have been resolved for all the logic model items in the model.
	 * @param logicModel The logic model containing all the logic model items.
	 * @param logicModelItem The current logic model item being initialized.
	 * @throws InvalidModelException
	 */
	void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem)
			throws InvalidModelException;

	/**
	 * Validates the given model key and value on the logic model item. The validator returns either
	 * the possibly modified value or null if the value is invalid and shouldn't be stored.
	 * @param key The key of the data model item that is to be validated.
	 * @param dataModel
	 * @return The possibly modified version of the given value or <code>null</code> if the value is invalid and should be ignored.
	 */
	@Nullable
	ModelItemDTO validate(ProtectedMap dataModel, @NonNull String key, @NonNull ModelItemDTO value);
}
