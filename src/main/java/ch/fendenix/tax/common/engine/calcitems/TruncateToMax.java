/*
 * Stack operation that replaces the two topmost values with the smaller of them, capping a value
 * at a maximum. The nested XMLFactory creates a fresh instance per parsed element without reading
 * it.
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
 * Wird verwendet um einen Wert auf einen Maximal Wert zu begrenzen.
 * Beide Werte auf dem Stack müssen Zahlen sein
 */
public class TruncateToMax implements CalcItem {

    /**
     * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(ch.fendenix.tax.common.engine.LogicModelItem
     * .ProtectedMap, ch.fendenix.tax.common.engine.util.FastStack, String)
     */
    @Override
    public void evaluate(final LogicModelItem.ProtectedMap dataModel, final FastStack stack, final String key) {

        if (stack.size() < 2) {
            throw new IllegalArgumentException("TruncateToMax needs 2 elements on stack");
        }

        // obj1 is the top of the stack and obj2 the value beneath it; both are already removed if
        // the type check below throws.
        Object obj1 = stack.pop();
        Object obj2 = stack.pop();

        // Both missing gives null; otherwise a null or empty-string operand becomes 0L, so null
        // and 800 yield 0L, while null and -3 yield -3.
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
            throw new IllegalArgumentException("Both arguments of TruncateToMax need to be of type Number");
        }

        // Compares as double and pushes the original Number; ties keep obj1. For example, 1200 on
        // top of 1000 pushes 1000.
        if (((Number) obj1).doubleValue() > ((Number) obj2).doubleValue()) {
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
            TruncateToMax calcItem = new TruncateToMax();
            return new ClassObjectPair(TruncateToMax.class, calcItem);
        }

    }

}
