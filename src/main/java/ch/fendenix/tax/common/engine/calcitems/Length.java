/*
 * Calculation step that replaces the top stack value with the character count of its text form,
 * pushed as a Long. Long values are measured after formatting with the integer pattern, other
 * numbers after formatting with one decimal place, null measures 0 and any other object is
 * measured through toString(). The nested factory builds a new instance for each parsed element.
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

import java.text.DecimalFormat;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * length.
 */
public class Length implements CalcItem {

	/**
	 * Pattern "0" prints a long with no grouping or decimals, so -123 gives "-123", length 4.
	 */
	private DecimalFormat longFormat = null;
	/**
	 * Pattern "0.0" rounds to exactly one decimal, so 3.14159 gives "3.1" (length 3) and 12.0
	 * gives "12.0" (length 4).
	 */
	private DecimalFormat doubleFormat = null;

	/**
	 * Konstrukt.
	 */
	public Length() {
		this.longFormat = new DecimalFormat("0");			// Longformat
		this.doubleFormat = new DecimalFormat("0.0");	// Doubleformat
	}

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {

		// Stays 0 when the operand is null, so null measures as length 0.
		int laenge = 0; 
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("Length needs 1 element on stack");
		}
		Object result = stack.pop();
		if (result instanceof Number) {
			if (result instanceof Long) {
				final Long resultLong = (Long) result;
				laenge = this.longFormat.format(resultLong.longValue()).length();
			}
			else {
				// Every Number that is not a Long lands here, so an Integer 5 is printed as "5.0"
				// and measures 3.
				final Number resultDouble = (Number) result;
				laenge = this.doubleFormat.format(resultDouble.doubleValue()).length();
			}
		}
		else if (result != null) {
			// Strings and other objects are measured through their text form, e.g. "abc" gives 3.
			laenge = result.toString().length();
		}
		stack.push(Long.valueOf(laenge));
	}

	/**
	 * Stateless, so parse ignores the element and only wraps a new Length.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			final Length result = new Length();
			return new ClassObjectPair(Length.class, result);
		}
	}
}
