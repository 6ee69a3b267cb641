package ch.fendenix.tax.common.engine.util;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class CompareUtil {

    public enum Operator {
        GREATER,
        GREATER_OR_EQUAL,
        SMALLER,
        SMALLER_OR_EQUAL,
        EQUAL,
        NOT_EQUAL
    }

    private CompareUtil() {
        // do nothing
    }

    /**
     * Compares two objects.
     *
     * @param operator    the operator to perform
     * @param lhs         object to compare. Objects will be compared depending on their types: if both are
     *                    {@code BigDecimal}, they are compared as such. If they are {@code Number} (or a
     *                    {@code String} compared with a {@code Number}), they are compared as {@code Double}.
     *                    Otherwise, they will be casted to {@code Comparable} and the result will depend on the
     *                    implementation of {@code compareTo}.
     * @param rhs         object to compare
     * @param nullAsZero  whether {@code nulls} should be casted to {@code zero} Integers to perform the comparison or
     *                    simply return a {@code null} result.
     *
     * @return {@code null} if one of the operands is {@code null} and {@code nullAsZero = false}; else, a
     *         {@code Boolean} reflecting the result of the comparison.
     *
     * @throws NullPointerException     if the operator is undefined
     * @throws IllegalArgumentException if Strings could not be parsed to {@code Double} if values could not be
     *                                  compared or if they are not comparable types with the same class
     */
    public static @Nullable Boolean compare(
        @NonNull Operator operator,
        @Nullable Object lhs,
        @Nullable Object rhs,
        boolean nullAsZero) {

        if (operator == null) {
            throw new NullPointerException("Operator cannot be null");
        }

        // A null operand becomes Integer 0, so it then compares numerically. For example, null
        // against BigDecimal 5 takes the double branch and gives SMALLER.
        if (nullAsZero) {
            lhs = (lhs != null) ? lhs : 0;
            rhs = (rhs != null) ? rhs : 0;
        } else if (lhs == null || rhs == null) {
            return null;
        }

        int result;

        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 are EQUAL.
        if (lhs instanceof BigDecimal && rhs instanceof BigDecimal) {
            result = ((BigDecimal) lhs).compareTo((BigDecimal) rhs);
        } else if (lhs instanceof Number && rhs instanceof Number) {
            result = Double.compare(((Number) lhs).doubleValue(), ((Number) rhs).doubleValue());
        } else if (lhs instanceof String && rhs instanceof Number) {
            try {
                // Double.valueOf trims surrounding whitespace and accepts forms like "1e3" and
                // "NaN".
                result = Double.compare(Double.valueOf((String) lhs), ((Number) rhs).doubleValue());
            } catch (NumberFormatException nfe) {
                throw new IllegalArgumentException(
                    "Incompatible types for values " + lhs + "/" + rhs + " = " + lhs.getClass() + "/" + rhs.getClass()
                        + " Cannot parse Double", nfe);
            }
        } else if (lhs instanceof Comparable && rhs instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> lhsComp = (Comparable<Object>) lhs;
            @SuppressWarnings("unchecked")
            Comparable<Object> rhsComp = (Comparable<Object>) rhs;
            // Comparables of different classes, e.g. Integer against String, raise
            // ClassCastException, which is rethrown as IllegalArgumentException.
            try {
                result = lhsComp.compareTo(rhsComp);
            } catch (ClassCastException cce) {
                throw new IllegalArgumentException(
                    "Incompatible types for values " + lhs + "/" + rhs + " = " + lhs.getClass() + "/" + rhs.getClass(),
                    cce);
            }
        } else {
            throw new IllegalArgumentException("Both side of the comparison must be comparable");
        }

        // Only the sign of result matters, never its magnitude.
        switch (operator) {
        case GREATER:
            return result > 0;
        case GREATER_OR_EQUAL:
            return result >= 0;
        case SMALLER:
            return result < 0;
        case SMALLER_OR_EQUAL:
            return result <= 0;
        case EQUAL:
            return result == 0;
        case NOT_EQUAL:
            return result != 0;
        default:
            throw new AssertionError("Unreachable code path.");
        }
    }
}
