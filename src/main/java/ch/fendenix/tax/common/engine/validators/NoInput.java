/*
 * Flags or clears an item's value whenever a condition, given as calc items evaluated on a stack,
 * ends with Boolean true. The nested XMLFactory parses child elements into those calc items and
 * reads the autocorrect, warning and message attributes that choose the reaction.
 * initializeReferences must run first so that references inside the condition register the item as
 * a listener. validate then evaluates the condition, decides whether the current value counts as
 * entered, and clones the DTO with a cleared value, a warning or an error.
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
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Validator definition that makes sure the given target has no value if the calc items evaluate to true. If the
 * target has a value, it is either cleared (autocorrect) or flagged with a warning or an error.
 */
public class NoInput implements Validator {

	/**
	 * Evaluated in list order on one shared stack; whatever is left on top afterwards is the
	 * condition result.
	 */
	private final List<CalcItem> calcItems;

	/**
	 * Checked before warning, so with both set the value is cleared and no warning is produced.
	 */
	private final boolean autoCorrect;
	private final boolean warning;
	private final String messageKey;

	private static final String DEFAULT_ERROR_KEY = "error.value.no.input.default";
	private static final String DEFAULT_WARNING_KEY = "warning.value.no.input.default";
	private static final String DEFAULT_INFO_KEY = "info.value.no.input.default";

	public NoInput(
		List<CalcItem> calcItems,
		boolean autoCorrect,
		boolean warning,
		String messageKey) {
		this.calcItems = calcItems;
		this.autoCorrect = autoCorrect;
		this.warning = warning;
		this.messageKey = messageKey;
	}

	@Override
	public void initializeReferences(@NonNull Map<String,LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		// Plain references register the owning item as a listener on their target, composite items
		// recurse into their own parts, and any other calc item is skipped.
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		ModelItemDTO result = modelItemDTO;

		// execute stack instructions to determine if the condition applies ...
		FastStack stack = new FastStack();
		for (CalcItem calcItem : calcItems) {
			try {
				// A runtime failure in any item is rewrapped with the key being validated, so the
				// failing definition can be traced to its model item.
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		// An empty stack yields null, which fails the Boolean check below, so the DTO is returned
		// untouched.
		Object value = (!stack.isEmpty()) ? stack.pop() : null;

		if (value instanceof Boolean && (Boolean) value) {
			// noInput becomes true when the value counts as entered: Boolean true, a number above
			// zero, a non-empty string, or any other non-null object.
			boolean noInput = false;

			// check if we have an input
			if (result != null && result.getValue() instanceof Boolean) {
				if( (Boolean)result.getValue()) {
					noInput = true;
				}
			} else if (result != null && result.getValue() instanceof Number) {
				// Only strictly positive numbers count, e.g. 0, 0.0 and -3 are treated as not
				// entered, while 0.01 is.
				if (((Number) result.getValue()).doubleValue() > 0.0) {
					noInput = true;
				}
			} else if (result != null && result.getValue() instanceof String) {
				if (!((String)result.getValue()).isEmpty()) {
					noInput = true;
				}
			} else if (result != null && result.getValue() != null) {
				noInput = true;
			}

			// Reached with noInput false, or a null DTO, the original DTO is returned as is.
			if (result != null && noInput) {
				// if autocorrect is set, clear the value, otherwise
				// add an error or warning
				if (autoCorrect) {
					String msg = (messageKey == null) ? DEFAULT_INFO_KEY : messageKey;
					// The value becomes null and the condition result, which is always
					// Boolean.TRUE in this branch, is passed along with the message key.
					result = result.clone(null, 1, msg, value, 2);
				} else if (warning) {
					String msg = (messageKey == null) ? DEFAULT_WARNING_KEY : messageKey;
					// Unlike autocorrect, the warning and error branches use the clone overload
					// that takes no replacement value.
					result = result.clone(2, msg, value, 2);
				} else {
					String msg = (messageKey == null) ? DEFAULT_ERROR_KEY : messageKey;
					result = result.clone(4, msg, value, 4);
				}
			}
		}

		return result;
	}

	// XML part
	public static class XMLFactory implements ElementParser {

		@Override
		@NonNull
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			// Children are parsed in document order, so the calc items keep the order the stack
			// evaluation expects.
			List<CalcItem> calcItems = new ArrayList<>();

			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					// A child parsed into anything other than a CalcItem aborts the whole element
					// with an ElementParserException.
					if (ref instanceof CalcItem) {
						calcItems.add((CalcItem) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			boolean tmpCorrect;
			// Autocorrect is off unless the attribute is present and equals "true" in any letter
			// case.
			if ((element.getAttribute("autocorrect") != null)
				&& (element.getAttributeValue("autocorrect").equalsIgnoreCase("true"))) {
				tmpCorrect = true;
			} else {
				tmpCorrect = false;
			}

			// Boolean.valueOf gives false for a missing attribute, so without warning="true" the
			// error branch is used.
			boolean tmpWarning = Boolean.valueOf(element.getAttributeValue("warning"));
			// May be null, in which case validate falls back to the default key of whichever
			// branch applies.
			String tmpMessageKey = element.getAttributeValue("message");

			NoInput result = new NoInput(calcItems, tmpCorrect, tmpWarning, tmpMessageKey);

			return new ClassObjectPair(NoInput.class, result);
		}
	}
}
