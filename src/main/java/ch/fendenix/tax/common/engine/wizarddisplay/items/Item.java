/*
 * Models one input field of a wizard form, bound to a logic model item through its value key.
 * XMLFactory builds it from element attributes and at most one converter child.
 * additionalInitializeWizardDisplayModel must run next: it checks the value, state and messageItem
 * references against the logic model map, fills in readonly and stores the model item. getFormInfo
 * then builds an ItemItemDTO for one data-model key. That DTO merges value, messages and state,
 * and takes width and colspan from the column definitions of the enclosing Section. getFormInfo
 * casts its way up from a Row to a Section, so the item must sit in a Row inside a Section.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WItemValueHolder;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColDefItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.util.ColorConstants;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Item extends WizardDisplayModelItem implements WItemValueHolder, SpannableItem {

	/**
	 * Parsed case-insensitively from the "layout" attribute and accepted only for input type 1.
	 */
	public enum Layout {
		HORIZONTAL,
		VERTICAL

	}

	/**
	 * rowspan holds the result of WizardDisplayUtil.rowSpanToPixel when the attribute was given,
	 * and 1 otherwise.
	 */
	private final int colspan, rowspan;
	private final int type;
	private final String valueKey;
	/**
	 * Set only by additionalInitializeWizardDisplayModel; it is null until then.
	 */
	private LogicModelItem valueModelItem;

	private final String stateKey;
	/**
	 * Null means no attribute was given, and initialization then copies the logic model item's
	 * readonly flag. This is why the field is not final.
	 */
	private Boolean readonly;
	private final String align;
	private final String style;
	private final String styleClass;
	private final Layout layout;
	private final String id;
	private final Boolean negative;
	private final AbstractConverter<?> rendererAndValidator;
	/**
	 * When true, the DTO value is null whatever the data model holds.
	 */
	private final boolean cleanOnLoad;
	private final String messageItemKey;
	private final String fgColor;
	private final Render reRender;
	private final String hiddenLabel;
	private final String placeholder;
	private final @Nullable String titleKey;
	private final boolean emitFocusEvents;

	public Item(
	int type,
	String valueKey,
	int colspan,
	int rowspan,
	String stateKey,
	Boolean readonly,
	String align,
	String style,
	String styleClass,
	Layout layout,
	String id,
	Boolean negative,
	AbstractConverter<?> rendererAndValidator,
	boolean cleanOnLoad,
	String messageItemKey,
	String fgColor,
	Render reRender,
	String hiddenLabel,
	String placeholder,
	@Nullable String titleKey,
	boolean emitFocusEvents) {

		this.type = type;
		this.valueKey = valueKey;
		this.colspan = colspan;
		this.rowspan = rowspan;
		this.stateKey = stateKey;
		this.readonly = readonly;
		this.align = align;
		this.style = style;
		this.styleClass = styleClass;
		this.layout = layout;
		this.id = id;
		this.negative = negative;
		this.rendererAndValidator = rendererAndValidator;
		this.cleanOnLoad = cleanOnLoad;
		this.messageItemKey = messageItemKey;
		this.fgColor = fgColor;
		this.reRender = reRender;
		this.hiddenLabel = hiddenLabel;
		this.placeholder = placeholder;
		this.titleKey = titleKey;
		this.emitFocusEvents = emitFocusEvents;
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		return null;
	}

	@Override
	public int getColspan() {
		return colspan;
	}

	public int getRowspan() {
		return rowspan;
	}

	/**
	 * @return the rendererAndValidator
	 */
	public AbstractConverter<?> getRendererAndValidator() {
		return rendererAndValidator;
	}

	@Override
	public String getValueKey() {
		return valueKey;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	@Override
	protected DisplayItemUniqueID createUniqueId() {
		// input items are numbered within their containing form
		return new DisplayItemUniqueID(findContainingForm().getName(), findContainingForm().nextInputItemUniqueId());
	}

	@Override
	public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> items)
		throws InvalidModelException {

		// find the referenced item
		LogicModelItem lmi = items.get(this.valueKey);
		if (lmi == null) {
			throw new InvalidModelException("invalid value-reference in item: " + this.valueKey);
		}

		// sanity checks on other possible references
		if ((stateKey != null) && (items.get(stateKey) == null)) {
			throw new InvalidModelException("invalid state-reference in item: " + stateKey);
		}
		if ((messageItemKey != null) && (items.get(messageItemKey) == null)) {
			throw new InvalidModelException("invalid messageItem-reference in item: " + messageItemKey);
		}
		// get attributes from LogicModelItem if not set in WizardDisplayModelItem
		if (readonly == null) {
			// An explicit readonly attribute takes precedence over the model item's flag.
			readonly = lmi.isReadonly();
		}
		// Assigned last, so it is set only once every reference check has passed.
		valueModelItem = lmi;
	}

	@Override
	public ItemItemDTO getFormInfo(ProtectedMap dataModel, String key) {

		// merge the key for obtaining data for the valueKey with the reference
		String dataModelKey = EngineUtil.mergeModelKey(valueKey, key);

		// obtain optionItems from source
		OptionItemsDTO optionItems = null;
		// Option items are sent only for select-type model items; for any other type the DTO
		// carries null.
		if (valueModelItem instanceof LogicModelItem.SelectItem) {
			optionItems = ((LogicModelItem.SelectItem) valueModelItem).getOptionItems(dataModel, dataModelKey);
		}

		// The item's position in its Row is the index of the first column definition it spans.
		Row row = (Row) getParent();
		int index = row.getIndex(this);

		ModelItemDTO mid = dataModel.getModelItem(DMK.parse(dataModelKey));
		Object value = cleanOnLoad ? null : mid.getValue();
		Collection<MessageItemDTO> messageItemDtos = mid.getMessages();

		// check state of item
		int state = 1;
		if (mid != null)
			state = mid.getState();
		if (stateKey != null) {
			mid = dataModel.get(EngineUtil.mergeModelKey(stateKey, key));
			if (mid != null) {
				// A state item in state 11 or 12 forces this item to 11; any other state leaves
				// the item's state unchanged.
				switch (mid.getState()) {
				case 11:
				case 12:
					state = 11;
				}
			}
		}
		// The message item's messages are added to this item's messages. Its state replaces the
		// current one only when ModelItemDTO.isMoreImportantState ranks it higher.
		if (messageItemKey != null) {
			mid = dataModel.get(EngineUtil.mergeModelKey(messageItemKey, key));
			if (mid != null) {
				if (mid.getMessages() != null) {
					if (messageItemDtos == null)
						messageItemDtos = mid.getMessages();
					else
						messageItemDtos.addAll(mid.getMessages());
				}
				if (ModelItemDTO.isMoreImportantState(mid.getState(), state))
					state = mid.getState();
			}
		}

		// read width from colDefs
		int width = 0;
		boolean isWidthUndefined = false;

		// derive the effective colspan from all spanned coldef states;
		int corrColspan = colspan;
		// colDefState stays 11 only if every spanned column is in state 11 or 12. Example: colspan
		// 3 with column states 11, 12, 11 gives corrColspan 2 and forces the item's state to 11.
		int colDefState = 11;
		for (int i = 0; i < colspan; i++) {
			// The Section needs at least index + colspan column definitions, otherwise get throws.
			ColDef coldef = (ColDef) ((Section) row.getParent()).getColdefs().get(index + i);
			ColDefItemDTO cdiDTO = coldef.getFormInfo(dataModel, key);
			if (12 != cdiDTO.getState()) {
				if (cdiDTO.isWidthUndefined() || isWidthUndefined) {
					width = 0;
					isWidthUndefined = true;
				} else {
					// A column width must be an integer string; otherwise parseInt throws
					// NumberFormatException.
					width += Integer.parseInt(cdiDTO.getWidth());
				}
			}
			switch (cdiDTO.getState()) {
			case 11:
				break;
			case 12:
				corrColspan--;
				break;
			default:
				colDefState = 1;

			}
		}
		if (colDefState == 11) {
			state = 11;
		}

		// return null if all columns were made invisible
		if (corrColspan <= 0) {
			return null;
		}

		// The DTO receives the corrected colspan and both keys: the merged data-model key and the
		// raw valueKey.
		return new ItemItemDTO(getUniqueItemIdentifier(),
			state,
			type,
			dataModelKey,
			value,
			corrColspan,
			rowspan,
			width,
			optionItems,
			messageItemDtos,
			readonly,
			align,
			style,
			styleClass,
			layout,
			id,
			negative,
			rendererAndValidator,
			true,
			valueKey,
			fgColor,
			reRender,
			hiddenLabel,
			placeholder,
			titleKey,
			emitFocusEvents);
	}

	/**
	 * Parses a w-item element into an Item, validating its attributes. The optional child must
	 * parse into an AbstractConverter.
	 */
	public static class XMLFactory implements ElementParser {
		@SuppressWarnings("null")
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {
			List<Element> elements = element.getChildren();
			AbstractConverter<?> rendererAndValidator = null;
			// At most one child is allowed, and it must be a renderer/validator.
			if (elements.size() > 1) {
				throw new ElementParserException("invalid child element in: " + element);
			}
			if (elements.size() == 1) {
				Element subElement = elements.get(0);
				try {
					String subElementName = subElement.getName();
					// The child's parser is looked up by element name; an unregistered name is
					// rethrown as ElementParserException.
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (!(ref instanceof AbstractConverter)) {
						throw new ElementParserException("invalid child element type: " + ref);
					}
					rendererAndValidator = (AbstractConverter<?>) ref;
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// The stored type, alignment and converter come from parseInputType, not from the
			// child element directly.
			WizardDisplayUtil.TypeAndConverter typeAndConverter = WizardDisplayUtil.parseInputType(element, rendererAndValidator);
			Boolean readonly = null;
			// readonly stays null without the attribute. When the attribute is present, any value
			// other than a case-insensitive "true" gives false.
			if (element.getAttribute("readonly") != null) {
				readonly = Boolean.valueOf(element.getAttributeValue("readonly"));
			}
			// Boolean.valueOf of a missing value is false, so negative is never null.
			Boolean negative = Boolean.valueOf(element.getAttributeValue("negative"));
			String foregroundColor = element.getAttributeValue("fgColor");
			if (foregroundColor != null) {
				// The color name must be a key in ColorConstants.getColors().
				if (ColorConstants.getColors().get(foregroundColor) == null)
					throw new ElementParserException("invalid color definition in element " + element.getName());
			}
			final Layout layout;
			String layoutString = element.getAttribute("layout");
			if (layoutString != null) {
				// layout is only allowed for radio buttons (input type 1)
				if (typeAndConverter.type != 1) {
					throw new ElementParserException("Layout attribute is currently only supported for radio-buttons");
				}
				try {
					// The value is upper-cased first, so "vertical" and "VERTICAL" are both
					// accepted.
					layout = Layout.valueOf(layoutString.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw new ElementParserException("Invalid value for attribute layout: " + layoutString);
				}
			} else {
				layout = null;
			}

			// An empty Render is used when no reRender attribute is given.
			Render reRender = new Render();
			if (element.getAttribute("reRender") != null) {
				reRender = RenderBuilder.create(element.getAttributeValue("reRender")).build();
			}

			// The javaScript and scriptFile attributes are rejected outright.
			if (element.getAttributeValue("javaScript") != null) {
				throw new ElementParserException(
					"invalid argument 'javaScript' in item " + element.getAttributeValue("value"));
			}

			if (element.getAttributeValue("scriptFile") != null) {
				throw new ElementParserException(
					"invalid argument 'scriptFile' in item " + element.getAttributeValue("value"));
			}

			int rowSpan = 1;
			if (element.getAttribute("rowspan") != null) {
				rowSpan = WizardDisplayUtil.rowSpanToPixel(Integer.parseInt(element.getAttributeValue("rowspan")));
			}

			String value = element.getAttributeValue("value");
			if (value == null) {
				throw new ElementParserException("Attribute \"value\" is mandatory on w-item.");
			}

			int colSpan = 1;
			if (element.getAttribute("colspan") != null) {
				// colspan is taken as given, unlike rowspan, which is converted to pixels.
				colSpan = Integer.parseInt(element.getAttributeValue("colspan"));
			}

			// clean-on-load defaults to false via Boolean.valueOf, and emitFocusEvents defaults to
			// false via getBoolean.
			return new ClassObjectPair(
				Item.class,
				new Item(
					typeAndConverter.type,
					value,
					colSpan,
					rowSpan,
					element.getAttributeValue("state"),
					readonly,
					typeAndConverter.alignment,
					element.getAttributeValue("style"),
					element.getAttributeValue("styleClass"),
					layout,
					element.getAttributeValue("id"),
					negative,
					typeAndConverter.converter,
					Boolean.valueOf(element.getAttributeValue("clean-on-load")),
					element.getAttributeValue("messageItem"),
					foregroundColor,
					reRender,
					element.getAttributeValue("hiddenLabel"),
					element.getAttributeValue("placeholder"),
					element.getAttributeValue("titleKey"),
					WizardDisplayUtil.getBoolean(element.getAttributeValue("emitFocusEvents"), false)));
		}
	}
}
