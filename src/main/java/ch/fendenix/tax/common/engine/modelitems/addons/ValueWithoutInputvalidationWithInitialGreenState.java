package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.modelitems.Value;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Constructors and setValue work as in ValueWithoutInputvalidation, but there is no event-source
 * whitelist. The traffic light always starts green, and dataChanged is inherited from Value
 * unchanged.
 */
public class ValueWithoutInputvalidationWithInitialGreenState extends Value {

	public ValueWithoutInputvalidationWithInitialGreenState(
		String name,
		String persistenceKeyTemplate,
		String importPrevious,
		Object[] validators) {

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
			// Null entries and non-Validator objects are skipped; a null array throws
			// NullPointerException.
			if (o instanceof Validator) {
				this.addValidator((Validator) o);
			}
		}
	}

	public ValueWithoutInputvalidationWithInitialGreenState(
		String name,
		String persistenceKeyTemplate,
		boolean importPrevious,
		Object[] validators) {

		this(
			name,
			persistenceKeyTemplate,
			Boolean.toString(importPrevious),
			validators);
	}

	@Override
	public void setValue(
		LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		// Both flags are false, so storing a value does not fully trigger validation.
		setValueWithOptionalValidation(
			dataModel,
			dataModelKey,
			modelItemDTO,
			changedEventsOnlyOutsideOfThisTable,
			false,
			false);
	}

	/**
	 * Overrides the default Value.hasAnInitialGreenState method so that this item always starts with a
	 * green traffic light.
	 *
	 * @return always true
	 */
	@Override
	protected boolean hasAnInitialGreenState() {
		return true;
	}
}
