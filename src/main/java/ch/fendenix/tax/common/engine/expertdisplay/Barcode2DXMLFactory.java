/*
 * Parses one 2D barcode symbol element into a Barcode2DDTO holding just its x and y offset inside
 * the container, converted to pixels.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * XMLFactory for the position of one 2D barcode symbol inside its e-barcode2d-container, relative
 * to the container.
 */
public class Barcode2DXMLFactory implements ElementParser {

	@NonNull
	@Override
	public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

		// Only x and y are read; other attributes and child elements are ignored. The container's
		// factory accepts a child only if the parsed object is a Barcode2DDTO.
		return new ClassObjectPair(ExpertDisplayInfoDTO.Barcode2DDTO.class, new ExpertDisplayInfoDTO.Barcode2DDTO(
			ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("y"))));
	}
}
