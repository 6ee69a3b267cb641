/*
 * Conditional calc item that evaluates a test, either read from a referenced field or computed by
 * its own item list. It then runs the then or else items on the caller's stack, so their results
 * become part of the enclosing calculation. The nested XMLFactory builds it from test, then and
 * else child elements plus an optional test attribute, rejecting duplicates, unknown children and
 * a missing test or then part. initializeReferences walks all three lists and the test reference
 * so that listeners are registered for every field they use.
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
import ch.fendenix.tax.common.engine.calcitems.AbsRef;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public final class IfThenElse implements ComplexCalcItem {

	/**
	 * testItems is null when the test attribute is given; after parsing, thenItems is non-empty
	 * and elseItems is never null.
	 */
	private final List<CalcItem> testItems;   // lists of CalcItems to be processed to get result
	private final List<CalcItem> thenItems;   // lists of CalcItems to be processed to get result
	private final List<CalcItem> elseItems;   // lists of CalcItems to be processed to get result
	private final AbsRef testRef;             // either a reference to a field holding the test result or null

	private IfThenElse(List<CalcItem> testItems, List<CalcItem> thenItems, List<CalcItem> elseItems, AbsRef testRef) {
		this.testItems = testItems;
		this.thenItems = thenItems;
		this.elseItems = elseItems;
		this.testRef = testRef;
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("null")
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			List<CalcItem> testItems = null;
			List<CalcItem> thenItems = null;
			List<CalcItem> elseItems = null;
			IfThenElse result = null;

			// Read before the child loop so that a test child can be rejected when the attribute
			// is present.
			String testRefAttr = element.getAttribute("test");
			AbsRef testRef = null;
			if (testRefAttr != null) {
				testRef = new AbsRef(testRefAttr);
			}

			// Each of test, then and else may appear at most once and in any order; any other
			// child name is an error.
			for (Element child : element.getChildren()) {
				String childName = child.getName();
				if (childName.equals("test")) {
					if (testRef != null) {
						throw new ElementParserException("Cannot specify the 'test' attribute and the 'test' child element at the same time.");
					}
					duplicateCheck(testItems, childName);
					testItems = parseChildItems(child, factory);
				} else if (childName.equals("then")) {
					duplicateCheck(thenItems, childName);
					thenItems = parseChildItems(child, factory);
				} else if (childName.equals("else")) {
					duplicateCheck(elseItems, childName);
					elseItems = parseChildItems(child, factory);
				} else {
					throw new ElementParserException("Unexpected child element: " + childName);
				}
			}
			// An empty test child such as <test/> fails here just like a missing one, and the same
			// goes for an empty then; an absent else is allowed.
			if (testRef == null && (testItems == null || testItems.isEmpty())) {
				throw new ElementParserException("Either a test reference or a non-empty test element must be specified.");
			}
			if (thenItems == null || thenItems.isEmpty()) {
				throw new ElementParserException("A non-empty 'then' element must be specified.");
			}
			if (elseItems == null) {
				// An empty else lets evaluate push nothing when the test is not true.
				elseItems = Collections.emptyList();
			}

			result = new IfThenElse(testItems, thenItems, elseItems, testRef);

			return new ClassObjectPair(IfThenElse.class, result);
		}

		/**
		 * A non-null list means the same child name was already parsed, since each branch variable
		 * starts as null.
		 */
		private void duplicateCheck(Object elt, String name) throws ElementParserException {
			if (elt == null) {
				return;
			}
			throw new ElementParserException("Cannot specify element '" + name + "' more than once.");
		}

		private List<CalcItem> parseChildItems(Element element, final ParserFactory factory) throws ElementParserException {
			List<Element> children = element.getChildren();
			// Each grandchild is parsed by the parser registered under its name. A result that is
			// not a CalcItem and an unknown name both raise ElementParserException, the latter
			// wrapping the original exception.
			List<CalcItem> childItems = new ArrayList<>(children.size());
			for (Element child : children) {
				try {
					String childName = child.getName();
					ElementParser parser = factory.getParser(childName);
					ClassObjectPair cob = parser.parse(child, factory);
					Object childObject = cob.getObject();
					if (childObject instanceof CalcItem) {
						CalcItem calcItem = (CalcItem) childObject;
						childItems.add(calcItem);
					} else {
						throw new ElementParserException("Unexpected child element: " + childName);
					}
				} catch (ParserNotRegisteredException e) {
					throw new ElementParserException(e);
				}
			}
			return childItems;
		}
	}

	@Override
	@SuppressWarnings("PMD.AvoidReplaceMethod")
	public void evaluate(@NonNull final ProtectedMap dataModel, @NonNull final FastStack stack, @NonNull final String dataModelKey) {
		final Object testResult;
		// With a test reference, the raw value of that field, resolved against the current data
		// model key, is the test result; an absent field counts as null.
		if (testRef != null) {
			final String testDmk = EngineUtil.mergeModelKey(testRef.getName(), dataModelKey);
			ModelItemDTO testResultItem = dataModel.get(testDmk);
			testResult = testResultItem != null ? testResultItem.getValue() : null;
		} else {
			testResult = evaluateFirstResult(dataModel, dataModelKey, this.testItems);
		}
		// Only Boolean.TRUE picks the then branch; false, null and any non-Boolean value, such as
		// the string true, take the else branch.
		if (Boolean.TRUE.equals(testResult)) {
			performEvaluate(dataModel, stack, dataModelKey, this.thenItems);
		} else {
			performEvaluate(dataModel, stack, dataModelKey, this.elseItems);
		}
	}

	private Object evaluateFirstResult(final ProtectedMap dataModel, final String dataModelKey, List<CalcItem> calcItems) {
		// The test runs on its own stack so its values never reach the caller's stack. Only its
		// top value is used, and an empty result gives null and so the else branch.
		final FastStack stack = new FastStack();
		performEvaluate(dataModel, stack, dataModelKey, calcItems);
		return (stack.isEmpty() ? null : stack.pop());
	}

	private void performEvaluate(final ProtectedMap dataModel, final FastStack stack, final String dataModelKey, List<CalcItem> calcItems) {
		// Items run in list order against the given stack; a runtime failure is rethrown as
		// IllegalArgumentException naming the data model key.
		for (CalcItem ci : calcItems) {
			try {
				ci.evaluate(dataModel, stack, dataModelKey);
			} catch (RuntimeException rte) {
				throw new IllegalArgumentException("Error evaluating CalcItem: " + dataModelKey, rte);
			}
		}
	}

	@Override
	public void initializeReferences(final @NonNull Map<String, LogicModelItem> logicModel, final @NonNull LogicModelItem logicModelItem)
		throws InvalidModelException {
		doInitializeReferences(this.testItems, logicModel, logicModelItem);
		doInitializeReferences(this.thenItems, logicModel, logicModelItem);
		doInitializeReferences(this.elseItems, logicModel, logicModelItem);
		// The test reference goes through the single-item overload, which registers a listener if
		// it is a Reference or recurses if it is a ComplexCalcItem.
		doInitializeReferences(this.testRef, logicModel, logicModelItem);
	}

	private void doInitializeReferences(CalcItem calcItem, Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem)
		throws InvalidModelException {
		if (calcItem != null) {
			if (calcItem instanceof Reference) {
				((Reference) calcItem).registerListenerOnReference(logicModel, logicModelItem, false);
			} else if (calcItem instanceof ComplexCalcItem) {
				((ComplexCalcItem) calcItem).initializeReferences(logicModel, logicModelItem);
			}
		}
	}

	private void doInitializeReferences(List<CalcItem> calcItems, Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem)
		throws InvalidModelException {
		// Null lists are skipped, as testItems is null when the test attribute is used.
		if (calcItems != null) {
			for (CalcItem calcItem : calcItems) {
				doInitializeReferences(calcItem, logicModel, logicModelItem);
			}
		}
	}
}
