/*
 * Renders a select value as a checkbox mark. The key's query part names the expected option. The
 * raw data model value is fetched through the delegate and optionally remapped. If its string form
 * matches, the result is the match value ("X" by default); otherwise it is the mismatch value (""
 * by default). Instances never change; withEntryMapping returns a copy with one more mapping.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class SelectListCheckboxResolver extends DataModelDelegateResolver {

    private final @NonNull String matchValue;
    private final @NonNull String mismatchValue;
    private final @NonNull Map<Object, Object> valueMapping;

    public SelectListCheckboxResolver(@NonNull String scheme,
                                      @NonNull String matchValue, @NonNull String mismatchValue) {
        this(scheme, matchValue, mismatchValue, new HashMap<>());
    }

    public SelectListCheckboxResolver() {
        this("select-bool", "X", "", new HashMap<>());
    }

    public SelectListCheckboxResolver(@NonNull String scheme,
                               @NonNull String matchValue, @NonNull String mismatchValue,
                               @NonNull Map<Object, Object> valueMapping) {
        super(scheme, new DataModelResolver(DataModelResolver.Localization.RAW_VALUE));
        this.matchValue = Objects.requireNonNull(matchValue);
        this.mismatchValue = Objects.requireNonNull(mismatchValue);
        // The map is copied, so later changes to the caller's map do not affect this resolver.
        this.valueMapping = new HashMap<>(valueMapping);
    }

    public SelectListCheckboxResolver withEntryMapping(@NonNull Object fromValue, @NonNull Object toValue) {
        HashMap<Object, Object> newMap = new HashMap<>(this.valueMapping);
        newMap.put(fromValue, toValue);
        return new SelectListCheckboxResolver(this.getScheme(), matchValue, mismatchValue, newMap);
    }

    @Override
    public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
        String entry = pdfKey.getResolverArgs();
        if (StringUtils.isBlank(entry)) {
            // A key with no query, such as "select-bool:foo", cannot name an option and is
            // rejected.
            throw new IllegalArgumentException("query part may not be blank for: " + pdfKey);
        }

        Object value = dataModelResolve(pdfKey, tableRow, page, ctx);
        if (value != null) {
            // A mapping key must equal the model value including its type, so an Integer 1 key
            // does not match a Long 1 value.
            Object mapping = valueMapping.get(value);
            if (mapping != null) {
                value = mapping;
            }
        }

        // The comparison uses the string form: with query "2" and model value 2 the result is "X".
        // A null value compares as "null".
        if (entry.equals(String.valueOf(value))) {
            return matchValue;
        }

        return mismatchValue;
    }
}
