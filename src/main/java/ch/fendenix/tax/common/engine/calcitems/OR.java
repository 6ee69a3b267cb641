/*
 * Calculation step that pops two values and pushes Boolean.TRUE when either of them is Boolean
 * true, otherwise Boolean.FALSE. It never pushes null and never throws on a wrong operand type;
 * only a stack with fewer than two values throws.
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
 * OR.
 */
public class OR implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("OR needs 2 elements on stack");
		}
		// The operation implemented here expects the objects
		// on the stack to be of type Boolean; anything else
		// counts as false.
		final Object value1 = stack.pop();
		// Both operands are popped before testing, so the second is consumed even when the first
		// is already true.
		final Object value2 = stack.pop();

		// A null or non-Boolean value fails the instanceof check, e.g. null OR true gives true and
		// null OR null gives false.
		if (value1 instanceof Boolean && ((Boolean) value1).booleanValue()) {
			stack.push(Boolean.TRUE);
		}
		else if (value2 instanceof Boolean && ((Boolean) value2).booleanValue()) {
			stack.push(Boolean.TRUE);
		}
		else {
			stack.push(Boolean.FALSE);
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new OR.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final OR result = new OR();
			return new ClassObjectPair(OR.class, result);
		}
	}
}
