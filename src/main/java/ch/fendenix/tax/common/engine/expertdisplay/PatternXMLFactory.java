/*
 * Reads a fill pattern's size, distance and color into a PatternDTO, with defaults of 0.5, 1 and
 * black.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * XMLFactory for the creation of PatternDTO instances.
 */
public class PatternXMLFactory implements ElementParser {

	private static final ColorDTO BLACK = new ColorDTO(0, 0, 0);

	@NonNull
	@Override
	public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

		// Unlike FontXMLFactory, the black default is handed to parseColor rather than checked
		// here.
		return new ClassObjectPair(ExpertDisplayInfoDTO.PatternDTO.class, new ExpertDisplayInfoDTO.PatternDTO(ExpertDisplayUtil.getFloat(element.getAttributeValue("size"), 0.5f),
			ExpertDisplayUtil.getFloat(element.getAttributeValue("distance"), 1), ExpertDisplayUtil.parseColor(element.getAttributeValue("color"), BLACK)));
	}
}
