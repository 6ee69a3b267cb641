/*
 * Deprecated two-way choice that pops two values to compare, then an "unequal" value, then an
 * "equal" value, and pushes one of the last two, so four values go in and one comes out. The
 * comparison rules match ValueIfEqual. The XMLFactory creates the item and logs a deprecation
 * warning once.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ValuesIfEqual implements CalcItem {
	private static final Logger LOG = LoggerFactory.getLogger(ValuesIfEqual.class);

	public ValuesIfEqual() {
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 4) {
			throw new IllegalArgumentException("ValuesIfEqual needs 4 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();
		Object value3 = stack.pop();
		Object value4 = stack.pop();

		// Two Longs are compared exactly, since converting large Longs to double could make
		// different values match.
		if (value1 instanceof Long && value2 instanceof Long) {
			if (value1.equals(value2)) {
				stack.push(value4);
			} else {
				stack.push(value3);
			}
		} else
		if (value1 instanceof Number && value2 instanceof Number) {
			if (Math.abs(((Number) value2).doubleValue() - ((Number) value1).doubleValue()) < 1e-08) {
				stack.push(value4);
			} else {
				stack.push(value3);
			}
		} else
		if (value1 == null && value2 == null) {
			stack.push(value4);
		} else if (value1 != null) {
			if (value1.equals(value2)) {
				stack.push(value4);
			} else {
				stack.push(value3);
			}
		} else {
			stack.push(value3);
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic")
	public static class XMLFactory implements ElementParser {
		/**
		 * Because the flag is static, the warning is written on the first parse only.
		 */
		private static boolean logged = false;

		private static void logDeprecated() {
			if (!logged) {
				LOG.warn("ValuesIfEqual is deprecated use IfThenElse instead");
				logged = true;
			}
		}

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			ValuesIfEqual result = new ValuesIfEqual();

			logDeprecated();
			return new ClassObjectPair(ValuesIfEqual.class, result);
		}
	}
}
