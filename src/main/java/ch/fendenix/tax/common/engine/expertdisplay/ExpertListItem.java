/*
 * Models a block of text rows on a form. XMLFactory collects row children, which are any
 * ExpertListRowContent, plus an optional font. At request time getItemDTO asks each child for its
 * row DTOs and flattens them in order into one ListDTO. The request's default font is used when no
 * font child was given. A child may expand to several rows, as an iterator does once per table
 * entry, so the number of DTO rows can differ from the number of children.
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
 * ExpertFormDisplayModelItem for a list of text rows (labels, values, rows per table entry), one
 * below the other. Printed lines are wrapped at maxChars.
 */
public class ExpertListItem extends ExpertFormDisplayModelItem {

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final int rowHeight;

	private final int maxChars;

	private final FontDTO font;

	private final ColorDTO bgColor;

	/**
	 * Null when the element had no row children; getItemDTO then sends an empty row list.
	 */
	private final List<ExpertListRowContent> rows;

	public ExpertListItem(final int x, final int y, final int width, final int height, final int rowHeight, final int maxChars, final FontDTO font,
		final ColorDTO bgColor, final List<ExpertListRowContent> rows, final int printMode, final boolean inputItem, final Set<String> languages) {

		super(languages, printMode, inputItem);

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.rowHeight = rowHeight;
		this.maxChars = maxChars;
		this.font = font;
		this.bgColor = bgColor;
		this.rows = rows;
	}

	@Override
	public List<ExpertListRowContent> getChildren() {
		return this.rows;
	}

	/**
	 * The rows of all children, in order. A child giving null (nothing to show) adds no row.
	 */
	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// The row list is always created, so the DTO gets an empty list, never null, when there
		// are no rows.
		final List<ExpertDisplayInfoDTO.ListDTO.RowDTO> rowDTOs = new ArrayList<ExpertDisplayInfoDTO.ListDTO.RowDTO>();

		if (this.rows != null) {

			for (final ExpertListRowContent row : this.rows) {

				// One child may give several rows; for example, an iterator over a table with
				// three shown entries gives its nested rows three times.
				final List<? extends ExpertDisplayInfoDTO.ListDTO.RowDTO> dtos = row.getRowDTOs(requestContext);

				if (dtos != null) {

					// Rows from one child stay together and follow the rows of the preceding
					// children.
					rowDTOs.addAll(dtos);
				}
			}
		}

		return new ExpertDisplayInfoDTO.ListDTO(this.x, this.y, this.width, this.height, this.rowHeight,
			this.font == null ? requestContext.getDefaultFont() : this.font, this.bgColor, rowDTOs, this.getPrintMode(),
			this.getUniqueItemIdentifier(), this.maxChars);
	}

	/**
	 * XMLFactory for the creation of {@link ExpertListItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * Children are list rows (e-list-label, e-list-value, e-list-iterator) and a font; the last
		 * font wins.
		 */
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final List<Element> elements = element.getChildren();
			List<ExpertListRowContent> rows = null;
			FontDTO font = null;

			for (final Element subElement : elements) {

				try {

					final ElementParser parser = factory.getParser(subElement.getName());

					final Object ref = parser.parse(subElement, factory).getObject();

					// Rows keep document order; the list is created only on the first row, so an
					// element without rows leaves it null.
					if (ref instanceof ExpertListRowContent) {

						if (rows == null) {

							rows = new ArrayList<ExpertListRowContent>();
						}

						rows.add((ExpertListRowContent) ref);

					} else if (ref instanceof FontDTO) {

						font = (FontDTO) ref;

					} else {

						// Any child that is neither a row nor a font rejects the list element.
						throw new ElementParserException("invalid child element type: " + ref);
					}

				} catch (final ParserNotRegisteredException pnre) {

					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// Without maxChars printed lines are never wrapped.
			final ExpertListItem eli = new ExpertListItem(
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("rowHeight")),
				ExpertDisplayUtil.getInt(element.getAttributeValue("maxChars"), Integer.MAX_VALUE),
				font,
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
				rows,
				ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem")),
				ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true),
				ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang")));

			// Paired with the base form item type, like the other form items.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class, eli);
		}
	}
}
