/*
 * Compares a value from the stack against a right-hand side and pushes the result of
 * AbstractCompare.compare for a fixed operator. The right-hand side is either a constant set at
 * parse time or popped from the stack. Each XMLFactory instance is bound to one operator. It reads
 * the constant from "to" for EQUAL and NOT_EQUAL and from "than" for every other operator. It
 * settles nullAsZero from the element's attribute or from a forced setting.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.CompareUtil;
import ch.fendenix.tax.common.engine.util.FastStack;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class GenericCompare extends AbstractCompare {

	private final CompareUtil.Operator operator;

	/**
	 * When this constant is non-null, evaluate takes only the left-hand side from the stack.
	 */
	@Nullable
	private final Object rhs;

	public GenericCompare(CompareUtil.Operator operator, @Nullable Object rhs, boolean lhsNullAsZero) {
		super(lhsNullAsZero);
		if (operator == null) {
			throw new NullPointerException("Operator cannot be null");
		}
		this.operator = operator;
		this.rhs = rhs;
	}

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack, @NonNull final String prefix) {
		// Without a constant the right-hand side is on top, so the left-hand side must be pushed
		// first. For example, pushing 5 then 3 with GREATER compares 5 against 3.
		Object rhs = this.rhs != null ? this.rhs : stack.pop();
		Object lhs = stack.pop();

		stack.push(compare(operator, lhs, rhs));
	}

	public static class XMLFactory implements ElementParser {

		private final CompareUtil.Operator operator;
		private final String rhsName;
		/**
		 * When true, a null left-hand side is always treated as zero, and the element is not
		 * allowed to set nullAsZero itself.
		 */
		private final boolean forceNullAsZero;

		public XMLFactory(CompareUtil.Operator operator) {
			this(operator, false);
		}

		public XMLFactory(CompareUtil.Operator operator, boolean forceNullAsZero) {
			if (operator == null) {
				throw new NullPointerException("Operator cannot be null");
			}
			this.operator = operator;
			this.forceNullAsZero = forceNullAsZero;
			// This gives element forms like to="0" for equality operators and than="100" for
			// ordering operators.
			if (operator == CompareUtil.Operator.EQUAL || operator == CompareUtil.Operator.NOT_EQUAL) {
				rhsName = "to";
			} else {
				rhsName = "than";
			}
		}

		@SuppressWarnings("null")
		@Override public @NonNull
		ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws
			ElementParserException {
			final boolean nullAsZero;
			final String nullAsZeroStr = element.getAttribute("nullAsZero");
			// Boolean.valueOf is true only for "true" in any letter case, so "yes" or "1" gives
			// false.
			if (nullAsZeroStr != null) {
				if (forceNullAsZero) {
					// A forced variant rejects the attribute even when its value agrees with the
					// forced setting.
					throw new ElementParserException("Cannot specify nullAsZero attribute on item " + element.getName());
				}
				nullAsZero = Boolean.valueOf(nullAsZeroStr);
			} else {
				nullAsZero = forceNullAsZero;
			}

			BigDecimal rhs;
			String rhsStr = element.getAttribute(rhsName);
			if (rhsStr != null) {
				try {
					// BigDecimal keeps the literal exactly, so "0.1" is not rounded to a binary
					// double. Text that is not a number becomes an ElementParserException naming
					// the attribute.
					rhs = new BigDecimal(rhsStr);
				} catch (NumberFormatException e) {
					throw new ElementParserException("Attribute value \"" + rhsName + "\" must be a valid number.");
				}
			} else {
				// A null constant makes evaluate pop the right-hand side from the stack instead.
				rhs = null;
			}
			return new ClassObjectPair(GenericCompare.class, new GenericCompare(operator, rhs, nullAsZero));
		}
	}
}
