/*
 * Calculation step that subtracts the top stack value from the value beneath it and pushes the
 * difference. Both null gives null; a single null or an operand whose text form is empty counts as
 * 0. Two Longs give a Long, any other pair of Numbers a Double, and anything else throws.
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
 * Minus.
 */
public class Minus implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Minus needs 2 elements on stack");
		}

		// arg1 is the top of the stack, the value pushed last, and becomes the subtrahend.
		Object arg1 = stack.pop();
		Object arg2 = stack.pop();

		// if both arguments are null return null
		if (arg1 == null && arg2 == null) {
			stack.push(null);
			return;
		}
		// substitute null with 0
		if (arg1 == null || arg1.toString().isEmpty()) {
			arg1 = Long.valueOf(0);
		}
		if (arg2 == null || arg2.toString().isEmpty()) {
			arg2 = Long.valueOf(0);
		}

		if (arg1 instanceof Long && arg2 instanceof Long) {
			Long arg1long = (Long) arg1;
			Long arg2long = (Long) arg2;
			// Earlier-pushed minus last-pushed: pushing 10 then 3 gives 10 - 3 = 7.
			final long sub = arg2long.longValue() - arg1long.longValue();
			stack.push(sub);
		}
		else if (arg1 instanceof Number && arg2 instanceof Number) {
			// Mixed types widen to double, e.g. Long 10 minus Double 2.5 gives 7.5.
			double sub = ((Number) arg2).doubleValue() - ((Number) arg1).doubleValue();
			stack.push(sub);
		}
		else {
			// Reached by a non-empty non-numeric value such as the String "x".
			throw new IllegalArgumentException("Both arguments of Minus need to be of type Number");
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new Minus.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final Minus result = new Minus();
			return new ClassObjectPair(Minus.class, result);
		}
	}
}
