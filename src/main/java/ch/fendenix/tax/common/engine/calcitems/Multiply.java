/*
 * Calculation step that pops two values and pushes their product. Both null gives null; a lone
 * null or an operand with an empty text form counts as 0, so null times 5 gives 0. Two Longs
 * multiply as long, any other Number pair as double, and non-numeric operands throw.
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
 * Multiply.
 */
public class Multiply implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap,
	 *      FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Multiply needs 2 elements on stack");
		}

		// The order of the two pops does not affect the result because the product is the same
		// either way.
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
			// Java long multiplication wraps on overflow instead of throwing.
			final long sub = arg1long.longValue() * arg2long.longValue();
			stack.push(sub);
		}
		else if (arg1 instanceof Number && arg2 instanceof Number) {
			// Example: Long 4 times Double 2.5 gives 10.0 as a Double.
			final double sub = ((Number) arg1).doubleValue() * ((Number) arg2).doubleValue();
			stack.push(sub);
		}
		else {
			// Reached by a non-empty non-numeric operand, e.g. the String "x" times 3.
			throw new IllegalArgumentException("Both arguments of Multiply need to be of the type Number");
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new Multiply.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final Multiply result = new Multiply();
			return new ClassObjectPair(Multiply.class, result);
		}
	}
}
