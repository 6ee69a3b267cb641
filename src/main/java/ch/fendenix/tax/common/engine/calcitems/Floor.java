/*
 * Pops one value and pushes its mathematical floor as a Double, letting null pass through
 * unchanged. The nested XMLFactory returns a new stateless instance without reading attributes.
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

public class Floor implements CalcItem {

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull final String prefix) {
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("Floor needs 1 element on stack");
		}

		Object value = stack.pop();

		// A null input pushes null, so a missing value stays missing for later items.
		if (value == null) {
			stack.push(null);
		} else if (value instanceof Number) {
			// The result is always a Double, even for Long input: 7L becomes 7.0 and -2.5 becomes
			// -3.0. Later items that treat Longs specially therefore see a Double here.
			stack.push(Math.floor(((Number) value).doubleValue()));
		} else {
			// Strings are not parsed as numbers, so a numeric String such as "3.7" still throws.
			throw new IllegalArgumentException("Floor must be invoked on a Number");
		}
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("null")
		@Override public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			Floor result = new Floor();
			return new ClassObjectPair(Floor.class, result);
		}
	}
}
