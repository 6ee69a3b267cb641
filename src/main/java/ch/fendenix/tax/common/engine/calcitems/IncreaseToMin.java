/*
 * Stack operation that replaces the two topmost values with the larger of them, so a value is
 * raised to at least a given minimum. The nested XMLFactory creates a new instance for each parsed
 * element and does not read the element.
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

import javax.annotation.Nonnull;

/**
 * Wird verwendet um einen Wert an einen Minimal Wert anzuheben.
 * Beide Werte auf dem Stack müssen Zahlen sein
 */
public class IncreaseToMin implements CalcItem {

    /**
     * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(ch.fendenix.tax.common.engine.LogicModelItem
     * .ProtectedMap, ch.fendenix.tax.common.engine.util.FastStack, String)
     */
    @Override
    public void evaluate(final LogicModelItem.ProtectedMap dataModel, final FastStack stack, final String key) {

        if (stack.size() < 2) {
            throw new IllegalArgumentException("IncreaseToMin needs 2 elements on stack");
        }

        // obj1 is the top of the stack (pushed last) and obj2 the value below it; both are already
        // popped when a later check throws.
        Object obj1 = stack.pop();
        Object obj2 = stack.pop();

        // Only when both are missing is the result null; a single null or empty-string operand
        // counts as 0L, so null and 250 yield 250, while null and -5 yield 0L.
        if (obj1 == null && obj2 == null) {
            stack.push(null);
            return;
        }

        if (obj1 == null || obj1.toString().length() == 0) {
            obj1 = 0L;
        }
        if (obj2 == null || obj2.toString().length() == 0) {
            obj2 = 0L;
        }

        if (!(obj1 instanceof Number && obj2 instanceof Number)) {
            throw new IllegalArgumentException("Both arguments of IncreaseToMin need to be of type Number");
        }

        // Compares as double but pushes the original Number object; on a tie obj1 is kept. For
        // example, 500 on top of 1000 pushes 1000.
        if (((Number) obj1).doubleValue() < ((Number) obj2).doubleValue()) {
            stack.push(obj2);
        } else {
            stack.push(obj1);
        }

    }

    @SuppressWarnings("PMD.TestClassWithoutTestCases")
    public static class XMLFactory implements ElementParser {

        /**
         * @see ch.fendenix.lib.resource.construct.xml.ElementParser#parse(ch.fendenix.lib.resource.construct.xml
         * .Element, ch.fendenix.lib.resource.construct.xml.ParserFactory)
         */
        @Override
        @Nonnull
        public ClassObjectPair parse(@Nonnull final Element element, @Nonnull final ParserFactory parserFactory)
                throws ElementParserException {
            IncreaseToMin calcItem = new IncreaseToMin();
            return new ClassObjectPair(IncreaseToMin.class, calcItem);
        }

    }

}
