/*
 * Calculation step that pops a divisor (top) and a dividend (beneath) and pushes the remainder of
 * dividend divided by divisor. A null, empty or numerically zero divisor yields null instead of a
 * division, while a null or empty dividend counts as 0. The result is a Long only when two Longs
 * divide evenly; other numeric pairs yield a Double, and non-numeric operands throw.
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
 * Modulo.
 */
public class Modulo implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Modulo needs 2 elements on stack");
		}

		Object arg1 = stack.pop();
		Object arg2 = stack.pop();

		// if both arguments are null return null
		if (arg1 == null && arg2 == null) {
			stack.push(null);
			return;
		}
		// arg1 is null or empty -> return null
		if (arg1 == null || arg1.toString().isEmpty()) {
			stack.push(null);
			return;
		}
		// arg1 is not null but a number 0
		if (arg1 instanceof Number && ((Number) arg1).doubleValue() == 0) {
			stack.push(null);
			return;
		}
		// substitute null with 0
		if (arg2 == null || arg2.toString().isEmpty()) {
			// A null dividend with a valid divisor therefore gives a remainder of 0.
			arg2 = Long.valueOf(0);
		}

		if (arg1 instanceof Long && arg2 instanceof Long) {
			Long arg1long = (Long) arg1;
			Long arg2long = (Long) arg2;
			// Even division pushes the Long remainder, which is 0 in that case; otherwise the
			// remainder is pushed as a Double, so 10 % 5 gives Long 0 but 10 % 3 gives 1.0.
			if (arg2long.longValue() % arg1long.longValue() == 0) {
				final long sub = arg2long.longValue() % arg1long.longValue();
				stack.push(sub);
			}
			else {
				double sub = ((Number) arg2).doubleValue() % ((Number) arg1).doubleValue();
				stack.push(sub);
			}
		}
		else if (arg1 instanceof Number && arg2 instanceof Number) {
			// Java's % keeps the sign of the dividend, so -7.5 % 2 gives -1.5 and 7 % -2.5 gives
			// 2.0.
			double sub = ((Number) arg2).doubleValue() % ((Number) arg1).doubleValue();
			stack.push(sub);
		}
		else {
			// Reached for example by a non-empty String divisor, which passes the zero check
			// because it is not a Number.
			throw new IllegalArgumentException("Both arguments of Modulo need to be of the type Number");
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new Modulo.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final Modulo result = new Modulo();
			return new ClassObjectPair(Modulo.class, result);
		}
	}
}
