/*
 * Pops one value and pushes whether it is null, a zero-length String or a numeric zero. With the
 * flag false, the result is inverted. The nested XMLFactory is constructed with that flag and
 * gives it to every instance it parses, ignoring element attributes.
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

public class IsNullOrZero implements CalcItem {

	/**
	 * When true, the item pushes TRUE for null, empty or zero values. When false, it pushes TRUE
	 * for everything else.
	 */
	private final boolean booleanExpression;

	public IsNullOrZero(boolean booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull final String prefix) {
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("IsNullOrZero needs 1 element on stack");
		}

		Object value = stack.pop();
		boolean b = false;

		// The checks are tried in order and any one that matches sets b. A String is never
		// compared numerically, so "0" does not count as zero.
		if (value == null) {
			b = true;
		} else if (value instanceof String && ((String) value).length() <= 0) {
			b = true;
		} else if (value instanceof Number && ((Number) value).doubleValue() == 0L) {
			b = true;
		}

		// For example, with the flag false, a value of 3L gives b false, so the item pushes TRUE.
		if (booleanExpression == b) {
			stack.push(Boolean.TRUE);
		} else {
			stack.push(Boolean.FALSE);
		}
	}

	public static class XMLFactory implements ElementParser {

		private final boolean booleanExpression;

		public XMLFactory(boolean booleanExpression) {
			this.booleanExpression = booleanExpression;
		}

		@SuppressWarnings("null")
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			IsNullOrZero result = new IsNullOrZero(booleanExpression);
			return new ClassObjectPair(IsNullOrZero.class, result);
		}
	}
}
