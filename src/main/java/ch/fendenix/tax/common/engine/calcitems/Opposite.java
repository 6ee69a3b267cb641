/*
 * Calculation step that replaces the number on top of the stack with its negation. A null operand
 * or one whose text form is empty yields null; a Long stays a Long, other Numbers become a Double,
 * and anything else throws.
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
 * pushes the negated number onto the stack.
 */
public class Opposite implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("Opposite needs 1 element on stack");
		}
		final Object arg1 = stack.pop();

		// if argument is null or empty return null
		if (arg1 == null || arg1.toString().isEmpty()) {
			stack.push(null);
			return;
		}
		// Only Long keeps the integer type; an Integer 5 goes through the double branch and gives
		// -5.0.
		if (arg1 instanceof Long) {
			final long opposite = (0 - ((Long) arg1).longValue());
			stack.push(opposite);
		}
		else if (arg1 instanceof Number) {
			// Computed as 0 minus the value, so Double 2.5 gives -2.5 and Double 0.0 gives 0.0
			// rather than -0.0.
			final double opposite = (0 - ((Number) arg1).doubleValue());
			stack.push(opposite);
		}
		else {
			// Reached by non-empty non-numeric values such as a Boolean.
			throw new IllegalArgumentException("argument of Opposite needs to be of type Number");
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new Opposite.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final Opposite result = new Opposite();
			return new ClassObjectPair(Opposite.class, result);
		}
	}
}
