package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfValue;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import java.net.URI;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Strategy for turning one template key into a value. supports picks the resolver, validate checks
 * preconditions, resolve produces the value, and formatValue turns it into the string written into
 * the form.
 */
public interface Resolver {

    /**
     * Must not return null, because the key may be logged or concatenated into messages.
     */
    @Override
    @NonNull String toString();

    /**
     * Help this resolver figure out if it should handle resolving the given key
     *
     * @param pdfKey template key
     * @return true if it should resolve the key;
     *         false if another resolver should resolve it
     */
    boolean supports(@NonNull PdfKey pdfKey);

    /**
     * @return static scheme definition. For this resolver, all uris
     * for which supports(..) returns true should resolve to this scheme.
     */
    @NonNull String getScheme();

    /**
     * @return static list of fonts
     */
    @NonNull Set<URI> getFonts();

    /**
     * Extend this to take a look at preconditions needed to resolve the value
     *
     * @param pdfKey context
     * @return true if resolve can be executed, false otherwise
     */
    boolean validate(
        @NonNull PdfKey pdfKey,
        @Nullable TableRow tableRow,
        @NonNull RunContext ctx
    );

    /**
     * @param pdfKey context
     * @return null or the lmk of the table the key belongs to
     */
    @Nullable LMK tableLMK (
        @NonNull PdfKey pdfKey,
        @NonNull RunContext ctx
    );

    /**
     * @param pdfKey context
     * @param tableRow optional row context for derivative label/values
     * @param page current output state
     * @return the resolved value
     */
    @Nullable Object resolve(
        @NonNull PdfKey pdfKey,
        @Nullable TableRow tableRow,
        @NonNull PdfForm page,
        @NonNull RunContext ctx
    );

    /**
     * @param pdfKey the pdf mapping entry
     * @param tableRow nullable row context for additional label values
     * @param resolvedValue the resolver state
     * @param ctx run context
     * @return a stringified value for formfill, export etc...
     */
    @Nullable String formatValue(
        @NonNull PdfKey pdfKey,
        @Nullable TableRow tableRow,
        @NonNull PdfValue resolvedValue,
        @NonNull RunContext ctx
    );
}
