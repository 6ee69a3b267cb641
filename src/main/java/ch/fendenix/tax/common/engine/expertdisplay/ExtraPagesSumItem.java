/*
 * Holds the layout of an extra-pages-sum entry of a table: a pixel-positioned box with an optional
 * font, background and alignment, and no children. The nested XMLFactory reads the attributes and
 * an optional font child into the constructor. getDTO then takes a column font and alignment,
 * which fill in whatever this item left unset. The resulting DTO is built the same way on every
 * call and does not depend on any request data.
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

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ExtraPagesSumItem extends ExpertDisplayModelItem {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	/**
	 * -1 means unset, so getDTO uses the column's alignment instead.
	 */
	private final int alignment;

	private final FontDTO font;

	private final ColorDTO bgColor;

	public ExtraPagesSumItem(final int x, final int y, final int width, final int height, final FontDTO font,
		final ColorDTO bgColor, final int alignment, final int printMode, final boolean inputItem, final Set<String> languages) {

		super(languages, printMode, false);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.alignment = alignment;
		this.font = font;
		this.bgColor = bgColor;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		return Collections.emptyList();
	}

	/**
	 * Example: with alignment -1 and font null, the DTO gets colFont and colAlign; any alignment
	 * of 0 or more is kept as given.
	 */
	public ExpertDisplayInfoDTO.TableDTO.ExtraPagesSumDTO getDTO(final FontDTO colFont, final int colAlign) {

		return new ExpertDisplayInfoDTO.TableDTO.ExtraPagesSumDTO(this.x, this.y, this.width, this.height,
			this.font == null ? colFont : this.font, this.bgColor, this.alignment < 0 ? colAlign : this.alignment,
			this.getPrintMode(), this.getUniqueItemIdentifier());
	}

	/**
	 * XMLFactory for the creation of {@link ExtraPagesSumItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * Only font children are allowed. A later font replaces an earlier one, and any other
		 * child type aborts parsing.
		 */
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final List<Element> elements = element.getChildren();
			FontDTO font = null;

			for (final Element subElement : elements) {

				try {

					final String subElementName = subElement.getName();

					final ElementParser parser = factory.getParser(subElementName);

					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();

					if (ref instanceof FontDTO) {

						font = (FontDTO) ref;

					} else {

						throw new ElementParserException("invalid child element type: " + ref);
					}

				} catch (final ParserNotRegisteredException pnre) {

					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// A missing or empty halign leaves -1 so the column alignment applies later, whereas
			// ExpertWizardLinkItem passes the attribute straight to parseHAlignment.
			int halign = -1;
			final String align = element.getAttributeValue("halign");

			if (align != null && !align.isEmpty()) {

				halign = ExpertDisplayUtil.parseHAlignment(align);
			}

			// Registered under its own class, unlike the form items built by the other factories,
			// which register under ExpertFormDisplayModelItem.
			return new ClassObjectPair(ExtraPagesSumItem.class,
				(new ExtraPagesSumItem(ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
					ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
					ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
					ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
					font,
					ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
					halign,
					ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem"), 8),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
					ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")))));
		}
	}
}
