/*
 * Wraps another DataResource so that lookups can fall back to a code fixed at construction. get
 * and getLocalized forward to the delegate with the caller's code, or with the stored code when
 * the caller passes null. They return a fresh empty HashMap when there is no delegate. The nested
 * XMLFactory builds such a wrapper, taking the delegate from its own constructor and the fallback
 * code from the element's "code" attribute.
 */
package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Implementation des DataResourceProviders.
 * Diese implementation nimmt eine alternative Implementation als constructor
 * Argument und gibt alle Methodenaufrufe an diesen weiter.
 */
public class DataResourceImpl implements DataResource {

    /**
     * Delegate that receives every lookup; it may be null, in which case both lookup methods
     * answer with a new empty map instead of failing.
     */
    private final DataResource dataResource ;
    /**
     * Fallback code, used only when a caller passes a null code; XMLFactory fills it from the
     * "code" attribute.
     */
    private final String code;

    /**
     * Construktor
     * 
     * @param dataResource
     * @param code
     */
    public DataResourceImpl(final DataResource dataResource, final String code) {
        this.dataResource = dataResource;
        this.code = code;
    }

    /**
     * @see ch.fendenix.tax.common.engine.DataResource#get(java.lang.String, java.lang.Object, java.lang.Object)
     */
    @Override
    public Map<?, ?> get(final String code, final Object param1, final Object param2) {
        // A non-null argument always wins over the stored code, e.g. get("A", p1, p2) on a wrapper
        // built with code "B" asks the delegate for "A".
        if (code != null) {
            return dataResource != null ? dataResource.get(code, param1, param2) : new HashMap<>();
        } 
        return dataResource != null ? dataResource.get(this.code, param1, param2) : new HashMap<>() ;
    }

    /**
     * @see ch.fendenix.tax.common.engine.DataResource#getLocalized(java.lang.String, java.lang.Object,
     * java.lang.Object)
     */
    @Override
    public Map<?, ?> getLocalized(final String code, final Object param1, final Object param2) {
        if (code != null) {
            return dataResource != null ? dataResource.getLocalized(code, param1, param2) : new HashMap<>();
        } 
        return dataResource != null ? dataResource.getLocalized(this.code, param1, param2) : new HashMap<>() ;
    }

    @SuppressWarnings("PMD.TestClassWithoutTestCases")
    public static class XMLFactory implements ElementParser {

        private final DataResource dataResource;

        public XMLFactory(final DataResource dataResource) {
            this.dataResource = dataResource;
        }

        /**
         * @see ch.fendenix.lib.resource.construct.xml.ElementParser#parse(ch.fendenix.lib.resource.construct.xml
         * .Element, ch.fendenix.lib.resource.construct.xml.ParserFactory)
         */
        @Override
        @Nonnull
        public ClassObjectPair parse(@Nonnull final Element element, @Nonnull final ParserFactory parserFactory)
                throws ElementParserException {
            // Each parsed element gets its own wrapper, but all of them share the one delegate
            // given to this factory.
            final DataResourceImpl dataResourceImpl = new DataResourceImpl(dataResource, element.getAttributeValue(
                    "code"));
            return new ClassObjectPair(DataResource.class, dataResourceImpl);
        }

    }

}
