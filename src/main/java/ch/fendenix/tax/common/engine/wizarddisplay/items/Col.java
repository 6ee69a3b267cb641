package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.modelitems.Calc;
import ch.fendenix.tax.common.engine.modelitems.TableSum;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.WItemValueHolder;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * models a &lt;col&gt; item
 *
 */
public class Col extends WizardDisplayModelItem implements WItemValueHolder {

	private final int type;
	private final String valueKey;
	private LogicModelItem valueModelItem;
	private Boolean readonly;
	private final String align;
	private final String style;
	private final String styleClass;
	private final Boolean negative;
	private final AbstractConverter<?> rendererAndValidator;
	private final Render reRender;
	private final @Nullable String titleKey;
	private final boolean emitFocusEvents;

	/**
	 * constructor
	 *
	 * @param i_type               the item type (InputType)
	 * @param i_valueKey           the data model key under the input field is mapped
	 * @param i_readonly           a string describing if the input is read-only. if the value is abstract, the readonly
	 *                             state will be determined from the value
	 * @param i_align              the alignment of the col (may be null)
	 * @param i_style              the css styles as string to set on the col (may be null)
	 * @param i_styleClass         the css styleClasses as string to set on the col (may be null)
	 * @param i_negative           true if value is valid if negative, false otherwise
	 * @param i_rendererAndValidator the request-response converter which will be used to convert the
	 *                             javascript-request string to a java object or render a java value into the
	 *                             corresponding javascript object to be sent to the client, resp.
	 * @param i_reRender           the render which defines which components will be re-rendered
	 * @param i_titleKey           the key for the title in the passYear bundle
	 * @param i_emitFocusEvents
	 * 		emit focus events or not
	 */
	public Col(final int i_type, final String i_valueKey, final Boolean i_readonly,
		final String i_align, final String i_style, final String i_styleClass, final Boolean i_negative,
		final AbstractConverter<?> i_rendererAndValidator, final Render i_reRender, @Nullable final String i_titleKey,
		final boolean i_emitFocusEvents) {

		type = i_type;
		valueKey = i_valueKey;
		readonly = i_readonly;
		align = i_align;
		style = i_style;
		styleClass = i_styleClass;
		negative = i_negative;
		rendererAndValidator = i_rendererAndValidator;
		// A missing render is replaced by an empty Render, so the DTOs never get a null reRender.
		if (i_reRender == null) {
			reRender = new Render();
		} else {
			reRender = i_reRender;
		}
		titleKey = i_titleKey;
		emitFocusEvents = i_emitFocusEvents;

	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem#getChildren()
	 */
	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// A col has no child display items.
		return null;
	}

	/**
	 * @return the alignment of the item
	 */
	public String getAlign() {
		return align;
	}

	/**
	 * @return the name of the logicModelItem which backs this item
	 */
	public String getDataModelKey() {
		// Valid only after additionalInitializeWizardDisplayModel has resolved a non-null value
		// key; otherwise this throws NullPointerException.
		return valueModelItem.getName();
	}

	/**
	 * @return the logicModelItem which backs this item
	 */
	public LogicModelItem getValueModelItem() {
		return valueModelItem;
	}

	/**
	 * @return the type of the item (TYPE_SELECT [select1], TYPE_LSELECT [list-select1], TYPE_NUMBER [number],
	 * TYPE_STRING [string]
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return true if the item is read-only, false otherwise
	 */
	public boolean isReadonly() {
		// The flag is unboxed, so this needs initialization first. After
		// additionalInitializeWizardDisplayModel it is never null.
		return readonly;
	}

	/**
	 * @return the style css string of the item
	 */
	public String getStyle() {
		return style;
	}


