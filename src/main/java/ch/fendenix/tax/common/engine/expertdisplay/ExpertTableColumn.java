/*
 * Describes one column of an expert-display table or table grid and turns it into transfer
 * objects. The nested XML factory builds the column from an element's attributes and child
 * elements. additionalInitialization then resolves the stored item names against the logic model
 * map. Per request, getColumnDTO produces the column header description and getCellDTO produces
 * one cell for a given row. Both DTO methods read the items resolved during initialization, so
 * that step has to run before them. A cell is a button cell when a URI is set, a value cell bound
 * to a data model item when no key is set, and otherwise a label cell carrying the label add-ons.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * class to describe a column in the expert display specification this class is used for both table and table-grid items
 */
public class ExpertTableColumn extends ExpertDisplayModelItem {

	private final String title;
	private final int type;
	private final int width;
	private final int alignment;
	private final String readonlyItemName;
	/**
	 * Resolved from readonlyItemName in additionalInitialization; it stays null until then, or
	 * when no readonly-ref attribute was given.
	 */
	private LogicModelItem readonlyItem;
	private final FontDTO font;
	private final ColorDTO bgColor;
	private final String logicModelItemName;
	private LogicModelItem logicModelItem;
	private final AbstractConverter rendererAndInputValidator;
	private final Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> valuePositions;
	private final List<ExpertLabelAddOn> labelAddOns;
	private final String key;
	private final boolean isExtraPagesSum;
	private final String extraPagesSumKey;
	private final ExtraPagesSumItem extraPagesSumPos;
	private final boolean submitOnChange;
	private final String buttonValueItemName;
	private LogicModelItem buttonValueItem;
	private final String uri;
	private final String icon;
	private boolean blankItem = false;
	private final boolean autoWidthOnFocus;
	private final Render reRender;

	/**
	 * Not final because additionalInitialization may fill it from the logic model item; null means
	 * "not specified" and getColumnDTO treats that as false.
	 */
	private Boolean readonly;

	/**
	 * constructor with all possible parameters
	 */
	public ExpertTableColumn(
		final String title,
		final int type,
		final int width,
		final int alignment,
		final Boolean readonly,
		final FontDTO font,
		final ColorDTO bgColor,
		final String logicModelItemName,
		final AbstractConverter rendererAndInputValidator,
		final Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> valuePositions,
		final String key,
		final List<ExpertLabelAddOn> labelAddOns,
		final boolean isExtraPagesSum,
		final String extraPagesSumKey,
		final int printMode,
		final boolean inputColumn,
		final ExtraPagesSumItem extraPagesSumPos,
		final boolean submitOnChange,
		final String buttonValueItemName,
		final String icon,
		final String uri,
		final boolean blankItem,
		final boolean autoWidthOnFocus,
		final String readonlyItemName,
		final Render reRender) {
		super(null, printMode, inputColumn);
		this.title = title;
		this.type = type;
		this.width = width;
		this.alignment = alignment;
		this.readonly = readonly;
		this.font = font;
		this.bgColor = bgColor;
		this.logicModelItemName = logicModelItemName;
		this.rendererAndInputValidator = rendererAndInputValidator;
		this.valuePositions = valuePositions;
		this.labelAddOns = labelAddOns;
		this.key = key;
		this.isExtraPagesSum = isExtraPagesSum;
		this.extraPagesSumKey = extraPagesSumKey;
		this.extraPagesSumPos = extraPagesSumPos;
		this.submitOnChange = submitOnChange;
		this.buttonValueItemName = buttonValueItemName;
		this.icon = icon;
		this.uri = uri;
		this.blankItem = blankItem;
		this.autoWidthOnFocus = autoWidthOnFocus;
		this.readonlyItemName = readonlyItemName;
		this.reRender = reRender;
	}

	public LogicModelItem getLogicModelItem() {
		return logicModelItem;
	}

	@Override
	public List<ExpertLabelAddOn> getChildren() {
		return labelAddOns;
	}

