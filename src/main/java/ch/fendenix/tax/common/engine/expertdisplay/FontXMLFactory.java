/*
 * Turns a font element's attributes into a FontDTO. The defaults are black text, size 10, no
 * character spacing and a line height equal to the size.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * XMLFactory for the creation of FontDTO instances.
 */
public class FontXMLFactory implements ElementParser {

	private static final ColorDTO BLACK = new ColorDTO(0, 0, 0);

	@NonNull
	@Override
	public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

		// style bits: 1 = bold, 2 = italic, 4 = underlined
		int style = 0;
		String styleStr = element.getAttributeValue("style");

		// Words are matched as substrings after lowercasing, so "Bold Italic" gives 1|2 = 3;
		// unknown words are ignored.
		if (styleStr != null && !styleStr.isEmpty()) {

			styleStr = styleStr.toLowerCase();

			if (styleStr.contains("bold")) {

				style |= 1;
			}

			if (styleStr.contains("italic")) {

				style |= 2;
			}

			if (styleStr.contains("underlined")) {

				style |= 4;
			}
		}

		// Only a present, non-empty color attribute replaces the black default.
		ColorDTO color = BLACK;
		String colorStr = element.getAttributeValue("color");

		if (colorStr != null && !colorStr.isEmpty()) {
			color = ExpertDisplayUtil.parseColor(colorStr);
		}

		float size = ExpertDisplayUtil.getFloat(element.getAttributeValue("size"), 10f);
		float leading = size;
		// Tests whether the attribute exists, not its value. line-height goes through pixel
		// conversion, while size is read as a plain float.
		if (element.getAttribute("line-height") != null) {
			leading = ExpertDisplayUtil.toPixelFloat(element.getAttributeValue("line-height"));
		}

		return new ClassObjectPair(FontDTO.class, new FontDTO(element.getAttributeValue("name"), size, style, color,
			ExpertDisplayUtil.getFloat(element.getAttributeValue("charSpace"), 0f), leading));
	}
}
