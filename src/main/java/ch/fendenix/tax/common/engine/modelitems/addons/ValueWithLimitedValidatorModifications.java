/*
 * A value whose validators run only for changes that come from one of the named event sources. The
 * constructor adds each Validator found in the supplied array and stores a copy of the source
 * references. Reference initialization resolves each source. setValue stores writes through
 * setValueWithOptionalValidation. dataChanged checks whether the changed key, with table indices
 * removed, equals a source's name and passes that flag to
 * dataChangedWithConditionalActiveValidation.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.modelitems.Value;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Value whose validation is only active on changes coming from one of the modification validation event sources.
 */
public class ValueWithLimitedValidatorModifications extends Value {

	/**
	 * The constructor requires a non-null array and stores a copy of it.
	 */
	private Reference[] modificationValidationEventSources = null;

	public ValueWithLimitedValidatorModifications(String name, String persistenceKeyTemplate, String importPrevious, Object[] validators, Reference[] modificationValidationEventSources, boolean hasInitialGreenState) {
		super(name, persistenceKeyTemplate, null, false, importPrevious, hasInitialGreenState, false, false);
		// Entries that are not Validator instances are skipped without any error.
		for (Object o : validators) {
			if (o instanceof Validator) {
				addValidator((Validator) o);
			}
		}
		this.modificationValidationEventSources = modificationValidationEventSources.clone();
	}

	@Override
	protected void additionalInitializeReferences(Map<String,LogicModelItem> logicModel) throws InvalidModelException {
		if (modificationValidationEventSources != null) {
			for (Reference modificationValidationEventSource : modificationValidationEventSources) {
				// Sources are only resolved here; this item does not subscribe to them.
				modificationValidationEventSource.initializeReference(logicModel, this, false);
			}
		}
		super.additionalInitializeReferences(logicModel);
	}

	@Override
	public void setValue(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// Writes go through setValueWithOptionalValidation instead of the superclass's setValue.
		super.setValueWithOptionalValidation(dataModel, dataModelKey, modelItemDTO, changedEventsOnlyOutsideOfThisTable, true, false);
	}

	@Override
	public void dataChanged(@NonNull ProtectedMap dataModel, @NonNull String dataModelKey, @Nullable ModelItemDTO oldValue, @Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		boolean modificationEventSource = false;
		if (modificationValidationEventSources != null) {
			// The loop stops at the first match, that is, at the first source whose name equals
			// the key with its table indices removed.
			for (int i = 0; i < modificationValidationEventSources.length && ! modificationEventSource; i++) {
				String itemName = modificationValidationEventSources[i].getName();
				if (EngineUtil.removeTableIndices(dataModelKey).equals(itemName)) {
					modificationEventSource = true;
				}
			}
		}
		// Old and new values are not passed on; only the key and the source flag decide how the
		// change is handled.
		super.dataChangedWithConditionalActiveValidation(dataModel, dataModelKey, changedEventsOnlyOutsideOfThisTable, modificationEventSource);
	}
}
