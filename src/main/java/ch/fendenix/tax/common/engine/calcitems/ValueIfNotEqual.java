/*
 * Deprecated inverse of ValueIfEqual: it pops two values to compare and then a third value to
 * return. It pushes null when the first two are equal and the third value when they differ, so
 * three values go in and one comes out. The XMLFactory creates the item and logs a deprecation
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
public class ValueIfNotEqual implements CalcItem {
	private static final Logger LOG = LoggerFactory.getLogger(ValueIfNotEqual.class);


	public ValueIfNotEqual() {
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 3) {
			throw new IllegalArgumentException("ValueIfNotEqual needs 3 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();
		Object value3 = stack.pop();

		// Longs are compared exactly, so two large Longs that differ by one, such as
		// 9007199254740993 and 9007199254740992, still count as different here even though they
		// share a double.
		if (value1 instanceof Long && value2 instanceof Long) {
			if (value1.equals(value2)) {
				stack.push(null);
			} else {
				stack.push(value3);
			}
		} else
		if (value1 instanceof Number && value2 instanceof Number) {
			if (Math.abs(((Number) value2).doubleValue() - ((Number) value1).doubleValue()) < 1e-08) {
				stack.push(null);
			} else {
				stack.push(value3);
			}
		} else
		if (value1 == null && value2 == null) {
			stack.push(null);
		} else if (value1 != null) {
			if (value1.equals(value2)) {
				stack.push(null);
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
				LOG.warn("ValueIfNotEqual is deprecated use IfThenElse instead");
				logged = true;
			}
		}

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			ValueIfNotEqual result = new ValueIfNotEqual();

			logDeprecated();
			return new ClassObjectPair(ValueIfNotEqual.class, result);
		}
	}
}
