/*
 * Pops one value and pushes whether it is empty, meaning null or a zero-length String. With the
 * flag false, the result is inverted. The nested XMLFactory is constructed with that flag and
 * passes it to each instance it builds, so separate factories give the empty and not-empty tests.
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

public class IsNull implements CalcItem {

	/**
	 * When true, the item pushes TRUE for empty values. When false, it pushes TRUE for non-empty
	 * ones.
	 */
	private final boolean booleanExpression;

	public IsNull(boolean booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull final String prefix) {
		if (stack.isEmpty()) {
			throw new IllegalArgumentException("IsNull needs 1 element on stack");
		}
		Object value = stack.pop();

		// Only null and zero-length Strings count as empty, so " " and 0L are not empty.
		boolean b = value == null || (value instanceof String && ((String) value).length() <= 0);
		// The flag is compared with the emptiness result to invert it. For example, flag false
		// with value "x" gives b false, so the item pushes TRUE.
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
			IsNull result = new IsNull(booleanExpression);
			return new ClassObjectPair(IsNull.class, result);
		}
	}
}
