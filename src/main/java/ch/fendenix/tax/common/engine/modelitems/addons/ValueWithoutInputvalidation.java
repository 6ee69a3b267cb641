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
 * This class is intended to replace that XML parser translations from &lt;value noInputvalidation=true&gt;.
 *
 * Special behaviour of this item:
 *
 * conditionalValidation: determines, whether the ValueWithoutInputvalidation is used as trigger for a conditional
 * validation or not.
 *
 * hasInitialGreenState: determines, whether ValueWithoutInputvalidation has a green traffic light initially.
 */
public class ValueWithoutInputvalidation extends Value {

	/**
	 * Null means no item is whitelisted, so dataChanged always passes false for active validation.
	 */
	private Reference[] modificationValidationEventSources = null;
	/**
	 * Stays false unless the six-argument constructor sets it, so hasAnInitialGreenState returns
	 * false by default.
	 */
	private boolean hasInitialGreenState = false;

	/**
	 * Constructs a ValueWithoutInputvalidation item with the given parameter properties, but without any Verknüpfung,
	 * without modified code and without body.
	 * Can be used if other known items are appropriate but one is wanted without inputvalidation.
	 *
	 * @param name The unique name of the model item.
	 * @param persistenceKeyTemplate The template address key for saving in persistence data.
	 * @param importPrevious Whether the last valid value before a revision gap should be used.
	 * @param validators An array with validators. Objects that are not validators are ignored.
	 */
	public ValueWithoutInputvalidation(
		String name,
		String persistenceKeyTemplate,
		String importPrevious,
		Object[] validators) {

		// The item is created inactive, with the missing and visibility checks switched off and no
		// ReplFormat; only validators from the array are added afterwards.
		super(
			name,
			persistenceKeyTemplate,
			null,  // Constructor of Value expects ReplFormat
			false,  // storeItem: Value does not have a store item.
			importPrevious,
			false,  // active
			false,  // Constructor of Value expects CheckMissing
			false); // Constructor of Value expects CheckVisibility

		// iterate over the validators and cast them to the Validator interface
		for (Object o : validators) {
			// Null entries and non-Validator objects fail instanceof and are skipped silently. A
			// null array throws NullPointerException in the for-each.
			if (o instanceof Validator) {
				this.addValidator((Validator) o);
			}
		}
	}

	/**
	 * Constructs a ValueWithoutInputvalidation item with the given parameter properties, but without any
	 * Verknüpfung, without modified code and without body. Can be used
	 * if other known items are appropriate but one is wanted without inputvalidation.
	 *
	 * @param name The unique name of the model item.
	 * @param persistenceKeyTemplate The template address key for saving in persistence data.
	 * @param importPrevious Whether the last valid value before a revision gap should be used.
	 * @param validators An array with validators. Objects that are not validators are ignored.
	 */
	public ValueWithoutInputvalidation(
		String name,
		String persistenceKeyTemplate,
		boolean importPrevious,
		Object[] validators) {

		// Converts the flag to "true" or "false" so that one String constructor holds all the
		// setup.
		this(
			name,
			persistenceKeyTemplate,
			Boolean.toString(importPrevious),
			validators);
	}

	/**
	 * Constructs a ValueWithoutInputvalidation item with the given parameter properties, but without any Verknüpfung,
	 * without modified code and without body. Can be used if other known
	 * items are appropriate but one is wanted without inputvalidation.
	 *
	 * This special constructor does initialize the modificationValidationEventSources array, which decides for which
	 * source items a data change triggers active validation.
	 *
	 * @param name The unique name of the model item.
	 * @param persistenceKeyTemplate The template address key for saving in persistence data.
	 * @param importPrevious Whether the last valid value before a revision gap should be used.
	 * @param validators An array with validators. Objects that are not validators are ignored.
	 * @param modificationValidationEventSources an array holding references to items, interpreted as whitelist for
	 * 		the items, that are allowed to trigger modificationValidation events.
	 */
	public ValueWithoutInputvalidation(
		String name,
		String persistenceKeyTemplate,
		String importPrevious,
		Object[] validators,
		Reference[] modificationValidationEventSources) {

		// Runs the full base setup first; the whitelist is assigned only after it.
		this(name, persistenceKeyTemplate, importPrevious, validators);
		// The whitelist is a copy, so later changes to the caller's array do not alter it. The
		// copy is shallow, so the Reference objects are shared. A null array throws
		// NullPointerException here instead of meaning "no sources".
		this.modificationValidationEventSources = modificationValidationEventSources.clone();
	}

