/*
 * Models a readonly computed value that is recalculated whenever a referenced item reports a data
 * change, and also a state change when listenToStateEvents is set. Each recalculation runs the
 * calc items in list order against one fresh stack and stores the top entry. During reference
 * initialization, each Reference item registers this calc as a listener. The public setValue is a
 * no-op, so dataChanged writes through setValueInternal instead. The XML factory collects calc
 * items and validators from child elements, rejects delete validators, and maps attributes to the
 * constructor flags.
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

public class Calc extends LogicModelItem {

	/**
	 * Run front to back against one shared stack, so the order of the list affects the result.
	 */
	private final List<CalcItem> calcItems;
	private final boolean listenToStateEvent;
	/**
	 * Passed to each Reference when it registers this calc as listener; taken from the
	 * allow-table-refs attribute.
	 */
	private final boolean referenceIntoTables;

	public Calc(
		final String name,
		final String persistenceKeyTemplate,
		final List<CalcItem> calcItems,
		final String doImport,
		final boolean barcode,
		final boolean listenToStateEvents,
		final boolean referenceIntoTables) {

		// The readonly argument is always true and readonly-if-transparent always false, whatever
		// the XML says.
		super(name, null, persistenceKeyTemplate, true, doImport, false, barcode, new SimpleValuePersistenceHint());
		this.calcItems = calcItems;
		this.listenToStateEvent = listenToStateEvents;
		this.referenceIntoTables = referenceIntoTables;
	}

	@Override
	public void additionalInitializeReferences(final Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		for (CalcItem ci : calcItems) {
			// Items that are neither References nor ComplexCalcItems get no initialization.
			if (ci instanceof Reference) {
				((Reference)ci).registerListenerOnReference(logicModel, this, referenceIntoTables);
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
		// das Setzen von Werten in Calcs ist nicht erlaubt: diese sind readonly und werden automatisch hier berechnet

	}

	/**
	 * Allows setting calc values internally.
	 */
	protected void setValueInternal(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull final String dataModelKey,
		@NonNull final ModelItemDTO modelItemDTO,
		@Nullable final String changedEventsOnlyOutsideOfThisTable) {
		// Calls the base implementation directly, bypassing the no-op override above; dataChanged
		// stores its result this way.
		super.setValue(dataModel, dataModelKey, modelItemDTO, changedEventsOnlyOutsideOfThisTable);
	}

	@Override
	public void stateChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		// With listenToStateEvents off, state changes of referenced items are ignored and only
		// data changes trigger a recalculation.
		if (this.listenToStateEvent) {
			dataChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
		}
	}

	@Override
	public void dataChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {

		final String dmk = EngineUtil.mergeModelKey(this.getName(), dataModelKey);

		// A null prefix never suppresses a recalculation; when the merged key starts with the
		// prefix, the method returns and the stored value stays unchanged.
		if (changedEventsOnlyOutsideOfThisTable != null && dmk.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			// diese Berechnung soll auf Änderungen der *geänderten* Tablezeile keine Recalculations der Model auslösen
			return;
		}

		// Each recalculation gets a new stack, so no leftovers from an earlier run can affect it.
		FastStack stack = new FastStack();
		int idx = 0;

		for (final CalcItem ci : calcItems) {
			try {
				ci.evaluate(dataModel, stack, dmk);
				// idx counts only items that completed, so in the message it equals the zero-based
				// position of the failing item; for example, a failure in the third item reports
				// index 2.
				idx++;
			} catch (Exception e) {
				throw new RuntimeException(String.format("Execution exception for calc item %s (index: %d) on item: %s", ci, idx, dmk), e);
			}
		}
		final Object value;
		// Only the top entry is used and anything below it is discarded; an empty stack, for
		// example with no calc items, stores null.
		if (!stack.isEmpty()) {
			value = stack.pop();
		} else {
			value = null;
		}
		setValueInternal(dataModel, dmk, new ModelItemDTO(value), changedEventsOnlyOutsideOfThisTable);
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
						// Delete validators are refused for calcs, and the message appends the
						// element's name attribute.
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

			// A missing barcode, listenToStateEvents or allow-table-refs attribute becomes false
			// through Boolean.valueOf.
			Calc result = new Calc(
				element.getAttributeValue("name"),
				element.getAttributeValue("pKey"),
				calcItems,
				element.getAttributeValue("import"),
				Boolean.valueOf(element.getAttributeValue("barcode")),
				Boolean.valueOf(element.getAttributeValue("listenToStateEvents")),
				Boolean.valueOf(element.getAttributeValue("allow-table-refs")));
			for (Validator v : validators){
				result.addValidator(v);
			}
			return new ClassObjectPair(Calc.class, result);

		}

	}

}
