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
 * Finds the first value in the current stack where the value is not null and pushes this value on the stack.
 * Only if all values are null, null is pushed on the stack.
 */
public class SelectNotNullValue implements CalcItem {
	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 1) {
			throw new IllegalArgumentException("SelectNotNullValue needs 1 element on stack");
		}
		// Pops from the top down, consuming the first non-null element and every null above it.
		// Elements below it stay on the stack. If all are null, the stack ends up holding a single
		// null.
		Object value = stack.pop();
		while (value == null && !stack.isEmpty()) {
			value = stack.pop();
		}
		stack.push(value);
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			SelectNotNullValue result = new SelectNotNullValue();
			return new ClassObjectPair(SelectNotNullValue.class, result);
		}
	}
}
