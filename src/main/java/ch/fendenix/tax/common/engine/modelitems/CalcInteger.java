/*
 * Computes a readonly whole-number value that is re-evaluated when a referenced item reports a
 * data change. Like the general calc, it runs its items in order on a fresh stack and takes the
 * top entry. Double and Float results are rounded before they are stored. State-change events get
 * no handling of their own here, and external setValue calls are discarded. The XML factory
 * collects calc items and validators from child elements and rejects delete validators and any
 * other child types.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.ComplexCalcItem;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.engine.validators.Delete;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CalcInteger extends LogicModelItem {

	private final List<CalcItem> calcItems;

	public CalcInteger(
		final String name,
		final String persistenceKeyTemplate,
		final List<CalcItem> calcItems,
		final String doImport) {

		// The item is always readonly, and readonly-if-transparent and barcode are always false,
		// whatever the XML says.
		super(name, null, persistenceKeyTemplate, true, doImport, false, false, new SimpleValuePersistenceHint());
		this.calcItems = calcItems;
	}

	@Override
	public void additionalInitializeReferences(final Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		for (CalcItem ci : calcItems) {
			// References register this item as listener with table references disabled; other
			// non-complex items need no setup.
			if (ci instanceof Reference) {
				((Reference)ci).registerListenerOnReference(logicModel, this, false);
			} else if (ci instanceof ComplexCalcItem) {
				((ComplexCalcItem)ci).initializeReferences(logicModel, this);
			}
		}
	}

	@Override
	public void setValue(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull final String dataModelKey,
		@NonNull final ModelItemDTO modelItemDTO,
		@Nullable final String changedEventsOnlyOutsideOfThisTable) {

		// das Setzen von Werten in CalcInteger ist nicht erlaubt: diese sind readonly und werden automatisch hier berechnet

	}

	@Override
	public void dataChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		final String dmk = EngineUtil.mergeModelKey(this.getName(), dataModelKey);

		// A null prefix never suppresses a recalculation; a merged key under the changed table-row
		// prefix returns without storing anything.
		if (changedEventsOnlyOutsideOfThisTable != null && dmk.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			// diese Berechnung soll auf Änderungen der *geänderten* Tablezeile keine Reclaculations der Model auslösen
			return;
		}

		final FastStack stack = new FastStack();
		for (final CalcItem ci : calcItems) {
			try {
				// Items receive the caller's key, while the result is stored under the merged key
				// dmk below.
				ci.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				// Only runtime exceptions are caught; they are rethrown as
				// IllegalArgumentException naming the key, without the item's position.
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}
		final Object value;
		// An empty stack, for example with no calc items, stores null; entries below the top are
		// discarded.
		if (!stack.isEmpty()) {
			value = stack.pop();
		} else {
			value = null;
		}
		Object calcIntegerValue = value;
		// Math.round(double) returns a long, so fractional results are stored as Long: 2.5 becomes
		// 3, -2.5 becomes -2 and 2.4 becomes 2. Integers, other numbers and null pass through
		// unchanged.
		if (calcIntegerValue instanceof Double || calcIntegerValue instanceof Float) {
			calcIntegerValue = Math.round(((Number)calcIntegerValue).doubleValue());
		}
		super.setValue(dataModel, dmk, new ModelItemDTO(calcIntegerValue), changedEventsOnlyOutsideOfThisTable);
	}

	public static class XMLFactory implements ElementParser {

		public XMLFactory() {
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<CalcItem> calcItems = new ArrayList<>();
			List<Validator> validators = new ArrayList<>();

			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof CalcItem) {
						calcItems.add((CalcItem)ref);
					} else if (ref instanceof Validator) {
						// Delete validators are refused for computed items, and the error appends
						// the element's name.
						if (ref instanceof Delete) {
							throw new ElementParserException("delete validators are not allowed inside of a CalcItem!!!!" + element.getAttributeValue("name"));
						}
						validators.add((Validator)ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			Engine.setMax(element, validators);
			Engine.setMin(element, validators);
			Engine.setMandatory(element, validators);
			Engine.setNotNegative(element, validators);

			// Only name, pKey and import are read, because this type takes no barcode or event
			// flags.
			CalcInteger result = new CalcInteger(
				element.getAttributeValue("name"),
				element.getAttributeValue("pKey"),
				calcItems,
				element.getAttributeValue("import"));
			for (Validator v : validators){
				result.addValidator(v);
			}
			return new ClassObjectPair(CalcInteger.class, result);
		}
	}
}
