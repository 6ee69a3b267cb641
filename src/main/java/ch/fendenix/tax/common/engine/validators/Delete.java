/*
 * Clears the validated item's value, and through its logic model item its sub-values, when a
 * condition matches, and can queue a delete warning. The condition is the top of the stack after
 * evaluating calcItems, or the item's own value when there are none. It matches a Boolean equal to
 * booleanExpression, or a null value when applyIfNull is set. The nested XMLFactory builds
 * instances from an XML element, turning each child into a CalcItem through the registered parsers
 * and reading the apply-if-null, message and no-message attributes. initializeReferences must run
 * before validate, because it stores the item used for deletion.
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
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Delete implements Validator {

	private final List<CalcItem> calcItems;

	/**
	 * The Boolean result that triggers deletion, so the same class serves both delete-if-true and
	 * delete-if-false.
	 */
	private final boolean booleanExpression;

	/**
	 * When set, a null condition result also triggers deletion.
	 */
	private final boolean applyIfNull;

	/**
	 * Null disables the warning; XMLFactory turns an empty message into null.
	 */
	private final String messageKey;

	private LogicModelItem lmi;


	public Delete(List<CalcItem> calcItems, boolean booleanExpression, boolean applyIfNull, String messageKey) {
		this.calcItems = calcItems;
		this.booleanExpression = booleanExpression;
		this.applyIfNull = applyIfNull;
		this.messageKey = messageKey;
	}

	@Override
	public void initializeReferences(@NonNull Map<String, LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		for (CalcItem ci : this.calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
		this.lmi = logicModelItem;
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {

		// When active validations are not allowed, nothing is deleted and the input is returned
		// unchanged.
		if (!dataModel.allowActiveValidations()) {
			return modelItemDTO;
		}

		Object value;
		// A null or empty list makes the item's own value the condition; for example, a stored
		// false with booleanExpression false deletes.
		if ((calcItems != null) && !calcItems.isEmpty()) {
			FastStack stack = new FastStack();
			for (CalcItem calcItem : calcItems) {
				try {
					calcItem.evaluate(dataModel, stack, dataModelKey);
				} catch (RuntimeException rte) {
					throw new IllegalArgumentException("Error evaluating CalcItem: " //$NON-NLS-1$
						+ dataModelKey, rte);
				}
			}
			value = (!stack.isEmpty() ? stack.pop() : null);
		} else {
			value = modelItemDTO.getValue();
		}

		// Non-null values that are not Boolean never match.
		if (((value == null) && applyIfNull) ||
			(value instanceof Boolean && ((Boolean) value).booleanValue() == booleanExpression)) {
			// Sub-values are deleted first, and the returned flag decides below whether a warning
			// is shown.
			final boolean deleteSubValues = lmi.deleteSubValues(dataModel, dataModelKey, false, null);
			final boolean deleteThisValue = modelItemDTO.getValue() != null;

			// A value that is already null keeps the same DTO instead of a new clone.
			if (deleteThisValue) {
				modelItemDTO = modelItemDTO.clone(null);
			}

			if (messageKey != null && !messageKey.isEmpty()) {
				final boolean showMessage;
				// A sub-value deletion always warns; otherwise modules and tables never warn, and
				// other items warn only when their own value was cleared, they are not read-only
				// and the DTO is touched.
				if (deleteSubValues) {
					showMessage = true;
				} else {
					if ((lmi instanceof Module) || (lmi instanceof LogicModelItem.TableItem)) {
						showMessage = false;
					} else {
						showMessage = deleteThisValue && !lmi.isReadonly() && modelItemDTO.isTouched();
					}
				}
				if (showMessage) {
					final MessageItemDTO mi = new MessageItemDTO(messageKey, null, 2);
					dataModel.addDeleteWarning(mi);
				}
			}
		}
		return modelItemDTO;
	}


	/**
	 * booleanExpression is fixed per factory instance, so each polarity needs its own factory.
	 */
	public static class XMLFactory implements ElementParser {

		private final boolean booleanExpression;


		public XMLFactory(boolean booleanExpression) {
			this.booleanExpression = booleanExpression;
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<CalcItem> calcItems = new ArrayList<>();

			@SuppressWarnings("unchecked")
			List<Element> elements = element.getChildren();
			// Each child is parsed by the parser registered under its element name; an unknown
			// name or a result that is not a CalcItem aborts parsing.
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof CalcItem) {
						calcItems.add((CalcItem) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref); //$NON-NLS-1$
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " //$NON-NLS-1$
						+ subElement.getName(), pnre);
				}
			}

			// Any ref attribute is rejected with an error instead of being used.
			if (element.getAttributeValue("ref") != null) { //$NON-NLS-1$
				throw new ElementParserException("ref attribute is deprecated in delete validators (" + element.getAttributeValue("ref") + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}

			boolean applyIfNull = false;
			String applyIfNullStr = element.getAttribute("apply-if-null"); //$NON-NLS-1$
			if (applyIfNullStr != null) {
				// Boolean.valueOf yields true only for "true", ignoring case; any other text means
				// false.
				applyIfNull = Boolean.valueOf(applyIfNullStr);
			}

			String message = element.getAttributeValue("message"); //$NON-NLS-1$
			// An empty message counts as no message.
			if ((message != null) && message.isEmpty()) {
				message = null;
			}
			if (message == null) {
				// Boolean.valueOf(null) is false, so an element with neither message nor
				// no-message fails; the error names the parent element and its name attribute.
				Boolean b = Boolean.valueOf(element.getAttributeValue("no-message")); //$NON-NLS-1$
				if (!b) {
					StringBuilder sb = new StringBuilder(element.getParent().getName());
					sb.append(" ("); //$NON-NLS-1$
					sb.append(element.getParent().getAttribute("name")); //$NON-NLS-1$
					sb.append(")"); //$NON-NLS-1$
					sb.append(" - Delete Validator: "); //$NON-NLS-1$
					throw new ElementParserException(sb.toString() + "no-message attribute must be true, if no message is defined"); //$NON-NLS-1$
				}
			}
			Delete result = new Delete(calcItems, booleanExpression, applyIfNull, message);
			return new ClassObjectPair(result.getClass(), result);
		}
	}
}
