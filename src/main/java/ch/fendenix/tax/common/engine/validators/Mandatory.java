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
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Validator that either compiles to a warning or to an error if the input value is null after the execution of an
 * optional number of calcitems.
 */

public class Mandatory implements Validator {

	private final @NonNull List<CalcItem> calcItems; // list of CalcItems processed in order to get the result
	private final boolean warning; // indicator if this is an error or a warning, defaults to error
	private final @Nullable String  messageKey; // message key used if the value is missing
	private final @Nullable Reference refLabelAddOn; // Referenz auf ein (Label-) Field, das als Zusatz im Message angehaengt wird
	private static final String DEFAULT_WARNING_KEY = "warning.missing.data.default";
	private static final String DEFAULT_ERROR_KEY = "error.missing.data.default";

	/**
	 * Without calc items the stack stays empty and the result is null, so only the dto's own value
	 * decides.
	 */
	public Mandatory(boolean warning, @Nullable String messageKey, @Nullable Reference refLabelAddOn) {
		this.warning = warning;
		this.messageKey = messageKey;
		this.calcItems = new ArrayList<>();
		this.refLabelAddOn = refLabelAddOn;
	}

	public Mandatory(@NonNull List<CalcItem> calcItems, boolean warning, @Nullable String messageKey, @Nullable Reference refLabelAddOn) {
		this.calcItems = calcItems;
		this.warning = warning;
		this.messageKey = messageKey;
		this.refLabelAddOn = refLabelAddOn;
	}

	/**
	 * Initializes all CalcItems for all Reference or ComplexCalcItems in the calcItems list
	 */
	@Override
	public void initializeReferences(final @NonNull Map<String, LogicModelItem> logicModel, final @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}

		// The label field is registered like the calc items.
		if (this.refLabelAddOn != null) {
			this.refLabelAddOn.registerListenerOnReference(logicModel, logicModelItem, false);
		}

	}

	/**
	 * Returns a copy of the dto marked as missing, or with an error or warning if it was touched, when a required value
	 * is missing; otherwise the original dto
	 */
	@Override
	@SuppressWarnings("PMD.AvoidReplaceMethod")
	public @NonNull ModelItemDTO validate(
			final @NonNull ProtectedMap dataModel,
			final @NonNull String dataModelKey,
			@NonNull ModelItemDTO modelItemDTO) {

		FastStack stack = new FastStack();

		for (CalcItem calcItem : calcItems) {
			try {
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		// Only the top of the stack is used; empty means null.
		Object value = stack.isEmpty() ? null : stack.pop();

		// Flags only when the dto value is null and the result is true or null. A false or
		// non-Boolean result, e.g. a number, means the value is not required here. The inner
		// parentheses keep the true-or-null test together.
		if ((value instanceof Boolean && ((Boolean) value).booleanValue() || (value == null)) && (modelItemDTO.getValue() == null)) {

			// check if field was touched
			if (modelItemDTO.isTouched()) {
				Object labelAddOn = null;
				if (this.refLabelAddOn != null) {
					// The label field is resolved against the current data model key; a missing
					// field gives a null add-on.
					ModelItemDTO mid = dataModel.get(EngineUtil.mergeModelKey(refLabelAddOn.getName(), dataModelKey));
					if (mid != null) {
						labelAddOn = mid.getValue();
					}
				}
				if (this.warning) {
					String msg = (this.messageKey == null ? DEFAULT_WARNING_KEY : this.messageKey);
					modelItemDTO = modelItemDTO.clone(2,
						msg,
						labelAddOn,
						2);
				} else {
					String msg = (this.messageKey == null ? DEFAULT_ERROR_KEY : this.messageKey);
					modelItemDTO = modelItemDTO.clone(4,
						msg,
						labelAddOn,
						4);
				}
			}
			else {
				modelItemDTO = modelItemDTO.clone(ModelItemDTO.STATE_MISSINGVALUE);
			}

		}
		return modelItemDTO;

	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("PMD.AvoidReplaceMethod")
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull final ParserFactory factory) throws ElementParserException {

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

			//ist eine relative Referenz auf ein Feld angegeben dessen Value als ZusatzLabel im Message anghaengt werden soll?
			Reference refLabelAddOn = null;
			// The second constructor argument is true for the relative reference and false for the
			// absolute one.
			if (element.getAttribute("message-add-on-rel-ref") != null) {
				refLabelAddOn = new Reference(element.getAttributeValue("message-add-on-rel-ref"), true);
			}

			//ist eine absolute Referenz auf ein Feld angegeben dessen Value als ZusatzLabel im Message anghaengt werden soll?
			if (element.getAttribute("message-add-on-abs-ref") != null) {
				refLabelAddOn = new Reference(element.getAttributeValue("message-add-on-abs-ref"), false);
			}

			String tmpMessageKey = element.getAttributeValue("message");
			boolean tmpWarning = false; //Standard is Error
			if (element.getAttribute("warning") != null) {
				// parseBoolean is true only for "true", ignoring case; other values keep it an
				// error.
				tmpWarning = Boolean.parseBoolean(element.getAttributeValue("warning"));
			}
			Mandatory result; // NOPMD
			// Either constructor leaves calcItems non-null; an empty list takes the constructor
			// that creates its own list.
			if (!calcItems.isEmpty()) {
				result = new Mandatory(calcItems, tmpWarning, tmpMessageKey, refLabelAddOn);
			} else {
				result = new Mandatory(tmpWarning, tmpMessageKey, refLabelAddOn);
			}

			return new ClassObjectPair(Mandatory.class, result);
		}

	}
}
