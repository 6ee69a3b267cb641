/*
 * Calculation step that pops two values and pushes Boolean true when they differ. Two Longs
 * compare exactly, other number pairs compare as doubles with a tolerance of 1E-8, other non-null
 * pairs use equals, and null counts as equal only to null.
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
 * NotEquals.
 */
public class NotEquals implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("NotEquals needs 2 elements on stack");
		}

		Object arg1 = stack.pop();
		Object arg2 = stack.pop();

		// Long.equals compares exactly, so large longs are not rounded through double.
		if (arg1 instanceof Long && arg2 instanceof Long) {
			stack.push(!arg1.equals(arg2));
		}
		else if (arg1 instanceof Number && arg2 instanceof Number) {
			// Mixed number types come here: Long 1 and Double 1.0 differ by 0, which is not more
			// than 1E-8, so false is pushed; 0.1 and 0.2 give true.
			final boolean notEquals = Math.abs(((Number) arg2).doubleValue() - ((Number) arg1).doubleValue()) > 1E-8;
			stack.push(notEquals);
		}
		else if (arg1 != null && arg2 != null) {
			// Compares across types by equals, so Long 1 against the String "1" pushes true.
			stack.push(!arg1.equals(arg2));
		}
		else if (arg1 == null && arg2 == null) {
			final boolean result = false;
			stack.push(result);
		}
		else {
			// Exactly one operand is null here, which counts as different.
			final boolean result = true;
			stack.push(result);
		}
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new NotEquals.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final NotEquals result = new NotEquals();
			return new ClassObjectPair(NotEquals.class, result);
		}
	}
}
