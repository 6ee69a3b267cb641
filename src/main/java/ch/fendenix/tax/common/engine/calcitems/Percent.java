/*
 * Percent calculation item: it pops two stack values and pushes the lower value times the top
 * value divided by 100. A single null or empty operand counts as 0, but if both are null the
 * result is null. If both operands are Long and the product divides evenly by 100, the result
 * stays a Long; otherwise it is a double. The nested XMLFactory builds a stateless instance from
 * an element and ignores its attributes.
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

public class Percent implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Percent needs 2 elements on stack");
		}
		// The top of the stack is the percentage and the element below it is the base, so a
		// program pushes the base first.
		Object value1 = stack.pop();
		Object value2 = stack.pop();
		if (value1 == null && value2 == null) {
			stack.push(null);
			return;
		}
		// Any operand whose text form is empty becomes 0L here. A non-empty String still reaches
		// the type check and throws.
		if (value1 == null || value1.toString().isEmpty()) {
			value1 = (long) 0;
		}
		if (value2 == null || value2.toString().isEmpty()) {
			value2 = (long) 0;
		}
		if (value1 instanceof Long && value2 instanceof Long) {
			// Example: base 250 at 8 percent gives 2000, and 2000 % 100 == 0, so the result is
			// 20L. Base 25 at 7 percent gives 175, which is not a multiple of 100, so the else
			// branch pushes 1.75.
			if ((((Long) value2) * ((Long) value1)) % 100 == 0) {
				long l = (Long) value2 * (Long) value1 / 100;
				stack.push(l);
			} else {
				double d = ((Number) value2).doubleValue() * ((Number) value1).doubleValue() / 100;
				stack.push(d);
			}
		} else if (value1 instanceof Number && value2 instanceof Number) {
			double d = ((Number) value2).doubleValue() * ((Number) value1).doubleValue() / 100;
			stack.push(d);
		} else {
			throw new IllegalArgumentException("Both arguments of Percent must be of type number");
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			Percent result = new Percent();
			return new ClassObjectPair(Percent.class, result);
		}
	}
}
