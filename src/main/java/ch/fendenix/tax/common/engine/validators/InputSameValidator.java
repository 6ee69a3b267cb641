/*
 * Flags a field whose value differs from the value of another referenced field in the data model.
 * The nested XMLFactory reads the reference from the child elements and reads the warning and
 * message attributes. initializeReferences registers a listener on the other field, and validate
 * compares the two values.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class InputSameValidator implements Validator {

	private final Reference refOtherField;    // the reference to the other field to compare with
	private final boolean warning;            // indicator if this is an error or a warning, defaults to error
	private final String  messageKey;         // message key used if the values differ

	public InputSameValidator(Reference refOtherField, boolean warning, String messageKey) {
		this.refOtherField = refOtherField;
		this.warning = warning;
		this.messageKey = messageKey;
	}

	/**
	 * Registers a listener on the referenced field
	 */
	@Override
	public void initializeReferences(final @NonNull Map<String, LogicModelItem> logicModel, final @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		refOtherField.registerListenerOnReference(logicModel, logicModelItem, false);
	}

	/**
	 * Returns a copy of the dto marked with an error or warning if both values are set and differ, otherwise the original dto
	 */
	@Override
	@SuppressWarnings("PMD.AvoidReplaceMethod")
	public @NonNull ModelItemDTO validate(final ProtectedMap dataModel,
		final @NonNull String dataModelKey,
		final @NonNull ModelItemDTO modelItemDTO) {

		// A null dto or a null value is returned unchanged, so an empty field is never flagged
		// here.
		if (modelItemDTO == null || modelItemDTO.getValue() == null) {
			return modelItemDTO;
		}
		// The other field's key is resolved against the current data model key. If that field or
		// its value is absent there is nothing to compare, and no flag is set.
		ModelItemDTO midOtherField = dataModel.get(EngineUtil.mergeModelKey(refOtherField.getName(), dataModelKey) );
		if (midOtherField == null || midOtherField.getValue() == null) {
			return modelItemDTO;
		}


		// The comparison uses equals, so values of different types never match, for example
		// Integer 5 and Long 5, and strings differ on case or spaces.
		if (modelItemDTO.getValue().equals(midOtherField.getValue())) {
			return modelItemDTO;
		} else {
			ModelItemDTO result = modelItemDTO;
			// The message key is passed as is, with no default key and no message value. Warning
			// and error differ only in the codes passed to clone.
			if (this.warning) {
				result = result.clone(2,
					this.messageKey,
					null,
					2);

			} else {
				result = result.clone(4,
					this.messageKey,
					null,
					4);
			}
			return result;
		}

	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("PMD.AvoidReplaceMethod")
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			List<Element> elements = element.getChildren();
			Reference refOtherField = null;

			// Every child must parse to a Reference; if several are given, the last one is kept.
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof Reference) {
						refOtherField = (Reference) ref;
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			if (refOtherField == null) {
				throw new ElementParserException("InputSameValidator needs Reference to the Object to compare with");
			}

			boolean warning = false;
			// Only the text true, in any case, makes the validator a warning.
			if (element.getAttribute("warning") != null) {
				if (element.getAttributeValue("warning").equalsIgnoreCase("true")) {
					warning = true;
				}
			}

			String messageKey = element.getAttributeValue("message");

			InputSameValidator result = new InputSameValidator(refOtherField, warning, messageKey);

			return new ClassObjectPair(InputSameValidator.class, result);
		}
	}

}
