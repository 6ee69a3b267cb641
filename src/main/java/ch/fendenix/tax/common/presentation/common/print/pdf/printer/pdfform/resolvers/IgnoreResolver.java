/*
 * Resolver that gives every key of its scheme no value and no table. The scheme is "ignore" unless
 * another name is given. validate always passes, and tableLMK and resolve both return null.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IgnoreResolver extends AbstractResolver {

    public IgnoreResolver() {
        super("ignore");
    }

    /**
     * The given string becomes the scheme, so the same no-value behaviour can be registered under
     * any other name.
     */
    public IgnoreResolver(@NonNull String ignore) {
        super(ignore);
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
