/*
 * Supplies a model item whose default value is read from a JVM system property named in its XML
 * definition. The XMLFactory builds it from the element's name and property attributes.
 * getDefaultValue looks the property up again on every call, so later changes to the system
 * properties show up in later results.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SystemPropertyGetter extends LogicModelItem {
    private final String systemProperty;

    public SystemPropertyGetter(@NonNull String name, String expertDisplaySystemProperty) {
        super(name,
                null,
                null,
                true,
                null,
                true,
                false,
                new SimpleValuePersistenceHint());
        // A null property name is rejected here with a NullPointerException, so an element without
        // a usable property attribute fails while the model is being built.
        systemProperty = Objects.requireNonNull(expertDisplaySystemProperty);
    }

    @Override
    protected @Nullable ModelItemDTO getDefaultValue(ProtectedMap dataModel, String dataModelKey) {
        if (systemProperty == null) {
            return null;
        }

        String result = System.getProperties().getProperty(systemProperty);

        // An unset property gives a null result, which is still wrapped in a ModelItemDTO rather
        // than returned as a bare null.
        return new ModelItemDTO(result, 1);
    }

    @SuppressWarnings("InnerClassMayBeStatic") // needs emptyconstructor for xml parsing
    public static class XMLFactory implements ElementParser {
        @Override
        public @NonNull ClassObjectPair parse(
                @NonNull Element element,
                @NonNull ParserFactory factory) throws ElementParserException {

            SystemPropertyGetter result = new SystemPropertyGetter(
                    element.getAttributeValue("name"),
                    element.getAttributeValue("property"));

            return new ClassObjectPair(SystemPropertyGetter.class, result);
        }
    }
}
