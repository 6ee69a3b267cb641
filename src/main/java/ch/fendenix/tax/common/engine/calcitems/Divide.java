/*
 * Pops a divisor and a dividend off the evaluation stack and pushes their quotient, with null
 * standing for a missing result instead of an error. Two Longs that divide exactly stay a Long;
 * every other numeric pair gives a Double. The nested XMLFactory reads no attributes and returns a
 * new stateless instance paired with its class.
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

public class Divide implements CalcItem {

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack, @NonNull final String prefix) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Divide needs 2 elements on stack");
		}

		// The top of the stack is the divisor and the element beneath it is the dividend, so an
		// expression pushes the dividend first.
		Object value1 = stack.pop();
		Object value2 = stack.pop();

		if (value1 == null && value2 == null) {
			stack.push(null);
			return;
		}

		// A missing or empty divisor yields null. This is checked before the dividend, so a null
		// divisor always wins.
		if (value1 == null || value1.toString().isEmpty()) {
			stack.push(null);
			return;
		}

		// A zero divisor of any Number type yields null, so the item never pushes Infinity or NaN
		// and never throws ArithmeticException.
		if (value1 instanceof Number && ((Number) value1).doubleValue() == 0) {
			stack.push(null);
			return;
		}

		// A missing dividend counts as zero, so null / 5L passes through the Long branch and
		// pushes 0L.
		if (value2 == null || value2.toString().isEmpty()) {
			value2 = 0L;
		}

		// Two Longs keep integer arithmetic only when the remainder is zero: 10 / 5 pushes 2L,
		// while 7 / 2 falls to double division and pushes 3.5.
		if (value1 instanceof Long && value2 instanceof Long) {
			if ((((Long) value2) % ((Long) value1)) == 0) {
				// integer division
				long res = ((Long) value2) / ((Long) value1);
				stack.push(res);
			} else {
				// float division
				double res = ((Number) value2).doubleValue() / ((Number) value1).doubleValue();
				stack.push(res);
			}
		} else if (value1 instanceof Number && value2 instanceof Number) {
			// float division
			final double div = ((Number) value2).doubleValue() / ((Number) value1).doubleValue();
			stack.push(div);
		} else {
			// This is reached when either operand is not a Number, for example a String dividend;
			// a String divisor that is non-empty also ends here.
			throw new IllegalArgumentException("Both arguments of Divide need to be of type Number");
		}
	}

	public static class XMLFactory implements ElementParser {
		@SuppressWarnings("null")
		@Override public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			Divide result = new Divide();
			return new ClassObjectPair(Divide.class, result);
		}
	}
}
