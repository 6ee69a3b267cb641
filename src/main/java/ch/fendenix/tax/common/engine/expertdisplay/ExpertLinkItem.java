/*
 * Models a link from one expert form to another. XMLFactory reads the geometry, the colours, the
 * target form key and an optional font child. additionalInitialization checks at model load that
 * the target form is a known navigation item. getItemDTO builds a LinkItemDTO for each request
 * from the parsed fields alone, taking only the default font from the request when no font child
 * was given.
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
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ExpertFormDisplayModelItem for a hyperlink to another expert form. The text is a translation
 * key; links are never printed.
 */
public class ExpertLinkItem extends ExpertFormDisplayModelItem {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final String text;

	/**
	 * The target form key, possibly with table indices; only the part without indices is checked
	 * against the navigation items.
	 */
	private final String formularKey;

	private final ColorDTO color;

	private final ColorDTO colorMouseOver;

	private final ColorDTO bgColor;

	private final FontDTO font;

	public ExpertLinkItem(final int x, final int y, final int width, final int height, final String text, final String formularKey,
		final ColorDTO color, final ColorDTO colorMouseOver, final ColorDTO bgColor, final FontDTO font, final boolean inputItem,
		final Set<String> languages) {

		// The DTO fixes the print mode at 0, and so does the item.
		super(languages, ExpertDisplayInfoDTO.OUTPUT_NO_PAGE, inputItem);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.text = text;
		this.formularKey = formularKey;
		this.color = color;
		this.colorMouseOver = colorMouseOver;
		this.bgColor = bgColor;
		this.font = font;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		// A link has no nested display items.
		return null;
	}

	/**
	 * The target must be a form of this model; its table indices, if any, are not checked.
	 */
	@Override
	protected void additionalInitialization(final Map<String, LogicModelItem> logicModelItems,
		final Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {

		super.additionalInitialization(logicModelItems, navigationItems);

		// A null key, or one whose form without table indices is not in navigationItems, fails
		// model loading. The DTO still receives the full key, indices included.
		if (this.formularKey == null || !navigationItems.containsKey(ExpertDisplayUtil.getFormKeyWithoutTableIndizes(this.formularKey))) {
			throw new InvalidModelException("invalid form reference (" + this.formularKey + ") in " + this.getClass().getName());
		}
	}

	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// The text key, not a translated text, goes into the DTO.
		return new ExpertDisplayInfoDTO.LinkItemDTO(this.x, this.y, this.width, this.height, this.text, this.formularKey, this.color,
			this.colorMouseOver, this.bgColor, this.font == null ? requestContext.getDefaultFont() : this.font, this.getUniqueItemIdentifier());
	}

	/**
	 * XMLFactory for the creation of {@link ExpertLinkItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * A font is the only child accepted; the last one wins.
		 */
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final List<Element> elements = element.getChildren();
			FontDTO font = null;

			for (final Element subElement : elements) {

				try {

					// Every child name needs a registered parser; otherwise the exception is
					// wrapped below with the element name.
					final ElementParser parser = factory.getParser(subElement.getName());

					final Object ref = parser.parse(subElement, factory).getObject();

					if (ref instanceof FontDTO) {

						font = (FontDTO) ref;

					} else {

						// Any child other than a font, including label add-ons, rejects the link
						// element.
						throw new ElementParserException("invalid child element type: " + ref);
					}

				} catch (final ParserNotRegisteredException pnre) {

					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// The text key is taken from "key", then "name", then "i18nKey", as for labels.
			String key = element.getAttributeValue("key");
			if (key == null) {
				key = element.getAttributeValue("name");
			}
			if (key == null) {
				key = element.getAttributeValue("i18nKey");
			}

			// The target comes from the form attribute; absent colour attributes hand null to
			// parseColor, and inputItem defaults to true.
			final ExpertLinkItem eli = new ExpertLinkItem(
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				key,
				element.getAttributeValue("form"),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("color")),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("colorMouseOver")),
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				font,
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));

			// Paired with the base form item type, like the other form items.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class, eli);
		}
	}
}
