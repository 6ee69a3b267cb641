/*
 * Builds a fixed image item from an element's attributes and wraps it in a SimpleFormElement, so
 * the same ImageDTO is returned for every request.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * XMLFactory for the creation of image SimpleFormElements instances.
 */
public class ImageXMLFactory implements ElementParser {

	@NonNull
	@Override
	public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

		final String fileName = element.getAttributeValue("fileName");

		final Set<String> languages = ExpertDisplayUtil.parseLanguages(element.getAttributeValue("lang"));
		// printMode is stored both in the DTO and in the wrapper.
		final int printMode = ExpertDisplayUtil.parseOutputMode(element.getAttributeValue("printItem"));
		final boolean inputItem = ExpertDisplayUtil.getBoolean(element.getAttributeValue("inputItem"), true);

		// page defaults to 1, and the identifier is generated from this class's name.
		final ExpertDisplayInfoDTO.ImageDTO item = new ExpertDisplayInfoDTO.ImageDTO(ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
			ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
			ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")),
			fileName,
			ExpertDisplayUtil.getInt(element.getAttributeValue("page"), 1),
			printMode, ExpertDisplayUtil.generateUniqueItemIdentifier(ImageXMLFactory.class.getName()));

		// Registered as ExpertFormDisplayModelItem, like the other form items.
		return new ClassObjectPair(ExpertFormDisplayModelItem.class, new SimpleFormElement(item, languages, printMode, inputItem));
	}
}
