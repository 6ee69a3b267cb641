/*
 * Replaces the top stack value with its absolute value as a Double. Null and non-numeric inputs
 * become null, and an empty value counts as zero.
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
 * Takes one element from stack and calculates the absolute value.
 */
public class Abs implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		// Verarbeitung
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("Abs needs 1 element on stack");
		}
		Object arg = stack.pop();
		// Null passes through as null so later steps still find exactly one result on the stack.
		if (arg == null) {
			stack.push(null);
			return;
		}
		// Any value whose text form is empty, such as an empty string, is treated as 0 and so
		// pushes 0.0.
		if (arg.toString().isEmpty()) {
			arg = Long.valueOf(0L);
		}
		if (arg instanceof Long) {
			// Math.abs on the long is widened to double, so a Long input also yields a Double; for
			// example -5L pushes 5.0.
			double result = Math.abs(((Long) arg).longValue());
			stack.push(result);
		} else if (arg instanceof Number) {
			double result = Math.abs(((Number) arg).doubleValue());
			stack.push(result);
		} else {
			// Values that are not numbers, such as "abc", push null instead of failing.
			stack.push(null);
		}
	}

	/**
	 * Is used by the XMLloader to create this object from the XML source
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			Abs result = new Abs();

			return new ClassObjectPair(Abs.class, result);
		}

	}
}