	/**
	 * Resolves each non-null item name (value item, button value item, readonly item) against
	 * logicModelItems after the superclass step, throwing InvalidModelException that names this
	 * class for any name missing from the map. It also lets the value item supply the readonly
	 * default.
	 */
	@Override
	protected void additionalInitialization(
		final Map<String, LogicModelItem> logicModelItems,
		final Map<String, ExpertFormItem> navigationItems)
		throws InvalidModelException {
		super.additionalInitialization(logicModelItems, navigationItems);
		if (logicModelItemName != null) {
			logicModelItem = logicModelItems.get(logicModelItemName);
			if (logicModelItem == null)
				throw new InvalidModelException("invalid item reference (" + logicModelItemName + ") in "
					+ this.getClass().getName());
			// Inheritance happens only when both the readonly attribute and readonly-ref are
			// absent. For example, readonly="false" on a column whose logic item is readonly keeps
			// false, while omitting both attributes takes the item's own isReadonly value.
			if (readonly == null && readonlyItemName == null) {
				readonly = logicModelItem.isReadonly();
			}
		}
		if(buttonValueItemName != null){
			buttonValueItem = logicModelItems.get(buttonValueItemName);
			if (buttonValueItem == null)
				throw new InvalidModelException("invalid item reference (" + buttonValueItemName + ") in "
					+ this.getClass().getName());
		}
		if (readonlyItemName != null) {
			readonlyItem = logicModelItems.get(readonlyItemName);
			if (readonlyItem == null)
				throw new InvalidModelException("invalid item reference (" + readonlyItemName + ") in "
					+ this.getClass().getName());
		}
	}

	/**
	 * Cell font fallback chain: the column's own font first, then the table's cell font, then the
	 * request's default table font, and finally the request's default font. A column with no font
	 * inside a table with a cell font therefore uses the table cell font.
	 */
	private FontDTO getCellFont(FontDTO tableCellFont, final ExpertDisplayModel.RequestContext requestContext) {
		if(font != null){
			return font;
		}
		if(tableCellFont != null){
			return tableCellFont;
		}
		if(requestContext.getDefaultTableFont() != null){
			return requestContext.getDefaultTableFont();
		}
		return requestContext.getDefaultFont();
	}

	/**
	 * The header chain puts the table header font and the request's default header font before the
	 * column's own font. The column font only reaches the header when neither header-level font is
	 * set; after it come the default table font and then the default font.
	 */
	private FontDTO getHeaderFont(FontDTO tableHeaderFont, final ExpertDisplayModel.RequestContext requestContext) {
		if(tableHeaderFont != null){
			return tableHeaderFont;
		}
		if(requestContext.getDefaultTableHeaderFont() != null){
			return requestContext.getDefaultTableHeaderFont();
		}
		if(font != null){
			return font;
		}
		if(requestContext.getDefaultTableFont() != null){
			return requestContext.getDefaultTableFont();
		}
		return requestContext.getDefaultFont();
	}

	/**
	 * returns the column DTO
	 * @param requestContext
	 */
	public ExpertDisplayInfoDTO.TableDTO.ColumnDTO getColumnDTO(
		final ExpertDisplayModel.RequestContext requestContext, FontDTO tableHeaderFont, FontDTO tableCellFont) {

		FontDTO headerFontDTO = getHeaderFont(tableHeaderFont, requestContext);
		FontDTO cellFontDTO = getCellFont(tableCellFont, requestContext);

		ExpertDisplayInfoDTO.TableDTO.ExtraPagesSumDTO extraPagesSumDTO = null;
		if (extraPagesSumPos != null) {
			extraPagesSumDTO = extraPagesSumPos.getDTO(headerFontDTO, alignment);
		}

		// The readonly reference can only switch the column to readonly, never back. It is read
		// per request through the form access key, and only a model value equal to Boolean.TRUE
		// sets ro. A missing model item or any other value keeps the static flag, which is false
		// if unset.
		Boolean ro = readonly != null ? readonly : false; // default if not set
		if (readonlyItem != null) {
			final String dmk = ExpertDisplayUtil.getModelItemKey(readonlyItem, requestContext.getFormAccessKey());
			final ModelItemDTO miDTO = requestContext.getDataModel().getModelItem(dmk);
			if (miDTO != null && Boolean.TRUE.equals(miDTO.getValue())) {
				ro = true;
			}
		}

		return new ExpertDisplayInfoDTO.TableDTO.ColumnDTO(title, type, width, alignment, ro, headerFontDTO, bgColor,
			rendererAndInputValidator, valuePositions, isExtraPagesSum, extraPagesSumKey,
			getPrintMode(), isInputItem(), extraPagesSumDTO, submitOnChange, autoWidthOnFocus,
			getUniqueItemIdentifier(), logicModelItemName, cellFontDTO);
	}


