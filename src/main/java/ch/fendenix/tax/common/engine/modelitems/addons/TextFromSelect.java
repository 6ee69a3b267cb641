/*
 * Shows the text of the option currently chosen in a select field as this item's own value. Once
 * references are initialized, the item finds the referenced item and registers itself as a
 * listener on it. From then on, each change of the select value reaches dataChanged. That method
 * looks up the option for the new value and stores the option's text under this item's own key.
 */
package ch.fendenix.tax.common.engine.modelitems.addons;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.Map;

/**
 * Werte aus Select Feld als Text ausgeben.
 *
 */
public class TextFromSelect extends LogicModelItem
{

	private LogicModelItem lmi;

	private final Reference reference;

	/**
	 * Select Feld uebergeben durch Reference
	 * @param name
	 * @param reference (muss SelectItem sein!)
	 */
	public TextFromSelect(String name, Reference reference)
	{
		super(name, null, null, true, "false", false, false);
		this.reference = reference;

	}

	@Override
	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException
	{
		super.additionalInitializeReferences(logicModel);

		// The reference must be initialized before its name is used to look up the item that
		// dataChanged later casts to SelectItem.
		this.reference.initializeReference(logicModel, this, true);
		this.lmi = logicModel.get(this.reference.getName());

		// Registering as a listener is what makes dataChanged run on every change of the select
		// value.
		this.reference.registerListenerOnReference(logicModel, this, true);
	}

	/**
	 * Writes from outside are ignored, so the value only changes through dataChanged.
	 */
	@Override
	public void setValue(final ProtectedMap dataModel,
		final String dataModelKey,
		final ModelItemDTO modelItemDTO,
		String changedEventsOnlyOutsideOfThisTable)
	{
		// NOP
	}

	@Override
	public void dataChanged(final ProtectedMap dataModel,
		final String dataModelKey, ModelItemDTO oldValue,
		final ModelItemDTO newValue, String changedEventsOnlyOutsideOfThisTable)
	{
		// A null value or a cleared select leaves the previously stored text in place.
		if (newValue != null
			&& newValue.getValue() != null)
		{
			Object currentValue = newValue.getValue().toString();
			// The cast throws ClassCastException if the referenced item is not a SelectItem.
			OptionItemsDTO options = ((SelectItem) lmi).getOptionItems(dataModel,
				dataModelKey);
			// Text finden.
			OptionItemDTO option = options.get(currentValue);

			// If no option matches, or the option has no text, nothing is stored and the old text
			// stays.
			if (option != null
				&& option.getText() != null)
			{
				String key = EngineUtil.mergeModelKey(getName(), dataModelKey);
				super.setValue(dataModel, key, new ModelItemDTO(option.getText()),
					changedEventsOnlyOutsideOfThisTable);
			}
		}

	}

	@Override
	protected boolean hasAnInitialGreenState()
	{
		return true;
	}

	@Override
	protected boolean isImportantState()
	{
		return false;
	}

}
