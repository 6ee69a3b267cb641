/*
 * Summe pops every element on the stack and pushes one sum. Nulls are skipped, and if every
 * element was null, or the stack was empty, null is pushed. The result is a Long unless a Double
 * was seen, in which case it is a double. Non-numeric elements throw.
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

public class Summe implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		// The sum is accumulated as a double even for Long inputs, and it is cast back to long at
		// the end.
		double result = 0;
		boolean isNull = true; //if all values are null result should be null, too
		boolean flagFloat = false;
		// This loop drains the whole stack, not just two elements, so Summe must be given only its
		// own operands.
		while (!stack.isEmpty()) {
			Object o = stack.pop();
			if (o == null) {
				continue;
			}
			// Once a Double has been seen, later Longs take the Number branch instead. Both
			// branches add the same value.
			if (!flagFloat && o instanceof Long) {
				result += (Long) o;
				isNull = false;

			} else if (o instanceof Number) {
				if (o instanceof Double) {
					// Only Double sets the flag. Integer or Float values are added, but the result
					// can still be cast to long, which truncates a fraction. For example, 2L plus
					// 1.5f gives 3L.
					flagFloat = true;
				}
				result += ((Number) o).doubleValue();
				isNull = false;
			} else {
				throw new IllegalArgumentException("All arguments of Summe need to be of type Number");
			}
		}
		if (isNull) {
			stack.push(null);
		} else if (flagFloat) {
			stack.push(result);
		} else {
			stack.push((long) result);
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			Summe result = new Summe();
			return new ClassObjectPair(Summe.class, result);
		}
	}
}
