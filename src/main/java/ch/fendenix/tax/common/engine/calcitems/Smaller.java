/*
 * Implements a less-than step for a stack-based calculation: evaluate pops two operands and pushes
 * a Boolean telling whether the operand pushed earlier is smaller than the one pushed later. If
 * either operand is null it pushes null. The nested XMLFactory returns a new instance for an XML
 * element without reading it.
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

public class Smaller implements CalcItem {

    @Override
    public void evaluate(LogicModelItem.ProtectedMap model, FastStack stack, String dataModelKey) {
        if (stack.size() < 2) {
            throw new IllegalArgumentException("Smaller needs 2 elements on stack");
        }

        // operand1 is the later-pushed right-hand side, so the test is operand2 < operand1;
        // pushing 1 then 2 gives true.
        Object operand1 = stack.pop();
        Object operand2 = stack.pop();

        if (operand1 == null || operand2 == null) {
            stack.push(null); // if any of the operands is null, the result is also null
            return;
        }

        // Mixed Number types compare by doubleValue, e.g. Long 1 against Double 1.5 gives true.
        if (operand1 instanceof Number && operand2 instanceof Number) {
            boolean b = (((Number) operand2).doubleValue() < ((Number) operand1).doubleValue());
            stack.push(b);
        } else if (operand1 instanceof Comparable && operand2 instanceof Comparable
            && operand1.getClass().equals(operand2.getClass())) {
            // Only exactly equal classes reach compareTo; a Number paired with a non-Number, or
            // two Comparables of different classes, throw below.
            boolean b = (((Comparable) operand2).compareTo(operand1) < 0);
            stack.push(b);
        } else {
            throw new IllegalArgumentException(
                "Both arguments of Smaller need to be of the same type (Number or implementing Comparable)");
        }
    }

    public static class XMLFactory implements ElementParser {
        @Override
        public ClassObjectPair parse(Element element, ParserFactory factory)
            throws ElementParserException {
            Smaller result = new Smaller();
            return new ClassObjectPair(Smaller.class, result);
        }
    }

}
