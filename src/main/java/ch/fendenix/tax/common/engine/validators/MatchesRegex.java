/*
 * Marks a field with an error when its string value does not match a regular expression. The
 * expression comes from the XML attribute regex and the message key from the attribute message;
 * there are no references to register.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class MatchesRegex implements Validator {

	private final String regex;
	private final String message;

	/**
	 *
	 * @param regex     a valid regulary expression
	 * @param message   the message key of a message that will be shown in case of failure.
	 */
	public MatchesRegex(String regex, String message) {
		this.regex = regex;
		this.message = message;
	}


	@Override
	public @NonNull ModelItemDTO validate(
			final ProtectedMap dataModel,
			final @NonNull String dataModelKey,
			@NonNull ModelItemDTO modelItemDTO) {
		Object value = modelItemDTO.getValue();
		// Only String values are checked; null and values of other types pass unchanged.
		if(value instanceof String){
			String strValue = (String) value;

			// String.matches needs the whole value to match, so with the regex [0-9]{4} the value
			// 12345 fails while 1234 passes.
			if(!strValue.matches(this.regex)){
				// There is no warning setting here; a mismatch always gets the same clone codes
				// and no message value.
				modelItemDTO = modelItemDTO.clone(4,
						this.message,
						null,
						4);
			}
		}
		return modelItemDTO;
	}

	@Override
	public void initializeReferences(final @NonNull Map<String, LogicModelItem> logicModel, final @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		//nothing
	}


	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			String regex = element.getAttributeValue("regex");
			String message = element.getAttributeValue("message");
			MatchesRegex instance = new MatchesRegex(regex, message);

			return new ClassObjectPair(MatchesRegex.class, instance);

		}

	}

}
