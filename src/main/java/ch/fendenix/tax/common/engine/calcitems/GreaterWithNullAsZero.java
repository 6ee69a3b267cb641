/*
 * Implements a greater-than step that treats a missing number as zero: evaluate pops two operands
 * and pushes whether the one pushed earlier is greater than the one pushed later. Two nulls give
 * false, matching 0 > 0. A single null becomes ZERO only when the other operand is a Number. The
 * nested XMLFactory creates a new instance for each XML element.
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

/**
 * Checks if the first number is greater than the second (2,1 gt → true)
 * <ul>
 * <li>(Comparable, Comparable) >(a,b) → a > b </li>
 * <li>null is treated as 0</li>
 * </ul>
 */
public class GreaterWithNullAsZero implements CalcItem {

    /**
     * Substituted for a null operand; compare reads only doubleValue, so an Integer works against
     * any Number type.
     */
    private static final Integer ZERO = 0;

    @Override
    public void evaluate(LogicModelItem.ProtectedMap model, FastStack stack, String dataModelKey) {
        if (stack.size() < 2) {
            throw new IllegalArgumentException("GreaterWithNullAsZero needs 2 elements on stack");
        }
        Object value1 = stack.pop();
        Object value2 = stack.pop();

        // Two nulls must be caught first, because null fails every instanceof test below and would
        // otherwise reach the exception.
        if (value1 == null && value2 == null) {
            stack.push(Boolean.FALSE);
        } else if (value1 instanceof Number && value2 instanceof Number) {
            stack.push(compare((Number) value1, (Number) value2));
        } else if (value1 instanceof Comparable && value2 instanceof Comparable
            && value1.getClass().equals(value2.getClass())) {
            boolean b = ((Comparable) value2).compareTo(value1) > 0;
            stack.push(b);
        } else if (value1 instanceof Number && value2 == null) {
            // value2 is null, so the test becomes 0 > value1; pushing null then 5 gives false, and
            // null then -3 gives true.
            stack.push(compare((Number) value1, ZERO));

        } else if (value1 == null && value2 instanceof Number) {
            // value1 is null, so the test is value2 > 0; pushing 4 then null gives true.
            stack.push(compare(ZERO, (Number) value2));
        } else {
            // A null paired with a non-Number, such as a String, also lands here.
            throw new IllegalArgumentException(
                "Both arguments of GreaterWithNullAsZero need to be of the same type (Number or implementing Comparable)");
        }
    }

    /**
     * Arguments arrive in pop order, so the result is value2 > value1 compared as doubles.
     */
    private Boolean compare(Number value1, Number value2) {
        boolean result = (value2).doubleValue() > (value1).doubleValue();
        return result;
    }

    /**
     * A simple XMLFactory that creates a {@link GreaterWithNullAsZero} from an XML element.
     */
    public static class XMLFactory implements ElementParser {
        @Override
        public ClassObjectPair parse(Element element, ParserFactory factory)
            throws ElementParserException {
            GreaterWithNullAsZero result = new GreaterWithNullAsZero();
            return new ClassObjectPair(GreaterWithNullAsZero.class, result);
        }
    }
}
