/*
 * Pops two values and pushes a Boolean telling whether they are equal. Numbers are compared with a
 * small tolerance, and other values use Object.equals. The nested XMLFactory returns a new
 * stateless instance and reads no attributes.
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

public class Equals implements CalcItem {

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull final String prefix) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("Equals needs 2 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();

		// Two Longs compare exactly. Any other pair of Numbers goes through doubles, so 1L and 1.0
		// count as equal even though Long.equals(Double) would return false.
		if (value1 instanceof Long && value2 instanceof Long) {
			stack.push(value1.equals(value2));
		} else if (value1 instanceof Number && value2 instanceof Number) {
			boolean equals = Math.abs(((Number) value2).doubleValue() - ((Number) value1).doubleValue()) < 1E-8;
			stack.push(equals);
		} else if (value1 == null && value2 == null) {
			// Two nulls count as equal. This case is reached only after the number branches, which
			// need both values to be non-null.
			stack.push(Boolean.TRUE);
		} else if (value1 != null) {
			// A non-null first value decides with its own equals. Examples: "a" against "a" is
			// true, and any value against null is false.
			stack.push(value1.equals(value2));
		} else {
			// Only a null top value over a non-null one reaches here.
			stack.push(Boolean.FALSE);
		}
	}

	public static class XMLFactory implements ElementParser {
		@SuppressWarnings("null")
		@Override public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			Equals result = new Equals();
			return new ClassObjectPair(Equals.class, result);
		}
	}
}
