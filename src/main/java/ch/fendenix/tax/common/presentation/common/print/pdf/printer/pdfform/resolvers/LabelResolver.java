/*
 * Fills a field with localized text. The key's path serves as the localization key: validate
 * checks it through the run context's localization helper, and resolve translates it.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class LabelResolver extends AbstractResolver {

    private static final String LABEL_SCHEME = "label";

    public LabelResolver() {
        super(LABEL_SCHEME);
    }

    @Override
    public boolean validate(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull RunContext ctx) {
        // For the template name "label:tax.title" the path is "tax.title", so a key with no entry
        // in the localization helper fails validation before resolve is reached.
        return ctx.getInput().getLocalizationHelper().containsKey(pdfKey.getPath());
    }

    @Override
    public @Nullable LMK tableLMK(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
        return null;
    }

    @Override
    public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
        return ctx.getInput().getLocalizationHelper().translate(pdfKey.getPath());
    }

}
