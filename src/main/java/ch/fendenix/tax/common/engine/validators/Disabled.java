/*
 * Decides whether a field is disabled by evaluating an ordered list of calc items on one shared
 * stack and testing the value left on top against a configured boolean. Before validation,
 * initializeReferences registers the item as a listener on each field its calc items refer to. The
 * nested XMLFactory turns an element's child elements into the calc items and reads the
 * apply-if-null attribute, while the boolean to match is fixed per factory instance.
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
import ch.fendenix.tax.common.engine.PreselectionValidator;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Setzt das Feld disabled wenn die CalcItems diesen Wert liefern.
 */
public class Disabled implements Validator, PreselectionValidator {

	/**
	 * if the calculated expression matches this boolean, then the field is disabled
	 */
	private final boolean booleanExpression;
	/**
	 * Evaluated in list order against one stack; only the value left on top after the last item
	 * decides the outcome.
	 */
	private final List<CalcItem> calcItems;
	/**
	 * When true, an empty stack or a null result also disables the field; when false, such a
	 * result leaves it enabled.
	 */
	private final boolean applyIfNull;

	public Disabled(final List<CalcItem> calcItems, final boolean booleanExpression, final boolean applyIfNull) {
		this.calcItems = calcItems;
		this.booleanExpression = booleanExpression;
		this.applyIfNull = applyIfNull;
	}

	/**
	 * Validatoren müssen allfällige Referenzen registrieren auf die Items die sie validieren wollen.
	 */
	@Override
	public void initializeReferences(
		@NonNull final Map<String, LogicModelItem> logicModel,
		@NonNull final LogicModelItem logicModelItem) throws InvalidModelException {
		// Only plain references and complex items register listeners; any other calc item is
		// skipped here.
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
										  @NonNull ModelItemDTO modelItemDTO) {
		// A fresh stack per call, so no value carries over between validations.
		FastStack stack = new FastStack();
		for (CalcItem calcItem : calcItems) {
			try {
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				// Any runtime failure is rethrown with the data model key so the failing item can
				// be located.
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		// Values lower on the stack are ignored, and an empty stack reads as null.
		Object value = stack.isEmpty() ? null : stack.pop();
		// Example: with booleanExpression false, a result of Boolean.FALSE disables the field,
		// while Boolean.TRUE or a non-Boolean such as a number leaves the DTO as it was.
		if ((value == null && applyIfNull) ||
			(value instanceof Boolean && ((Boolean) value).booleanValue() == booleanExpression)) {

			// The disabled state comes from the result of clone, and that result is what gets
			// returned.
			modelItemDTO = modelItemDTO.clone(ModelItemDTO.STATE_DISABLED);
		}

		return modelItemDTO;
	}

	@Override
	public boolean getBooleanExpression() {
		return booleanExpression;
	}

	@Override
	public Reference getPreselectItemReference() {
		// A preselection reference exists only when the whole expression is a single reference;
		// any other shape, including an empty list, yields null.
		if (calcItems.size() == 1) {
			CalcItem ci = calcItems.iterator().next();
			if (ci instanceof Reference) {
				return (Reference) ci;
			}
		}
		return null;
	}

	/**
	 * One parser class serves both polarities: the boolean passed in at construction becomes the
	 * booleanExpression of every Disabled it builds.
	 */
	public static class XMLFactory implements ElementParser {

		private final boolean booleanExpression;

		public XMLFactory(final boolean booleanExpression) {
			this.booleanExpression = booleanExpression;
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
			throws ElementParserException {
			final List<CalcItem> calcItems = new ArrayList<>();

			final List<Element> elements = element.getChildren();
			for (final Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					// The child element's name selects its parser; an unregistered name becomes an
					// ElementParserException naming the child.
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					// Child results that are not calc items are rejected, since validate can only
					// evaluate CalcItem objects.
					if (ref instanceof CalcItem) {
						calcItems.add((CalcItem) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// Defaults to false when the attribute is absent; Boolean.valueOf yields true only for
			// "true" in any letter case, so "yes" counts as false.
			boolean applyIfNull = false;
			String applyIfNullStr = element.getAttribute("apply-if-null");
			if (applyIfNullStr != null) {
				applyIfNull = Boolean.valueOf(applyIfNullStr);
			}

			final Disabled result = new Disabled(calcItems, booleanExpression, applyIfNull);
			return new ClassObjectPair(Disabled.class, result);
		}
	}

}
