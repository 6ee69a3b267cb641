/*
 * Power calculation item: it pops an exponent and then a base and pushes the base raised to the
 * exponent. It follows the same null and empty handling as Plus and Percent. Two Long operands
 * give a rounded Long, and any other numeric pair gives a raw double from Math.pow.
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
 * Pushes "value2" (second element on the stack) to the power of "value1" (topmost element) on the stack.
 */
public class Power implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Power needs 2 elements on stack");
		}
		Object value1 = stack.pop();
		Object value2 = stack.pop();
		if (value1 == null && value2 == null) {
			stack.push(null);
			return;
		}
		// A null exponent with a non-null base becomes 0, so base 5 gives Math.pow(5, 0) = 1 and
		// the result is 1L.
		if (value1 == null || value1.toString().isEmpty()) {
			value1 = (long) 0;
		}
		if (value2 == null || value2.toString().isEmpty()) {
			value2 = (long) 0;
		}
		// Math.pow works on doubles even for Long inputs, so the result is rounded back to a long.
		// For example, 2^10 gives 1024.0 and then 1024L.
		if (value1 instanceof Long && value2 instanceof Long) {
			double l = Math.pow((Long) value2, (Long) value1);
			long result = Math.round(l);
			stack.push(result);
		} else if (value1 instanceof Number && value2 instanceof Number) {
			// In this branch no rounding takes place. Base 2.0 with exponent 0.5 pushes about
			// 1.414.
			double d = Math.pow(((Number) value2).doubleValue(), ((Number) value1).doubleValue());
			stack.push(d);
		} else {
			throw new IllegalArgumentException("Both arguments of Power must be of type number");
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			Power result = new Power();
			return new ClassObjectPair(Power.class, result);
		}
	}
}
