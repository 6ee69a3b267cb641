/*
 * Switches an item to the transparent state when a condition built from calc items yields the
 * Boolean this instance expects, or yields nothing while apply-if-null is set. Its XMLFactory
 * carries the expected Boolean from its own constructor, not from the element, and reads the calc
 * items from child elements and apply-if-null from an attribute. As a PreselectionValidator it
 * also exposes the expected Boolean and, when the condition is a single reference, that reference.
 * initializeReferences must register listeners before validate evaluates the items.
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
 * Validator that marks the item as transparent if the result of the calc items specified in getCalcItems() matches
 * the value of the getBooleanExpression() method, or if the result is null and apply-if-null is set.
 */
public class Transparent implements Validator, PreselectionValidator {

	/**
	 * The condition result that triggers transparency; false lets the same items express the
	 * inverse condition.
	 */
	private final boolean booleanExpression;

	private final List<CalcItem> calcItems;

	/**
	 * Makes an empty condition result, i.e. an empty stack, count as a match.
	 */
	private final boolean applyIfNull;


	public Transparent(List<CalcItem> calcItems, boolean booleanExpression, boolean applyIfNull) {
		this.calcItems = calcItems;
		this.booleanExpression = booleanExpression;
		this.applyIfNull = applyIfNull;
	}

	@Override
	public void initializeReferences(@NonNull Map<String,LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		for (CalcItem ci : calcItems) {
			if (ci instanceof Reference) {
				((Reference) ci).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem) ci).initializeReferences(logicModel, logicModelItem);
			}
		}
	}

	/**
	 * Returns the list held by this instance, not a copy, so changes through it alter the
	 * condition.
	 */
	public List<CalcItem> getCalcItems() {
		return calcItems;
	}

	@Override
	public boolean getBooleanExpression() {
		return this.booleanExpression;
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		FastStack stack = new FastStack();

		for (CalcItem calcItem : calcItems) {
			try {
				calcItem.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}

		Object value = (!stack.isEmpty()) ? stack.pop() : null;

		// With booleanExpression false: result FALSE makes the item transparent, TRUE leaves it
		// unchanged, null does so only with applyIfNull, and a non-Boolean such as a Long never
		// does.
		if (
			(value == null && this.applyIfNull)
			||
			(value instanceof Boolean && ((Boolean) value).booleanValue() == this.booleanExpression)
			) {
			// Only the state changes; the parameter variable is reused to hold the clone.
			modelItemDTO = modelItemDTO.clone(ModelItemDTO.STATE_TRANSPARENT);
		}

		return modelItemDTO;
	}

	@Override
	public Reference getPreselectItemReference() {
		// return the reference if there is only one item and it is a reference
		if (getCalcItems().size() == 1) {
			CalcItem ci = getCalcItems().iterator().next();
			if (ci instanceof Reference) {
				return (Reference) ci;
			}
		}
		// Two or more items, or a single item that is not a Reference, give null.
		return null;
	}

	public static class XMLFactory implements ElementParser {

		private final boolean booleanExpression;

		/**
		 * The expected Boolean is fixed per factory instance and copied into every Transparent it
		 * builds.
		 */
		public XMLFactory(boolean booleanExpression) {
			this.booleanExpression = booleanExpression;
		}

		@Override
		@NonNull
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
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

			boolean applyIfNull = false;
			// Absent attribute keeps applyIfNull false; a present one is true only for "true" in
			// any letter case.
			String applyIfNullStr = element.getAttribute("apply-if-null");
			if (applyIfNullStr != null) {
				applyIfNull = Boolean.valueOf(applyIfNullStr);
			}

			Transparent result = new Transparent(calcItems, this.booleanExpression, applyIfNull);

			return new ClassObjectPair(Transparent.class, result);
		}
	}
}
