/*
 * Calculation step that replaces a Boolean on top of the stack with its negation, passes null
 * through unchanged, and throws for an empty stack or any other type.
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
 * NOT.
 */
public class NOT implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap, FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("NOT needs 1 element on stack");
		}
		Object arg1 = stack.pop();

		// if argument is null return null
		if (arg1 == null) {
			// A missing value stays missing instead of being turned into true.
			stack.push(null);
			return;
		}
		// execute the NOT operation
		if (arg1 instanceof Boolean) {
			// Unboxes the Boolean and inverts it; the push boxes the result back into a Boolean.
			final boolean result = !(Boolean) arg1;
			stack.push(result);
		}
		else {
			throw new IllegalArgumentException("argument of NOT needs to be of type Boolean");
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new NOT.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element,
		 *      ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final NOT result = new NOT();
			return new ClassObjectPair(NOT.class, result);
		}
	}
}
