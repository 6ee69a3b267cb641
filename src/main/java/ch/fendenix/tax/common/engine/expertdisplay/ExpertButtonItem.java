/*
 * Models a form button read from XML. XMLFactory stores the command and value item names as plain
 * strings. additionalInitialization then resolves those names against the logic model items, and
 * getItemDTO builds a ButtonDTO for each request. getItemDTO depends on additionalInitialization
 * having run first, because commandItem is null until then. For each request, the button's state
 * and messages come from the command item's data model entry, which is looked up under the
 * request's form access key.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ExpertFormDisplayModelItem for a button on the form. Pressing it sets the command item (and
 * optionally the value item) to the button's value; it is never printed.
 */
public class ExpertButtonItem extends ExpertFormDisplayModelItem {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final ColorDTO bgColor;

	private final String commandItemName;

	/**
	 * Resolved from commandItemName in additionalInitialization and never null after it succeeds,
	 * since an unresolved name throws there.
	 */
	private LogicModelItem commandItem;

	private final String valueItemName;

	/**
	 * Stays null when the element had no buttonValue attribute; getItemDTO then passes a null
	 * value key.
	 */
	private LogicModelItem valueItem;

	private final String key;

	private final String icon;

	private final String uri;

	private final String target;

	private final Render reRender;

	public ExpertButtonItem(final int x, final int y, final int width, final int height, final ColorDTO bgColor, final String commandItemName,
		final String valueItemName, final String key, final String icon, final String uri, final String target, final Render reRender,
		final boolean inputItem, final Set<String> languages) {

		// Buttons are not printed: the DTO fixes its print mode at 0, and so does the item.
		super(languages, ExpertDisplayInfoDTO.OUTPUT_NO_PAGE, inputItem);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.bgColor = bgColor;
		this.commandItemName = commandItemName;
		this.valueItemName = valueItemName;
		this.key = key;
		this.icon = icon;
		this.uri = uri;
		this.target = target;
		this.reRender = reRender;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		// A button has no nested display items, so null is returned for its children.
		return null;
	}

	@Override
	protected void additionalInitialization(final Map<String, LogicModelItem> logicModelItems,
		final Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {

		super.additionalInitialization(logicModelItems, navigationItems);

		// An unknown command item name fails when the model is loaded, instead of surfacing later
		// as a null item in getItemDTO.
		this.commandItem = logicModelItems.get(this.commandItemName);
		if (this.commandItem == null) {
			throw new InvalidModelException("invalid item reference (" + this.commandItemName + ") in " + this.getClass().getName());
		}
		// The value item is optional, but if given it must resolve.
		if (this.valueItemName != null) {
			this.valueItem = logicModelItems.get(this.valueItemName);
			if (this.valueItem == null) {
				throw new InvalidModelException("invalid item reference (" + this.valueItemName + ") in " + this.getClass().getName());
			}
		}
	}

	/**
	 * The button takes the state and the messages of its command item; state 12 hides it.
	 */
	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// The same key is used twice: to look up the command item's data model entry, and as the
		// command key sent in the DTO.
		final String cmdDmk = ExpertDisplayUtil.getModelItemKey(this.commandItem, requestContext.getFormAccessKey());
		final String valueDmk = this.valueItem == null ? null : ExpertDisplayUtil.getModelItemKey(this.valueItem, requestContext.getFormAccessKey());
		// Null when the data model holds no entry under that key.
		final ModelItemDTO cmdMiDTO = requestContext.getDataModel().get(cmdDmk);

		// A missing entry counts as STATE_OK, so the button is still shown, but with a null model
		// item and null messages.
		final int state = cmdMiDTO == null ? ModelItemDTO.STATE_OK : cmdMiDTO.getState();
		// Returning null leaves the button out of this request's form entirely.
		if (state == ModelItemDTO.STATE_DISABLED) {
			return null;
		}

		// The DTO carries data model keys rather than the items, so the receiver refers to the
		// command and value entries by key.
		return new ExpertDisplayInfoDTO.ButtonDTO(this.x, this.y, this.width, this.height, this.bgColor, cmdDmk, valueDmk, this.key, this.icon,
			this.uri, state, cmdMiDTO, this.getUniqueItemIdentifier(), cmdMiDTO == null ? null : cmdMiDTO.getMessages(), this.target,
			this.reRender);
	}

	/**
	 * XMLFactory for the creation of {@link ExpertButtonItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			// The command item is named by "value", with "buttonCommand" as fallback, as in a
			// button column.
			String value = element.getAttributeValue("value");
			// When both attributes are present, value wins over buttonCommand.
			if (value == null) {
				value = element.getAttributeValue("buttonCommand");
			}
			// The command item is the only reference an element must give; buttonValue may be
			// absent.
			if (value == null) {
				throw new ElementParserException("a button must have a value");
			}

			// reRender is never null. An empty Render is used when the attribute is absent.
			Render reRender = new Render();
			// Tests that the attribute is present, not its value, so any present reRender
			// attribute is handed to RenderBuilder.
			if (element.getAttribute("reRender") != null) {
				reRender = RenderBuilder.create(element.getAttributeValue("reRender")).build();
			}

			// Geometry goes through toPixel, buttonValue names the optional value item, and
			// inputItem defaults to true when absent.
			final ExpertButtonItem ebi = new ExpertButtonItem(
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				value,
				element.getAttributeValue("buttonValue"),
				element.getAttributeValue("key"),
				element.getAttributeValue("icon"),
				element.getAttributeValue("URI"),
				element.getAttributeValue("target"),
				reRender,
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));

			// The pair carries the base type ExpertFormDisplayModelItem rather than this class.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class, ebi);
		}
	}
}
