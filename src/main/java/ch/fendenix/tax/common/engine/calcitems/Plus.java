/*
 * Plus calculation item: it pops two values and pushes their sum. The two values are treated like
 * the other binary items here: both null pushes null, and a single null or empty operand counts as
 * 0L. Two Longs give a Long, and any other pair of Numbers gives a double.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Pushes the sum of the two elements on stack on the stack.
 */
public class Plus implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Plus needs 2 elements on stack");
		}
		// Two elements are consumed. On success exactly one element is pushed back, so the stack
		// shrinks by one.
		Object value1 = stack.pop();
		Object value2 = stack.pop();
		if (value1 == null && value2 == null) {
			stack.push(null);
			return;
		}
		if (value1 == null || value1.toString().isEmpty()) {
			value1 = (long) 0;
		}
		if (value2 == null || value2.toString().isEmpty()) {
			value2 = (long) 0;
		}
		// The sum stays a Long only when both operands are Long. An Integer operand, for example,
		// goes to the double branch.
		if (value1 instanceof Long && value2 instanceof Long) {
			long l = (Long) value2 + (Long) value1;
			stack.push(l);
		} else if (value1 instanceof Number && value2 instanceof Number) {
			double d = ((Number) value2).doubleValue() + ((Number) value1).doubleValue();
			stack.push(d);
		} else {
			// A non-empty String or another non-numeric object ends up here.
			throw new IllegalArgumentException("Both arguments of Plus must be of type number");
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			Plus result = new Plus();
			return new ClassObjectPair(Plus.class, result);
		}
	}
}
