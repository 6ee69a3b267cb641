/*
 * Holds the template URL a form is rendered from, which must not be null, and an optional outline
 * title. PdfForm extends it with the rest of a form's settings.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import java.net.URL;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Declarative configuration of a pdf form page.
 */
public class PdfFormPage {

    private final @NonNull URL pdfTemplate;
    /**
     * May be null through this constructor, but PdfForm.Builder always passes a non-null title.
     */
    private final @Nullable String outlineTitle;

    public PdfFormPage(@NonNull URL pdfTemplate, @Nullable String outlineTitle) {
        this.pdfTemplate = Objects.requireNonNull(pdfTemplate);
        this.outlineTitle = outlineTitle;
    }

    public @NonNull URL getPdfTemplate() {
        return pdfTemplate;
    }

    public @Nullable String getOutlineTitle() {
        return outlineTitle;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("pdfVorlage", pdfTemplate)
            .append("outlineTitle", outlineTitle)
            .toString();
    }


}
