/*
 * Models a translated text on a form, read from an XML element whose children are label add-ons
 * and an optional font. getItemDTO asks each add-on for its DTO under the current request. It then
 * wraps those DTOs, the geometry, the font, the print mode and the key into a LabelDTO. The
 * factory also stores the raw x, y, width and height strings through setOriginalSettings after
 * construction. Unlike the button and link items, the label takes its print mode from the
 * printItem attribute.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ExpertFormDisplayModelItem for a (translated) text on the form. The text is the key, filled with
 * the values of the label add-ons; it is shown and, unlike a wizard link, printed.
 */
public class ExpertLabelItem extends ExpertFormDisplayModelItem {

	private final String key;

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final int alignment;

	private final FontDTO font;

	private final ColorDTO bgColor;

	/**
	 * Null when the element had no add-on children; getChildren returns it unchanged.
	 */
	private final List<ExpertLabelAddOn> labelAddOns;

	public ExpertLabelItem(final String key, final int x, final int y, final int width, final int height, final int alignment, final FontDTO font,
		final ColorDTO bgColor, final List<ExpertLabelAddOn> labelAddOns, final int printMode, final boolean inputItem, final Set<String> languages) {

		super(languages, printMode, inputItem);

		this.key = key;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.alignment = alignment;
		this.font = font;
		this.bgColor = bgColor;
		this.labelAddOns = labelAddOns;
	}

	@Override
	public List<ExpertLabelAddOn> getChildren() {
		// Returns the stored list itself, which may be null.
		return this.labelAddOns;
	}

	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// Stays null rather than empty when there are no add-ons.
		List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> labelAddOnDTOs = null;

		// A null list and an empty list both leave labelAddOnDTOs null.
		if (this.labelAddOns != null && !this.labelAddOns.isEmpty()) {

			labelAddOnDTOs = new ArrayList<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO>();

			for (final ExpertLabelAddOn labelAddOn : this.labelAddOns) {

				// Add-on DTOs keep the order in which the add-ons appeared in the XML, and all are
				// built with the same request context.
				labelAddOnDTOs.add(labelAddOn.getLabelAddOnDTO(requestContext));
			}
		}

		// Falls back to the request's default font when the XML gives no font child.
		final ExpertDisplayInfoDTO.LabelDTO labelDTO = new ExpertDisplayInfoDTO.LabelDTO(this.x, this.y, this.width, this.height,
			this.font == null ? requestContext.getDefaultFont() : this.font, this.bgColor, this.alignment, this.key, labelAddOnDTOs,
			this.getPrintMode(), this.getUniqueItemIdentifier());

		// Original settings are forwarded only when both position and size are present.
		if (getOriginalPosition() != null && getOriginalSize() != null) {
			labelDTO.setOriginalSettings(getOriginalPosition(), getOriginalSize());
		}
		return labelDTO;
	}

	/**
	 * XMLFactory for the creation of {@link ExpertLabelItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * Children may only be label add-ons or a font; the last font wins.
		 */
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final List<Element> elements = element.getChildren();
			List<ExpertLabelAddOn> labelAddOns = null;
			FontDTO font = null;

			for (final Element subElement : elements) {

				try {

					final String subElementName = subElement.getName();

					// An unregistered child name raises ParserNotRegisteredException, which is
					// wrapped below together with the element name.
					final ElementParser parser = factory.getParser(subElementName);

					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();

					if (ref instanceof ExpertLabelAddOn) {

						// The list is created only on the first add-on, so a label without add-ons
						// keeps null.
						if (labelAddOns == null) {

							labelAddOns = new ArrayList<ExpertLabelAddOn>();
						}

						labelAddOns.add((ExpertLabelAddOn) ref);

					} else if (ref instanceof FontDTO) {

						font = (FontDTO) ref;

					} else {

						// Any other child type makes the whole label element fail to parse.
						throw new ElementParserException("invalid child element type: " + ref);
					}

				} catch (final ParserNotRegisteredException pnre) {

					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// The key is taken from "key", then "name", then "i18nKey".
			String key = element.getAttributeValue("key");
			// If none of the three attributes is present, key stays null and is passed on as is.
			if (key == null) {
				key = element.getAttributeValue("name");
			}
			if (key == null) {
				key = element.getAttributeValue("i18nKey");
			}

			// halign goes through parseHAlignment and printItem through parseOutputMode; inputItem
			// defaults to true when absent.
			final ExpertLabelItem eli = new ExpertLabelItem(key,
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.parseHAlignment(element.getAttributeValue("halign")),
				font,
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")), labelAddOns,
				ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));
			// The unconverted attribute strings are kept alongside the pixel values; getItemDTO
			// forwards them as the original settings.
			eli.setOriginalSettings(element.getAttributeValue("x"),
				element.getAttributeValue("y"),
				element.getAttributeValue("width"),
				element.getAttributeValue("height"));

			return new ClassObjectPair(ExpertFormDisplayModelItem.class, eli);
		}
	}
}
