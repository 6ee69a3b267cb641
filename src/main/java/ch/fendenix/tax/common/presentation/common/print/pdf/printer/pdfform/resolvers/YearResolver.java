/*
 * Reads a year from the data model under the "year" scheme and prints it as plain text, or as an
 * empty string when the value is missing.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfValue;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class YearResolver extends DataModelDelegateResolver {

    private static final String YEAR_SCHEME = "year";

    public YearResolver() {
        this(YEAR_SCHEME);
    }

    public YearResolver(@NonNull String scheme) {
        super(scheme, new DataModelResolver(DataModelResolver.Localization.RAW_VALUE));
    }

    @Override
    public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
        // The scheme is switched to model before delegating, so the raw-value delegate sees the
        // key as a plain model field, with path, query and row unchanged.
        Object value = dataModelResolve(pdfKey.withScheme(PdfKey.MODEL_SCHEME) , tableRow, page, ctx);
        return value;
    }

    @Override
    public @NonNull String formatValue(
        @NonNull PdfKey pdfKey,
        TableRow tableRow,
        @NonNull PdfValue resolvedValue,
        @NonNull RunContext ctx) {
        if (resolvedValue.getValue() == null) {
            return "";
        }
        // String.valueOf leaves the value unformatted, so an integer year prints without grouping
        // separators.
        String value = String.valueOf(Objects.requireNonNull(resolvedValue).getValue());
        return value;
    }


}
