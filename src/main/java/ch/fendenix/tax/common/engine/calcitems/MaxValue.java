/*
 * Stack operation that drains the entire stack and pushes back the single largest number found, so
 * it takes any number of operands rather than a fixed two. The nested XMLFactory returns a new
 * instance without reading the element.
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
 * Wird verwendet um von alle Werte auf dem Stack den höchsten Wert zu finden
 * Alle Werte auf dem Stack muessen Zahlen sein
 */
public class MaxValue implements CalcItem {

    /**
     * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(ch.fendenix.tax.common.engine.LogicModelItem
     * .ProtectedMap, ch.fendenix.tax.common.engine.util.FastStack, String)
     */
    @Override
    public void evaluate(final LogicModelItem.ProtectedMap dataModel, final FastStack stack, final String key) {

        if (stack.isEmpty()) {
            throw new IllegalArgumentException("MaxValue needs at least 1 element on stack");
        }
        Number max = null;

        // Null entries are skipped, so a stack holding only nulls ends with null pushed. A
        // non-null non-Number throws after the values above it were already popped.
        while (!stack.isEmpty()) {
            final Object obj = stack.pop();
            if (obj instanceof Number) {
                final Number n = (Number) obj;
                // Strict greater-than keeps the first popped of equal values; e.g. bottom-to-top
                // 3, null, 7 pops 7, null, 3 and pushes 7.
                if (max == null || n.doubleValue() > max.doubleValue()) {
                    max = n;
                }

            } else if (obj != null) {
                throw new IllegalArgumentException("All arguments of MaxValue need to be of the type Number");
            }
        }

        // Afterwards the stack holds exactly this one result, and its original Number type is
        // kept.
        stack.push(max);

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
            MaxValue calcItem = new MaxValue();
            return new ClassObjectPair(MaxValue.class, calcItem);
        }

    }
}
