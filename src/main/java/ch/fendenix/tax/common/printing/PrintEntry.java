/*
 * Holder that pairs a required title key and an enabled flag with exactly one of two print
 * targets: a list of PdfForm objects or a FormKey. Callers tell which target applies by which
 * getter returns non-null.
 */
package ch.fendenix.tax.common.printing;

import ch.fendenix.tax.common.presentation.common.print.FormKey;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PrintEntry {

    private final @NonNull String titleKey;
    private final boolean enabled;
    private final @Nullable List<PdfForm> pdfForms;
    private final @Nullable FormKey formKey;

    public PrintEntry(
        @NonNull String titleKey,
        boolean enabled,
        @Nullable List<PdfForm> pdfForms,
        @Nullable FormKey formKey) {
        this.titleKey = Objects.requireNonNull(titleKey);
        this.enabled = enabled;
        // Rejects both set or both null, so afterwards exactly one of getPageList and getFormKey
        // is null. titleKey is checked first, so a null title fails with NullPointerException
        // before this check runs.
        if(pdfForms != null && formKey != null || pdfForms == null && formKey == null)
        {
            throw new IllegalArgumentException("Exactly one of page or formKey must be != null");
        }
        this.pdfForms = pdfForms;
        this.formKey = formKey;
    }

    public @NonNull String getTitleKey() {
        return titleKey;
    }

    public boolean isFormularEnabled() {
        return enabled;
    }

    public @Nullable List<PdfForm> getPageList() {
        return pdfForms;
    }

    public @Nullable FormKey getFormKey() {
        return formKey;
    }
}