	/**
	 * returns the cell DTO in a table row
	 *
	 * @param requestContext
	 * @param rowFormAccessKey
	 */
	public ExpertDisplayInfoDTO.TableDTO.CellDTO getCellDTO(final ExpertDisplayModel.RequestContext requestContext, final String rowFormAccessKey, FontDTO tableCellFont) {

		// A URI takes precedence over key and value. The command key comes from logicModelItem,
		// which was filled from the value or buttonCommand attribute. The value key comes from
		// buttonValueItem. Both keys are scoped to the row's form access key, and the cell
		// receives the command item's current data model value.
		if(uri != null){
			final String cmdDmk = ExpertDisplayUtil.getModelItemKey(logicModelItem,
				rowFormAccessKey);
			final String valueDmk = ExpertDisplayUtil.getModelItemKey(buttonValueItem, rowFormAccessKey);
			return new ExpertDisplayInfoDTO.TableDTO.ButtonCellDTO(cmdDmk, valueDmk, key, icon, uri,
				requestContext.getDataModel().get(cmdDmk),
				1, getUniqueItemIdentifier().appendLocal(rowFormAccessKey),
				getCellFont(tableCellFont, requestContext), reRender);
		}

		// With no key the cell shows the value item's data for this row. The parser guarantees
		// that a column without a key has a value name, so logicModelItem is resolved here.
		if (key == null) {
			// check for the key we must use to get the data model item
			final String cellDMK = ExpertDisplayUtil.getModelItemKey(getLogicModelItem(),
				rowFormAccessKey);
			final ModelItemDTO cellMiDTO = requestContext.getDataModel().getModelItem(cellDMK);
			OptionItemsDTO optionItems = null;
			final LogicModelItem lmi = getLogicModelItem();
			// Only select items supply option lists, computed for this row's data model key; for
			// other item types optionItems stays null.
			if (lmi instanceof LogicModelItem.SelectItem) {
				optionItems = ((LogicModelItem.SelectItem) lmi).getOptionItems(requestContext.getDataModel(), cellDMK);
			}
			// For columns of type 2, the option list is passed to handleBlankItem together with
			// the blank-item flag, which the parser defaults to true.
			if (this.type == 2){
				ExpertDisplayUtil.handleBlankItem(optionItems, blankItem);
			}
			return new ExpertDisplayInfoDTO.TableDTO.ValueCellDTO(cellDMK, cellMiDTO, optionItems, 1,
				getUniqueItemIdentifier().appendLocal(cellDMK),
				getCellFont(tableCellFont, requestContext), reRender);
		} else {
			// Stays null rather than an empty list when the column has no label add-ons. Each
			// add-on is rendered for the same row key, in declaration order.
			List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> labelAddOnDTOs = null;
			if (labelAddOns != null && !labelAddOns.isEmpty()) {
				labelAddOnDTOs = new ArrayList<>();
				for (final ExpertLabelAddOn labelAddOn : labelAddOns) {
					final ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO labelAddOnDTO = labelAddOn.getLabelAddOnDTO(requestContext,
						rowFormAccessKey);
					labelAddOnDTOs.add(labelAddOnDTO);
				}
			}
			// Unlike the value cell, whose identifier appends the data model key, the label cell's
			// identifier appends the raw row form access key.
			return new ExpertDisplayInfoDTO.TableDTO.LabelCellDTO(key, labelAddOnDTOs, 1,
				getUniqueItemIdentifier().appendLocal(rowFormAccessKey),
				getCellFont(tableCellFont, requestContext));
		}
	}

	public String getExtraPagesSumKey() {
		return extraPagesSumKey;
	}

	public boolean isExtraPagesSum() {
		return isExtraPagesSum;
	}

	/**
	 * XML factory to create instances of this class from element objects
	 */
	public static class XMLFactory implements ElementParser {

