/*
 * RoundFiveCents pops one number and rounds Double or Float values to the nearest multiple of
 * 0.05. Other Number types are pushed back as they are, and null stays null. Non-numbers throw an
 * exception.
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

public class RoundFiveCents implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 1) {
			throw new IllegalArgumentException("RoundFiveCents needs 1 element on stack");
		}
		Object value = stack.pop();
		if (value == null) {
			stack.push(null);
			return;
		} else if (!(value instanceof Number)) {
			throw new IllegalArgumentException("Argument of RoundFiveCents must be of type Number");
		}
		// Multiplying by 20 turns 0.05 steps into whole units. For example, 3.27 times 20 is 65.4,
		// which rounds to 65, and 65 / 20 gives 3.25. Likewise 3.28 gives 65.6, then 66, then
		// 3.30.
		if (value instanceof Double || value instanceof Float) {
			double d = (double) Math.round(((Number) value).doubleValue() * 20);
			// Unlike Round with zero places, the result stays a double here.
			value = d / 20;
		}
		// Integer, Long and BigDecimal values reach this point unchanged.
		stack.push(value);
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			RoundFiveCents result = new RoundFiveCents();
			return new ClassObjectPair(RoundFiveCents.class, result);
		}
	}
}