	/**
	 * @return true if item is valid if negative, false otherwise
	 */
	public boolean isNegative() {
		return negative;
	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem#getUniqueItemIdentifier()
	 */
	@Override
	public DisplayItemUniqueID getUniqueItemIdentifier() {
		return super.getUniqueItemIdentifier();
	}

	/**
	 * @return the style-class css string of the item
	 */
	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * @return the converter which parses script value into java System and renders java system value to script value
	 */
	public AbstractConverter<?> getRendererAndValidator() {
		return rendererAndValidator;
	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.
	 * WizardDisplayModelItem#additionalInitializeWizardDisplayModel(java.util.Map)
	 */
	@Override
	public void additionalInitializeWizardDisplayModel(
		final Map<String, LogicModelItem> i_logicModelItems) throws InvalidModelException {
		if (valueKey != null) {
			// A value key that names no logic model item makes the model invalid, rather than
			// leaving the col unbound.
			if (i_logicModelItems.get(valueKey) == null) {
				throw new InvalidModelException("invalid value in col: " + valueKey);
			}
			valueModelItem = i_logicModelItems.get(valueKey);
		}
		// The readonly flag is derived only when the element gave none. Calc and TableSum items
		// become read-only, everything else editable. With no value key, valueModelItem is null,
		// so the col is editable.
		if (null == readonly) {
			if (!(valueModelItem instanceof Calc) && !(valueModelItem instanceof TableSum)) {
				readonly = Boolean.FALSE;
			} else {
				readonly = Boolean.TRUE;
			}
		}

	}

	/**
	 * @param i_dataModel
	 * 		the protected datamodel for state and rerenderer calculation
	 * @param i_key
	 * 		the current base key within section
	 * @return the col item DTO holding the itemDTOs of all table rows
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem#getFormInfo(WizardDisplayModelItem.ProtectedMap,
	 * java.lang.String)
	 */
	@Override
	public WizardDisplayInfoDTO.ColItemDTO getFormInfo(
		final WizardDisplayModelItem.ProtectedMap i_dataModel, final String i_key) {

		int stateParent = 1;
		// The parent must be a Table, or the casts in this method throw ClassCastException.
		// Without a parent state item, the parent state stays 1, so only the coldef state counts.
		final String parentStateItem = ((Table) getParent()).getStateItem(); // may be null
		if (parentStateItem != null) {
			final ModelItemDTO parentMi = i_dataModel.getWithoutTouch(EngineUtil
				.mergeModelKey(parentStateItem, i_key));
			stateParent = parentMi.getState();
		}

		/*
		 * find the index of this col within the table
		 */
		int index = 0;
		// Finds this col's position in the parent's cols by identity, not equals. If it is not
		// found, index stays 0 and the first coldef is used. Because index starts at 0, "index +=
		// i" equals "index = i".
		for (int i = 0; i < ((Table) getParent()).getCols().size(); i++) {
			final Col element = (Col) ((Table) getParent()).getCols().get(i);
			if(element==this){
				index += i;
				break;
			}
		}

		/*
		 * find current colDef
		 */
		int stateColdef = 12;
		// The col at position i takes its state and width from the coldef at the same position.
		// The table must have at least as many coldefs as cols, or get(index) throws.
		final WizardDisplayInfoDTO.ColDefItemDTO coldefDTO =
			((ColDef) ((Table) getParent()).getColdefs().get(index)).getFormInfo(i_dataModel, i_key);
		if (coldefDTO != null) {
			stateColdef = coldefDTO.getState();
		}

		/*
		 * get the width
		 */
		int width = 0;
		if (coldefDTO != null && !coldefDTO.isWidthUndefined()) {
			// A defined width must be a plain integer string (e.g. "120"). Anything else throws
			// NumberFormatException. The undefined width "*" is skipped and leaves width 0.
			width = Integer.parseInt(coldefDTO.getWidth());
		}

		int stateItemDTO = stateColdef;
		// A parent state of 11 or 12 overrides the coldef state. Any other parent state leaves the
		// coldef state in place.
		if (stateParent == 11 || stateParent == 12) {
			stateItemDTO = stateParent;
		}

		final List<WizardDisplayInfoDTO.ItemItemDTO> itemsList = new ArrayList<>();
		// The table's value in the data model is the set of row identifiers; the cast is
		// unchecked. A null set yields a col DTO with no item list.
		final Set<String> itemsSet = (Set<String>) i_dataModel.getWithoutTouch(EngineUtil
			.mergeModelKey(((Table) getParent()).getName(), i_key)).getValue();

		if (itemsSet == null) {
			return (new WizardDisplayInfoDTO.ColItemDTO(getUniqueItemIdentifier(),
				stateItemDTO, null));
		}

		/*
		 * get all items and build itemDTOs
		 */
		for (final String i: itemsSet) {

			// Builds the per-row key from the table key, the row id and the part of the item name
			// after the last '#'. With no '#', the whole name is kept. For example, table key "t",
			// row "3" and a name ending in "#.amount" give "t.3.amount".
			final String tableDMK = EngineUtil.mergeModelKey(((Table) getParent()).getName(), i_key);
			// valueModelItem is null when no value key was configured, so a table with rows
			// requires a value key here.
			String itemNameWithinTable = valueModelItem.getNameWithTableIndexShapes();
			itemNameWithinTable = itemNameWithinTable.substring(itemNameWithinTable.lastIndexOf('#') + 1);
			final String dataModelKey = tableDMK + '.' + i + itemNameWithinTable;
			final ModelItemDTO miDTO = i_dataModel.getWithoutTouch(dataModelKey);
			final Object o = miDTO.getValue();
			final Collection<MessageItemDTO> messages = miDTO.getMessages();
			// stateItemDTO is not reset per row. In an editable table, each row gets its own
			// state, and the returned ColItemDTO carries the state of the last row.
			if(((Table) getParent()).isEditable()) {
			stateItemDTO = miDTO.getState();
			}
			OptionItemsDTO optionItems = null;
			if (valueModelItem instanceof LogicModelItem.SelectItem) {
				optionItems = (((LogicModelItem.SelectItem) valueModelItem).getOptionItems(i_dataModel, dataModelKey));
			}
			final WizardDisplayInfoDTO.ItemItemDTO itemDTO =
				new WizardDisplayInfoDTO.ItemItemDTO(
					getUniqueItemIdentifier().appendLocal(dataModelKey),
					stateItemDTO, type, dataModelKey, o, 1, 1, width,
					optionItems, messages,
					readonly, align, style, styleClass, null, null, negative, rendererAndValidator,
					true, valueKey, null, reRender, null, null, titleKey, emitFocusEvents);
			itemsList.add(itemDTO);
		}
		return (new WizardDisplayInfoDTO.ColItemDTO(getUniqueItemIdentifier(), stateItemDTO, itemsList));
	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.WItemValueHolder#getValueKey()
	 */
	@Override
	public String getValueKey() {
		return valueKey;
	}

	/**
	 * factory instance parsing element to a Col
	 */
	public static class XMLFactory implements ElementParser {

		private static final String VALUE = "value";
		private static final String READONLY = "readonly";
		private static final String RERENDER = "reRender";
		private static final String TITLE_KEY = "titleKey";

		/**
		 * @see ch.fendenix.lib.resource.construct.xml.ElementParser#parse(ch.fendenix.lib.resource.construct.xml.Element,
		 * ch.fendenix.lib.resource.construct.xml.ParserFactory)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public @NonNull
		ClassObjectPair parse(@NonNull final Element i_element, @NonNull final ParserFactory i_factory)
			throws ElementParserException {

			final List<Element> elements = i_element.getChildren();
			AbstractConverter<?> rendererAndValidator = null;

			// At most one child element is allowed, and it must parse to an AbstractConverter. It
			// becomes the converter passed to parseInputType.
			if (elements.size() > 1) {
				throw new ElementParserException("invalid child element in: " + i_element);

			} else if (elements.size() == 1) {
				final Element subElement = elements.get(0);
				try {
					String subElementName = subElement.getName();
					final ElementParser parser = i_factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, i_factory);
					final Object ref = cop.getObject();
					if (ref instanceof AbstractConverter) {
						rendererAndValidator = (AbstractConverter<?>) ref;
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}

			}

			final WizardDisplayUtil.TypeAndConverter typeAndConverter = WizardDisplayUtil.parseInputType(i_element, rendererAndValidator);

			Boolean readonly = null;
			if (i_element.getAttribute(READONLY) != null) {
				// An absent attribute keeps readonly null, so it is decided at initialization. Any
				// value other than "true" (case-insensitive) yields false.
				readonly = Boolean.valueOf(i_element.getAttributeValue(READONLY));
			}
			Render reRender = new Render();
			if (i_element.getAttribute(RERENDER) != null) {
				reRender = RenderBuilder.create(i_element.getAttributeValue(RERENDER)).build();
			}

			/*
			 * plausibility check
			 */
			if (i_element.getAttributeValue("javaScript") != null) {
				throw new ElementParserException("invalid argument 'javaScript' in item " + i_element.getAttributeValue(VALUE));
			}
			if (i_element.getAttributeValue("scriptFile") != null) {
				throw new ElementParserException("invalid argument 'scriptFile' in item " + i_element.getAttributeValue(VALUE));
			}

			String titleKey = null;
			if (i_element.getAttributeValue(TITLE_KEY) != null) {
				titleKey = i_element.getAttributeValue(TITLE_KEY);
			}
			// A missing or non-"true" attribute yields false, so this is never null when built
			// here.
			final Boolean negative = Boolean.valueOf(i_element.getAttributeValue("negative"));

			return new ClassObjectPair(
				Col.class, new Col(typeAndConverter.type, i_element
				.getAttributeValue(VALUE),
				readonly, typeAndConverter.alignment, i_element
				.getAttributeValue("style"), i_element
				.getAttributeValue("styleClass"),
				negative,
				typeAndConverter.converter, reRender, titleKey,
                    WizardDisplayUtil.getBoolean(i_element
                        .getAttributeValue("emitFocusEvents"), false)));
		}

	}
}
