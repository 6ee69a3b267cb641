/*
 * Implements a greater-than step for a stack-based calculation: evaluate pops two operands and
 * pushes a Boolean telling whether the operand pushed earlier is greater than the one pushed
 * later. If either operand is null it pushes null instead. The nested XMLFactory builds a new
 * instance from an XML element without reading its content.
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
 * <li>null argument results in a null value</li>
 * </ul>
 */
public class Greater implements CalcItem {

    @Override
    public void evaluate(LogicModelItem.ProtectedMap model, FastStack stack, String dataModelKey) {
        if (stack.size() < 2) {
            throw new IllegalArgumentException("Greater needs 2 elements on stack");
        }
        // The top of the stack is the right-hand side, so the test below is value2 > value1;
        // pushing 2 then 1 gives value1=1, value2=2 and pushes true.
        Object value1 = stack.pop();
        Object value2 = stack.pop();

        if (value1 == null || value2 == null) {
            stack.push(null);
            return;
        }

        // Numbers of different classes are compared through doubleValue, so Integer 3 against
        // Double 2.5 yields true.
        if (value1 instanceof Number && value2 instanceof Number) {
            boolean b = ((Number) value2).doubleValue() > ((Number) value1).doubleValue();
            stack.push(b);
        } else {
            if (value1 instanceof Comparable && value2 instanceof Comparable) {
                // Comparables are compared only when their classes are exactly equal; two Strings
                // work, while two Comparables of different classes throw below.
                if (value1.getClass().equals(value2.getClass())) {
                    boolean b = ((Comparable) value2).compareTo(value1) > 0;
                    stack.push(b);
                    return;
                }
            }
            throw new IllegalArgumentException(
                "Both arguments of Greater need to be of the same type (Number or implementing Comparable)");
        }
    }

    /**
     * A simple XMLFactory that creates a {@link Greater} from an XML element.
     */
    public static class XMLFactory implements ElementParser {
        @Override
        public ClassObjectPair parse(Element element, ParserFactory factory)
            throws ElementParserException {
            Greater result = new Greater();
            return new ClassObjectPair(Greater.class, result);
        }
    }

}
