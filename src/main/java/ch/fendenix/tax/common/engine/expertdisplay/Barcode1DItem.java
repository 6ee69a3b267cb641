/*
 * Places a one-dimensional barcode on an expert form, showing the value of one logic model item.
 * The XMLFactory turns an element's geometry, colour, bar settings and type into an instance that
 * holds only the item's name. additionalInitialization then resolves that name to the
 * LogicModelItem and fails the model load if the name is unknown. Until then logicModelItem is
 * null, so getItemDTO is usable only after initialization. For each request getItemDTO looks up
 * the item's data model entry under the request's form access key and copies it, with all
 * settings, into a Barcode1DDTO.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ExpertFormDisplayModelItem for a 1D barcode (Code 39 or Code 128) showing the value of one logic
 * model item.
 */
public class Barcode1DItem extends ExpertFormDisplayModelItem {

	/**
	 * Position and size are in pixels, as converted by toPixel in the factory.
	 */
	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final ColorDTO bgColor;

	/**
	 * Pixels, or -1 when the attribute was absent or empty.
	 */
	private final int barHeight;

	private final float minBarWidth;

	/**
	 * Taken as the raw attribute number, not converted; -1 when absent.
	 */
	private final float relBarWidth;

	/**
	 * Points, not converted; -1 when absent.
	 */
	private final int textSize;

	/**
	 * Either the CODE39 or the CODE128 constant of Barcode1DDTO.
	 */
	private final int type;

	private final String logicModelItemName;

	/**
	 * Not final because it is resolved only in additionalInitialization.
	 */
	private LogicModelItem logicModelItem;

	/**
	 * Negative barHeight, minBarWidth, relBarWidth or textSize keep the barcode's defaults when
	 * printed.
	 */
	public Barcode1DItem(final int x, final int y, final int width, final int height, final ColorDTO bgColor, final int barHeight,
		final float minBarWidth, final float relBarWidth, final int textSize, final String logicModelItemName, final int type,
		final int printMode, final boolean inputItem, final Set<String> languages) {

		super(languages, printMode, inputItem);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.bgColor = bgColor;
		this.barHeight = barHeight;
		this.minBarWidth = minBarWidth;
		this.relBarWidth = relBarWidth;
		this.textSize = textSize;
		this.logicModelItemName = logicModelItemName;
		this.type = type;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		// A barcode is a leaf; it returns null here rather than an empty list.
		return null;
	}

	@Override
	protected void additionalInitialization(final Map<String, LogicModelItem> logicModelItems,
		final Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {

		super.additionalInitialization(logicModelItems, navigationItems);

		// An unknown name fails the load with InvalidModelException naming the reference, instead
		// of failing later on each request.
		this.logicModelItem = logicModelItems.get(this.logicModelItemName);
		if (this.logicModelItem == null) {
			throw new InvalidModelException("invalid item reference (" + this.logicModelItemName + ") in " + this.getClass().getName());
		}
	}

	/**
	 * getModelItem never gives null (a missing item is a placeholder), which the DTO requires.
	 */
	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// The data model key is derived from both the logic item and the request's form access
		// key.
		final String dmk = ExpertDisplayUtil.getModelItemKey(this.logicModelItem, requestContext.getFormAccessKey());

		return new ExpertDisplayInfoDTO.Barcode1DDTO(this.x, this.y, this.width, this.height, this.bgColor, this.barHeight, this.minBarWidth,
			this.relBarWidth, this.textSize, requestContext.getDataModel().getModelItem(dmk), this.type, this.getPrintMode(),
			this.getUniqueItemIdentifier());
	}

	/**
	 * XMLFactory for the creation of {@link Barcode1DItem} instances. type is "code39" or "code128"
	 * (the default); barHeight and minBarWidth are given in mm like all sizes, textSize in points.
	 */
	public static class XMLFactory implements ElementParser {

		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			// A missing type gives "code128". The match ignores case, so "CODE39" selects CODE39,
			// while any other value such as "ean13" rejects the element.
			final String typeStr = ExpertDisplayUtil.getString(element.getAttributeValue("type"), "code128");
			final int type;
			if (typeStr.equalsIgnoreCase("code39")) {
				type = ExpertDisplayInfoDTO.Barcode1DDTO.CODE39;
			} else if (typeStr.equalsIgnoreCase("code128")) {
				type = ExpertDisplayInfoDTO.Barcode1DDTO.CODE128;
			} else {
				throw new ElementParserException("invalid barcode type: '" + typeStr + "'");
			}

			// toPixel takes no default, so an absent or empty barHeight or minBarWidth is mapped
			// to -1 here before any conversion.
			final String barHeight = element.getAttributeValue("barHeight");
			final String minBarWidth = element.getAttributeValue("minBarWidth");

			// relBarWidth and textSize fall back to -1 through getFloat and getInt. "value" names
			// the logic model item, and inputItem defaults to true.
			final Barcode1DItem bci = new Barcode1DItem(
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				barHeight == null || barHeight.isEmpty() ? -1 : ExpertDisplayUtil.toPixel(barHeight),
				minBarWidth == null || minBarWidth.isEmpty() ? -1f : ExpertDisplayUtil.toPixelFloat(minBarWidth),
				ExpertDisplayUtil.getFloat(element.getAttributeValue("relBarWidth"), -1f),
				ExpertDisplayUtil.getInt(element.getAttributeValue("textSize"), -1),
				element.getAttributeValue("value"),
				type,
				ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));

			// The pair is keyed by the base class ExpertFormDisplayModelItem, as the
			// CustomPrinterItem factory also does.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class, bci);
		}
	}
}
