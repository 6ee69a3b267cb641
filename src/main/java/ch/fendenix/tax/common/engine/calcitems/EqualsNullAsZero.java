/*
 * Pops two values and pushes a Boolean for their equality, like the plain equality item, but a
 * null paired with a Number is read as zero first. Longs compare exactly and other numbers within
 * 1E-8, while non-numbers use Object.equals. The nested XMLFactory returns a new stateless
 * instance without reading attributes.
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

public class EqualsNullAsZero implements CalcItem {

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack, @NonNull final String prefix) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("EqualsNullAsZero needs 2 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();

		// A null against a Number is true when that number is 0, compared as a double. A null
		// against a String still falls through to the equals branches below.
		if (value1 == null && value2 instanceof Number) {
			// For example, null and 0.0 push true, while null and 3L push false. These null cases
			// come first, so they are never passed to equals.
			stack.push(((Number) value2).doubleValue() == 0);
		} else if (value2 == null && value1 instanceof Number) {
			stack.push(((Number) value1).doubleValue() == 0);
		} else if (value1 instanceof Long && value2 instanceof Long) {
			// Two Longs use exact equality, so 5L and 5L is true and 5L and 6L is false.
			stack.push(value1.equals(value2));
		} else if (value1 instanceof Number && value2 instanceof Number) {
			boolean equals = Math.abs(((Number) value2).doubleValue() - ((Number) value1).doubleValue()) < 1E-8;
			// Doubles within 1E-8 of each other count as equal, so 0.1 + 0.2 against 0.3 pushes
			// true despite rounding.
			stack.push(equals);
		} else if (value1 == null && value2 == null) {
			// Two nulls are equal. The earlier null-as-zero branches need one side to be a Number,
			// so they do not catch this case.
			stack.push(Boolean.TRUE);
		} else if (value1 != null) {
			// A non-null first value decides with its own equals. So "" against null is false,
			// because only Numbers take part in the null-as-zero rule.
			stack.push(value1.equals(value2));
		} else {
			// Only a null top value over a non-null non-Number, such as a String, reaches here.
			stack.push(Boolean.FALSE);
		}
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("null")
		@Override public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			EqualsNullAsZero result = new EqualsNullAsZero();
			return new ClassObjectPair(EqualsNullAsZero.class, result);
		}
	}
}
