/*
 * Pairs a PdfForm with the field bag of its main form and one field bag per extra page, keyed by
 * LMK. All three are required to be non-null and are stored as given, without copying the map.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.tax.common.engine.LMK;

import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Holds a pdf form together with the fields of its main form
 * and the fields of all corresponding extra pages.
 *
 */
public class PdfStructure {

    private final @NonNull PdfForm pdfForm;
    private final @NonNull PdfFieldBag mainForm;
    private final @NonNull Map<LMK, PdfFieldBag> extraPages;

    public PdfStructure(@NonNull PdfForm pdfForm, @NonNull PdfFieldBag mainForm, @NonNull Map<LMK, PdfFieldBag> extraPages) {
        this.pdfForm = Objects.requireNonNull(pdfForm);
        this.mainForm = Objects.requireNonNull(mainForm);
        this.extraPages = Objects.requireNonNull(extraPages);
    }

    @Override
    public String toString() {
        // Prints only the form and leaves out the field bags.
        return new ToStringBuilder(this)
            .append("pdfForm", pdfForm)
            .toString();
    }

    public @NonNull PdfForm getPdfForm() {
        return pdfForm;
    }

    @Nonnull
    public PdfFieldBag getMainForm() {
        return mainForm;
    }

    @Nonnull
    public Map<LMK, PdfFieldBag> getExtraPages() {
        return extraPages;
    }

}