	/**
	 * Constructs a ValueWithoutInputvalidation item with the given parameter properties, but without any Verknüpfung,
	 * without modified code and without body. Can be used if other known
	 * items are appropriate but one is wanted without inputvalidation.
	 *
	 * This special constructor does initialize the modificationValidationEventSources array, which decides for which
	 * source items a data change triggers active validation.
	 *
	 * This special constructor does also initialize the hasInitialGreenState flag.
	 *
	 * @param name The unique name of the model item.
	 * @param persistenceKeyTemplate The template address key for saving in persistence data.
	 * @param importPrevious Whether the last valid value before a revision gap should be used.
	 * @param validators An array with validators. Objects that are not validators are ignored.
	 * @param modificationValidationEventSources an array holding references to items, interpreted as whitelist for
	 * 		the items, that are allowed to trigger modificationValidation events.
	 * @param hasInitialGreenState whether the item starts with a green traffic light
	 */
	public ValueWithoutInputvalidation(
		String name,
		String persistenceKeyTemplate,
		String importPrevious,
		Object[] validators,
		Reference[] modificationValidationEventSources, boolean hasInitialGreenState) {

		this(name, persistenceKeyTemplate, importPrevious, validators);
		// Same copy rule as the five-argument constructor.
		this.modificationValidationEventSources = modificationValidationEventSources.clone();
		this.hasInitialGreenState = hasInitialGreenState;
	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel)
		throws InvalidModelException {

		// Only whitelisted references are resolved here, before the inherited references. With no
		// whitelist nothing extra is resolved.
		if (modificationValidationEventSources != null) {
			for (Reference modificationValidationEventSource : modificationValidationEventSources) {
				modificationValidationEventSource.initializeReference(logicModel, this, false);
			}
		}
		super.additionalInitializeReferences(logicModel);
	}

	/**
	 * Both flags are passed as false, so storing a value does not fully trigger this item's
	 * validation.
	 */
	@Override
	/**
	 * Sets the given value in this item but prevents fully triggering this item's validation.
	 */
	public void setValue(
		LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		setValueWithOptionalValidation(
			dataModel,
			dataModelKey,
			modelItemDTO,
			changedEventsOnlyOutsideOfThisTable,
			false,
			false);
	}

	/**
	 * overrides Value.hasAnInitialGreenState for checking, whether ValueWithoutInputvalidation will instantiate
	 * with a green traffic light.
	 */
	@Override
	protected boolean hasAnInitialGreenState() {
		return hasInitialGreenState;
	}

	/**
	 * Only triggers active input validation if the data change originates from one of the configured
	 * modification validation event sources.
	 */
	@Override
	public void dataChanged(
		LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		boolean modificationEventSource = false;

		if (modificationValidationEventSources != null) {
			// Table indices are removed from the key before comparing. The whitelist therefore has
			// to name items without indices.
			String currentModificationEventSource = EngineUtil.removeTableIndices(dataModelKey);

			// The loop stops at the first match, so duplicate whitelist entries do no harm.
			for (int i = 0;
				 i < modificationValidationEventSources.length && !modificationEventSource; i++) {
				String itemName = modificationValidationEventSources[i].getName();
				if (currentModificationEventSource.equals(itemName)) {
					modificationEventSource = true;
				}
			}
		}
		// Active validation runs only when the change came from a whitelisted item. Without a
		// whitelist it never runs.
		super.dataChangedWithConditionalActiveValidation(
			dataModel,
			dataModelKey,
			changedEventsOnlyOutsideOfThisTable,
			modificationEventSource);
	}
}
