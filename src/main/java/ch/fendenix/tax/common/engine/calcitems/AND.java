/*
 * A stack step that pops the top two values and pushes their logical conjunction. Its XML factory
 * builds an instance without reading any attributes.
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
 * A simple AND operation. Pops two values from the stack and pushes their conjunction. If one of the values is not a
 * Boolean, false is pushed.
 */
public class AND implements CalcItem {

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {
		// The size check runs before any pop, so a short stack is left untouched when the
		// exception is thrown.
		if (stack.size() < 2)
			throw new IllegalArgumentException("AND needs 2 elements on stack");

		Object value1 = stack.pop();
		Object value2 = stack.pop();

		// A null or non-Boolean operand yields FALSE instead of an error; for example TRUE with
		// the string "true" pushes FALSE.
		if (!(value1 instanceof Boolean) || !(value2 instanceof Boolean)) {
			stack.push(Boolean.FALSE);
		} else {
			stack.push(
				((Boolean) value1) && ((Boolean) value2)
				);
		}
	}

	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			AND result = new AND();
			return new ClassObjectPair(AND.class, result);
		}
	}

}
