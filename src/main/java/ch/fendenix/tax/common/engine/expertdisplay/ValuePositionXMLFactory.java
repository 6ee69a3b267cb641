/*
 * Reads a value's position and size into a ValuePositionDTO, storing both the pixel-converted
 * numbers and the raw attribute data.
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
 * XMLFactory for the definition of value positions for free form fields
 */
public class ValuePositionXMLFactory implements ElementParser {

	@NonNull
	@Override
	public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

		// A missing x or y becomes "0" before conversion, so the pixel value and the stored
		// original setting both see the default; width and height get no such default.
		final String x = ExpertDisplayUtil.getString(element.getAttributeValue("x"), "0");
		final String y = ExpertDisplayUtil.getString(element.getAttributeValue("y"), "0");

		final ExpertDisplayInfoDTO.ValuePositionDTO valuePositionDto = new ExpertDisplayInfoDTO.ValuePositionDTO(element.getAttributeValue("value"),
			ExpertDisplayUtil.toPixel(x),
			ExpertDisplayUtil.toPixel(y),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("height")));
		// Width and height are passed as attribute objects, while x and y are passed as the
		// defaulted strings.
		valuePositionDto.setOriginalSettings(x, y, element.getAttribute("width"), element.getAttribute("height"));
		return new ClassObjectPair(ExpertDisplayInfoDTO.ValuePositionDTO.class, valuePositionDto);
	}
}
