/*
 * Checks a text value with PostkontoNummer and, when isValid fails, returns a clone of the DTO
 * carrying the same value together with ERROR_KEY; otherwise the DTO is returned unchanged.
 * Nothing else in the model is consulted, so initializeReferences registers no listeners.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.datatypes.PostkontoNummer;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class PostkontoNummerValidator implements Validator {

	private static final String ERROR_KEY = "error.validator.postkontonummer";


	@Override
	public void initializeReferences(@NonNull Map<String,LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		ModelItemDTO result = modelItemDTO;

		// if a value is set and is no valid postal account number, clone the modelItemDTO and add an error
		if (result != null && result.getValue() != null) {
			// Any non-null value that is not a String makes this cast throw ClassCastException.
			String pcKonto = (String) result.getValue();
			PostkontoNummer nummer = new PostkontoNummer(pcKonto);

			if (!nummer.isValid()) {
				result = result.clone(pcKonto, 4, ERROR_KEY, null, 4);
			}
		}

		return result;
	}
}
