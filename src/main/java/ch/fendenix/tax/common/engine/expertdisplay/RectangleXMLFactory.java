/*
 * Builds a fixed rectangle item from an element's attributes and wraps it in a SimpleFormElement,
 * which returns the same RectangleDTO on every request.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * XMLFactory for the creation of rectangle SimpleFormElements instances.
 */
public class RectangleXMLFactory implements ElementParser {

	/**
	 * Default handed to parseColor for the borderColor attribute.
	 */
	private static final ColorDTO DEF_BORDER_COLOR = new ColorDTO(0, 0, 0);

	@NonNull
	@Override
	public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

		final Set<String> languages = ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang"));
		final int printMode = ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem"));
		final boolean inputItem = ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true);

		// Border width defaults to 1; bgColor gets no default and is parsed as given.
		final ExpertDisplayInfoDTO.RectangleDTO item = new ExpertDisplayInfoDTO.RectangleDTO(ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
			ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
			ExpertDisplayUtil.parseColor(element.getAttributeValue("borderColor"), DEF_BORDER_COLOR),
			ExpertDisplayUtil.getFloat(element.getAttributeValue("borderWidth"), 1f),
			printMode, ExpertDisplayUtil.generateUniqueItemIdentifier(RectangleXMLFactory.class.getName()));

		// Registered as ExpertFormDisplayModelItem, so it is handled like the other form items.
		return new ClassObjectPair(ExpertFormDisplayModelItem.class, new SimpleFormElement(item, languages, printMode, inputItem));
	}
}
