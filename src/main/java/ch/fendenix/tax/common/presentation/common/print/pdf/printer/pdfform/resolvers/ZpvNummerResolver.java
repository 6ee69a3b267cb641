/*
 * Reads a number from the data model under the "zpv" scheme and prints it in ZpvNummer's string
 * form, or as an empty string when the value is missing.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.datatypes.ZpvNummer;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfValue;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ZpvNummerResolver extends DataModelDelegateResolver {

    private static final String ZPV_SCHEME = "zpv";

    public ZpvNummerResolver() {
        this(ZPV_SCHEME);
    }

    public ZpvNummerResolver(@NonNull String scheme) {
        super(scheme, new DataModelResolver(DataModelResolver.Localization.RAW_VALUE));
    }

    @Override
    public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
        // The scheme is reset to model so the raw-value delegate resolves the path, query and row
        // as an ordinary model field.
        Object value = dataModelResolve(pdfKey.withScheme(PdfKey.MODEL_SCHEME) , tableRow, page, ctx);
        return value;
    }

    @Override
    public @NonNull String formatValue(
        @NonNull PdfKey pdfKey,
        TableRow tableRow,
        @NonNull PdfValue resolvedValue,
        @NonNull RunContext ctx) {
        // The resolved value must be a Long or null; an Integer or a String here fails with a
        // ClassCastException.
        Long value = (Long) resolvedValue.getValue();
        if (value == null) {
            return "";
        }
        // The printed text comes entirely from ZpvNummer.toString for the given number.
        ZpvNummer zpv = new ZpvNummer(value);
        return zpv.toString();
    }


}
