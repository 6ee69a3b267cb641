/*
 * Tests whether a value lies between a lower and an upper limit and pushes a Boolean, or null when
 * a result cannot be formed. Each limit is either a BigDecimal constant from the "from" and "to"
 * attributes or is popped from the stack, and each is inclusive unless "from-incl" or "to-incl"
 * says otherwise. Both bound checks go through AbstractCompare.compare. A missing limit, a null
 * comparison result, or a null value without nullAsZero all yield null.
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

public class InRange extends AbstractCompare {

	/**
	 * This zero replaces a null left-hand side when lhsNullAsZero is set.
	 */
	private static final Integer ZERO = Integer.valueOf(0);

	@Nullable private final Object lowerLimit;
	private final boolean lowerLimitInclusive;
	@Nullable private final Object upperLimit;
	private final boolean upperLimitInclusive;
	/**
	 * The flag is kept here and the superclass receives false, so the null left-hand side is
	 * resolved before compare ever sees it.
	 */
	private final boolean lhsNullAsZero;

	public InRange(@Nullable Object lowerLimit, boolean lowerLimitInclusive, @Nullable Object upperLimit, boolean upperLimitInclusive, boolean lhsNullAsZero) {
		super(false);

		this.lowerLimit = lowerLimit;
		this.lowerLimitInclusive = lowerLimitInclusive;
		this.upperLimit = upperLimit;
		this.upperLimitInclusive = upperLimitInclusive;
		this.lhsNullAsZero = lhsNullAsZero;
	}

	@SuppressWarnings("null")
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack, @NonNull final String prefix) {
		// The pop order is lower limit, then upper limit, then value. When both limits come from
		// the stack, they must be pushed as value, upper, lower.
		Object lowerRhs = lowerLimit != null ? lowerLimit : stack.pop();
		Object upperRhs = upperLimit != null ? upperLimit : stack.pop();
		Object lhs = stack.pop();

		// A null limit pushes null. All three values have already been popped, so the stack depth
		// stays consistent.
		if (lowerRhs == null || upperRhs == null) {
			stack.push(null);
			return;
		}

		// The check runs on each evaluation because limits taken from the stack are known only
		// now. For example, from=10 with to=5 throws.
		if (!compare(CompareUtil.Operator.SMALLER_OR_EQUAL, lowerRhs, upperRhs)) {
			throw new IllegalArgumentException("Lower limit must always be smaller or equal to the upper limit.");
		}

		// Überprüfen, ob die lhs als Null gewertet werden soll
		if (lhs == null) {
			if (lhsNullAsZero) {
				// For example, a null value with from=0 inclusive becomes 0 >= 0, which is true.
				lhs = ZERO;
			} else {
				stack.push(null);
				return;
			}
		}

		// An inclusive lower bound uses >= and an exclusive one uses >. So a value of 0 with
		// from=0 and from-incl="false" is not in range.
		Boolean inLowerLimit = compare(lowerLimitInclusive ? CompareUtil.Operator.GREATER_OR_EQUAL : CompareUtil.Operator.GREATER, lhs, lowerRhs);
		// A null comparison result is passed on as null rather than being read as false.
		if (inLowerLimit == null) {
			stack.push(null);
			return;
		}
		Boolean inUpperLimit = compare(upperLimitInclusive ? CompareUtil.Operator.SMALLER_OR_EQUAL : CompareUtil.Operator.SMALLER, lhs, upperRhs);
		if (inUpperLimit == null) {
			stack.push(null);
			return;
		}
		// For example, a value of 5 with from=0 and to=5 pushes true under the default inclusive
		// upper bound, and false with to-incl="false".
		stack.push(inLowerLimit && inUpperLimit);
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("null")
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			final boolean nullAsZero;
			final String nullAsZeroStr = element.getAttribute("nullAsZero");
			if (nullAsZeroStr != null) {
				nullAsZero = Boolean.valueOf(nullAsZeroStr);
			} else {
				nullAsZero = false;
			}

			BigDecimal from = parseLimit(element, "from");
			BigDecimal to = parseLimit(element, "to");

			boolean fromInclusive = parseInclusive(element, "from-incl");
			boolean toInclusive = parseInclusive(element, "to-incl");
			return new ClassObjectPair(InRange.class, new InRange(from, fromInclusive, to, toInclusive, nullAsZero));
		}

		/**
		 * A missing attribute means inclusive. A present value goes through Boolean.valueOf, so
		 * anything other than "true" in any case makes the bound exclusive.
		 */
		private boolean parseInclusive(Element element, String name) {
			assert element != null && name != null;

			String inclStr = element.getAttribute(name);
			if (inclStr != null) {
				return Boolean.valueOf(inclStr);
			}
			return true;
		}

		/**
		 * Returns null when the attribute is absent, which makes evaluate pop that limit from the
		 * stack. Malformed numbers become an ElementParserException that keeps the cause.
		 */
		private BigDecimal parseLimit(Element element, String name)
			throws ElementParserException {
			assert element != null && name != null;

			BigDecimal limit;
			String limitStr = element.getAttribute(name);
			if (limitStr != null) {
				try {
					limit = new BigDecimal(limitStr);
				} catch (NumberFormatException e) {
					throw new ElementParserException("Attribute \"" + name + "\" must be a valid number", e);
				}
			} else {
				limit = null;
			}
			return limit;
		}
	}

}
