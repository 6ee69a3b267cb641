/*
 * Flags a field when a sequence of calc items, evaluated against the data model, leaves Boolean
 * true on top of a stack. The nested XMLFactory builds the validator from the child elements (the
 * items) and the message, message-ref and warning attributes. initializeReferences registers
 * listeners for the referenced items. validate then runs the items and returns a marked clone of
 * the dto, or the dto itself when the condition is not met.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class GenericValidator implements Validator {

	private final List<CalcItem> calcItems;    // list of CalcItems processed in order to get the result
	private final boolean warning;             // indicator if this is an error or a warning, defaults to error
	private final String  messageKey;          // message key used if the calculated result is true
	private static final String DEFAULT_WARNING_KEY = "warning.missing.data.default";
	private static final String DEFAULT_ERROR_KEY = "error.missing.data.default";
	private final String messageRef;        // reference to a field whose value is passed along with the message

	public GenericValidator(List<CalcItem> calcItems, boolean warning, String messageKey, final String messageRef) {
		this.calcItems = calcItems;
		this.warning = warning;
		this.messageKey = messageKey;
		this.messageRef = messageRef;
	}

	/**
	 * Initializes all CalcItems for all Reference or ComplexCalcItems in the list
	 */
	@Override
	public void initializeReferences(final @NonNull Map<String, LogicModelItem> logicModel, final @NonNull LogicModelItem logicModelItem)
		throws InvalidModelException {
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}

	}

	/**
	 * Returns a copy of the dto marked with an error or warning if the calculated result is true, otherwise the original dto
	 */
	@Override
	@SuppressWarnings("PMD.AvoidReplaceMethod")
	public @NonNull ModelItemDTO validate(
			final ProtectedMap dataModel,
			final @NonNull String dataModelKey,
			@NonNull ModelItemDTO modelItemDTO) {
		// A fresh stack per call keeps calls independent. The items run in list order, each
		// reading from and pushing onto this stack, so the value left on top is the test result.
		FastStack stack = new FastStack();

		for (CalcItem calcItem : calcItems) {
			try {
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		Object value = null;

		// If no item pushed anything, value stays null and the dto is returned unchanged.
		if (!stack.isEmpty()) {
			value = stack.pop();
		}

		// Only a Boolean true flags the dto; false, null or a non-Boolean such as a number leaves
		// it untouched.
		if(value instanceof Boolean &&((Boolean) value).booleanValue()){
			if (this.messageRef != null){
				// The referenced key is resolved against the current data model key. If that field
				// is absent the message value stays Boolean.TRUE; otherwise its value, possibly
				// null, replaces it.
				ModelItemDTO modelItemDTOValue = dataModel.get(EngineUtil.mergeModelKey(messageRef, dataModelKey));
				if (modelItemDTOValue != null) {
					value = modelItemDTOValue.getValue();
				}
			}
			// Warnings and errors differ only in the default key and the codes passed to clone; a
			// null message key falls back to the matching default.
			if (this.warning) {
				String msg = (this.messageKey == null ? DEFAULT_WARNING_KEY : this.messageKey);
				modelItemDTO = modelItemDTO.clone(2,
					msg,
					value,
					2);
			} else {
				String msg = (this.messageKey == null ? DEFAULT_ERROR_KEY : this.messageKey);
				modelItemDTO = modelItemDTO.clone(4,
					msg,
					value,
					4);
			}

		}
		return modelItemDTO;
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("PMD.AvoidReplaceMethod")
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			// Each child element is parsed by the parser registered under its name and must yield
			// a CalcItem. Document order is kept because the items later run in sequence on one
			// stack.
			List<CalcItem> calcItems = new ArrayList<>();
			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof CalcItem) {
						calcItems.add((CalcItem) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			String tmpMessageKey = element.getAttributeValue("message");
			String tmpMessageRef = element.getAttributeValue("message-ref");
			boolean tmpWarning = false; //Standard is Error
			if (element.getAttribute("warning") != null) {
				// Boolean.valueOf yields true only for the text true in any case, so a value like
				// yes or 1 keeps the default of error.
				tmpWarning = Boolean.valueOf(element.getAttributeValue("warning")).booleanValue();
			}
			GenericValidator result = new GenericValidator(calcItems, tmpWarning, tmpMessageKey, tmpMessageRef);

			return new ClassObjectPair(Mandatory.class, result);
		}
	}
}
