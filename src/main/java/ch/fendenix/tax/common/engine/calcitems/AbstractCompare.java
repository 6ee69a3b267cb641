package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.util.CompareUtil;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Base class of the calc items that compare two operands; the comparison itself is done by
 * {@link CompareUtil#compare(CompareUtil.Operator, Object, Object, boolean)}.
 */
public abstract class AbstractCompare implements CalcItem {

	private final boolean lhsNullAsZero;

	/**
	 * @param lhsNullAsZero whether null operands are compared as zero instead of giving a null result
	 */
	protected AbstractCompare(boolean lhsNullAsZero) {
		this.lhsNullAsZero = lhsNullAsZero;
	}

	/**
	 * @return the outcome of lhs op rhs, null if an operand is null and null is not taken as zero
	 */
	protected @Nullable Boolean compare(CompareUtil.@NonNull Operator operator, @Nullable Object lhs, @Nullable Object rhs) {
		return CompareUtil.compare(operator, lhs, rhs, lhsNullAsZero);
	}
}