		/** {@inheritDoc} */
		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull final Element element,
			@NonNull final ParserFactory factory)
			throws ElementParserException {
			// Each child element is handed to the parser registered under its element name, and
			// the class of the returned object decides where it goes. Value positions are keyed by
			// their value, so a later duplicate replaces an earlier one. For font, converter and
			// extra-pages-sum children the last one wins. Any other object type, or a name with no
			// registered parser, ends parsing with ElementParserException.
			final List<Element> elements = element.getChildren();
			Map<String, ExpertDisplayInfoDTO.ValuePositionDTO> valuePositions = null;
			FontDTO font = null;
			AbstractConverter converter = null;
			List<ExpertLabelAddOn> labelAddOns = null;
			ExtraPagesSumItem extraPagesSumPos = null;
			for (final Element subElement : elements) {
				try {
					final String subElementName = subElement.getName();
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();
					if (ref instanceof ExpertDisplayInfoDTO.ValuePositionDTO) {
						final ExpertDisplayInfoDTO.ValuePositionDTO vp = (ExpertDisplayInfoDTO.ValuePositionDTO) ref;
						if (valuePositions == null) {
							valuePositions = new HashMap<>();
						}
						valuePositions.put(vp.getValue(), vp);
					} else if (ref instanceof ExpertLabelAddOn) {
						if (labelAddOns == null)
							labelAddOns = new ArrayList<>();
						labelAddOns.add((ExpertLabelAddOn) ref);
					} else if (ref instanceof FontDTO)
						font = (FontDTO) ref;
					else if (ref instanceof AbstractConverter)
						converter = (AbstractConverter) ref;
					else if (ref instanceof ExtraPagesSumItem)
						extraPagesSumPos = (ExtraPagesSumItem) ref;
					else
						throw new ElementParserException("invalid child element type: " + ref);
				} catch (final ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for "
						+ subElement.getName(), pnre);
				}
			}
			// Derives the column type from the element, possibly replacing the converter taken
			// from the child elements, so the type and the converter are passed on as a pair.
			final ExpertDisplayUtil.TypeAndConverter typeAndConverter = ExpertDisplayUtil.parseInputType(element, converter);
			// The value attribute wins, and buttonCommand is only the fallback. Either one becomes
			// the logic model item name, which getCellDTO later uses as the button command item.
			String value = element.getAttributeValue("value");
			if (value == null) {
				value = element.getAttributeValue("buttonCommand");
			}
			final String key = element.getAttributeValue("key");
			// Parse-time rules: a column needs a key or a value name; label add-ons require a key,
			// since only label cells render them; and a column cannot be an extra pages sum while
			// also naming an extraPagesSumKey.
			if (key == null && value == null)
				throw new ElementParserException("a column must have a key or a value");
			if (key == null && labelAddOns != null && !labelAddOns.isEmpty())
				throw new ElementParserException("you must specify a key if you add label-add-ons");
			final boolean isExtraPagesSum = ExpertDisplayUtil.getBoolean(element.getAttributeValue("extraPagesSum"), false);
			final String extraPagesSumKey = element.getAttributeValue("extraPagesSumKey");
			if (isExtraPagesSum && extraPagesSumKey != null)
				throw new ElementParserException("a column can't have a extraPagesSumKey and be a extra pages sum");

			// Left null when the attribute is absent so that additionalInitialization can inherit
			// the logic item's readonly state. Boolean.valueOf yields true only for "true",
			// ignoring case, so any other text gives an explicit false.
			Boolean readOnly = null;
			final String readonlyStr = element.getAttributeValue("readonly");
			if (readonlyStr != null) {
				readOnly = Boolean.valueOf(readonlyStr);
			}
			// Defaults to an empty Render, so button and value cells never receive a null reRender
			// when the attribute is missing.
			Render reRender = new Render();
			if(element.getAttribute("reRender") != null){
				reRender = RenderBuilder.create(element.getAttributeValue("reRender")).build();
			}

			// Attribute defaults applied here: printColumn is parsed with default argument 8,
			// inputColumn true, submitOnChange false, blank-item true and auto-width-on-focus
			// false. Width, halign and bgColor are converted by ExpertDisplayUtil.
			final ExpertTableColumn etc = new ExpertTableColumn(
				element.getAttributeValue("title"),
				typeAndConverter.type,
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.parseHAlignment(element.getAttributeValue("halign")),
				readOnly,
				font,
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				value,
				typeAndConverter.converter,
				valuePositions,
				key,
				labelAddOns,
				isExtraPagesSum,
				extraPagesSumKey,
				ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printColumn"), 8),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputColumn"), true),
				extraPagesSumPos,
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("submitOnChange"), false),
				element.getAttributeValue("buttonValue"),
				element.getAttributeValue("icon"),
				element.getAttributeValue("URI"),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("blank-item"), true),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("auto-width-on-focus"), false),
				element.getAttributeValue("readonly-ref"),
				reRender);
			// The column is registered under ExpertDisplayModelItem.class rather than its own
			// class.
			return new ClassObjectPair(ExpertDisplayModelItem.class, etc);
		}
	}
}
