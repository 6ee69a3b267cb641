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
 * NotEquals, treating null as zero when compared with a number.
 */
public class NotEqualsWithNullAsZero implements CalcItem {

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("NotEqualsWithNullAsZero needs 2 elements on stack");
		}

		Object arg1 = stack.pop();
		Object arg2 = stack.pop();

		// if arg1 is null and arg2 is a number return !arg2 == 0 (=> if arg2 is anything but 0 => true)
		if (arg1 == null && arg2 instanceof Number) {
			// The number is compared with 0 as a double, so null versus 0.4 gives true, and so
			// does null versus 1.2.
			final double value = ((Number) arg2).doubleValue();
			stack.push(value != 0);
		}
		// if arg2 is null and arg1 is a number return !arg1 == 0 (=> if arg1 is anything but 0 => true)
		else if (arg2 == null && arg1 instanceof Number) {
			final double value = ((Number) arg1).doubleValue();
			stack.push(value != 0);
		}
		// if both arguments are long return !equals()
		else if (arg1 instanceof Long && arg2 instanceof Long) {
			// Two Longs are compared exactly, with no tolerance.
			stack.push(!arg1.equals(arg2));
		}
		// if both arguments are numbers return double != double
		else if (arg1 instanceof Number && arg2 instanceof Number) {
			// Mixed numeric types are compared as doubles with a tolerance of 1E-8, so 2L versus
			// 2.0 gives false.
			final boolean notEquals = Math.abs(((Number) arg2).doubleValue() - ((Number) arg1).doubleValue()) > 1E-8;
			stack.push(notEquals);
		}
		// if none is null return !equals()
		else if (arg1 != null && arg2 != null) {
			stack.push(!arg1.equals(arg2));
		}
		// if both are null return false
		else if (arg1 == null && arg2 == null) {
			final boolean result = false;
			stack.push(result);
		}
		else {
			// Only null against a non-number reaches here, e.g. null versus "" gives true.
			final boolean result = true;
			stack.push(result);
		}
	}

	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final NotEqualsWithNullAsZero result = new NotEqualsWithNullAsZero();
			return new ClassObjectPair(NotEqualsWithNullAsZero.class, result);
		}
	}
}
