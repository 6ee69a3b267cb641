/*
 * Catch-all resolver that claims every key whatever its scheme, lets each one pass validation, and
 * resolves it to no value and no table.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NOPResolver extends AbstractResolver {

    public NOPResolver() {
        super("NOPResolver");
    }

    @Override
    public boolean supports(@NonNull PdfKey pdfKey) {
        // Accepts every key without looking at it, so its scheme is never consulted; whatever it
        // accepts resolves to null with no table LMK.
        return true;
    }

    @Override
    public boolean validate(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull RunContext ctx) {
        return true;
    }

    @Override
    public @Nullable LMK tableLMK(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
        return null;
    }

    @Override
    public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
        return null;
    }

}
