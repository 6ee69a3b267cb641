/*
 * Deprecated conditional that pops two values to compare and then a third value to return. It
 * pushes the third value when the first two are equal and null when they are not, so three values
 * go in and one comes out. The XMLFactory creates the item and logs a deprecation warning once.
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
public class ValueIfEqual implements CalcItem {
	private static final Logger LOG = LoggerFactory.getLogger(ValueIfEqual.class);


	public ValueIfEqual() {
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 3) {
			throw new IllegalArgumentException("ValueIfEqual needs 3 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();
		Object value3 = stack.pop();

		// Two Longs are compared exactly, because going through double would merge large values:
		// 9007199254740993 and 9007199254740992 map to the same double.
		if (value1 instanceof Long && value2 instanceof Long) {
			if (value1.equals(value2)) {
				stack.push(value3);
			} else {
				stack.push(null);
			}
		} else
		if (value1 instanceof Number && value2 instanceof Number) {
			if (Math.abs(((Number) value2).doubleValue() - ((Number) value1).doubleValue()) < 1e-08) {
				stack.push(value3);
			} else {
				stack.push(null);
			}
		} else
		if (value1 == null && value2 == null) {
			stack.push(value3);
		} else if (value1 != null) {
			if (value1.equals(value2)) {
				stack.push(value3);
			} else {
				stack.push(null);
			}
		} else {
			stack.push(null);
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic")
	public static class XMLFactory implements ElementParser {
		/**
		 * Because the flag is static, the warning is written on the first parse only, shared by
		 * every factory of this class.
		 */
		private static boolean logged = false;

		private static void logDeprecated() {
			if (!logged) {
				LOG.warn("ValueIfEqual is deprecated use IfThenElse instead");
				logged = true;
			}
		}

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			ValueIfEqual result = new ValueIfEqual();

			logDeprecated();
			return new ClassObjectPair(ValueIfEqual.class, result);
		}
	}
}
