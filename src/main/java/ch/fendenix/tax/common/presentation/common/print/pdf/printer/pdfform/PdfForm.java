/*
 * Describes one printable pdf form: the template and outline title from the base page, plus
 * overflow forms per table, table merges keyed by base table, post-processing operations, an
 * enabled check and a source of DokumentIds. Forms are normally made through Builder, which starts
 * from defaults (always enabled, ids of -1 for autodetection, first page always printed) and
 * passes everything to the constructor. The constructor turns null collections into empty ones.
 * The nested supplier classes are ready-made strategies for the two supplier hooks. The id
 * suppliers take a run context and a row DMK that may be null when the form is not rendered inside
 * a table row.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.processing.ProcessorOperation;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Declarative configuration of a pdf form.
 */
public class PdfForm extends PdfFormPage {
    /**
     * Mappings from logical names to PdfForms for overflow pages
     */
    private final @NonNull Map<LMK, PdfForm> overflowPages;
    /**
     * Keyed by each merge's base table, so a lookup by base table LMK finds at most one merge.
     */
    private final @NonNull Map<LMK, PdfTableMerge> tableMerges;
    /**
     * Holds its own copy of the operations in the given order and is never null.
     */
    private final @NonNull List<ProcessorOperation> postProcessors;
    private final @NonNull EnabledSupplier enabledSupplier;
    private final @NonNull DokumentIdSupplier dokumentIdSupplier;
    /**
     * The builder sets this to true unless withFirstPageIsAlwaysPrinted says otherwise.
     */
    private final boolean firstPageAlwaysPrinted;

    public boolean isFirstPageAlwaysPrinted() {
        return firstPageAlwaysPrinted;
    }

    /**
     * {@link EnabledSupplier} implementation that dumbly returns true
     */
    public static class AlwaysEnabledSupplier implements EnabledSupplier {
        @Override
        public boolean isEnabled(@NonNull RunContext runContext, @NonNull DMK rowDMK) {
            // Ignores both arguments, so every context and row is reported as enabled.
            return true;
        }
    }

    /**
     * {@link DokumentIdSupplier} implementation that will generate a negative DokumentId.
     * This implies an autodetection of this documentId is necessary.
     */
    public static class NegativeIdSupplier implements DokumentIdSupplier {
        /**
         * Both numbers are -1 so that the resulting DokumentId calls for autodetection.
         */
        protected static final int DOKUMENT_AUTODETECT = -1;
        protected static final int LN_DOKUMENT_AUTODETECT = -1;
        private final @NonNull String sortKeyPrefix;
        private final @NonNull String sortKeySuffix;

        /**
         * Generates negative DokumentId's/LnDokumentIds and therefore makes it necessary for autodetection.
         */
        public NegativeIdSupplier() {
            // Delegates with an empty prefix and suffix.
            this("", "");
        }

        /**
         * Generates negative DokumentId's/LnDokumentIds and therefore makes it necessary for autodetection.
         *
         * @param sortKeyPrefix prefix for sortkey of generated ids. See {@link DokumentId}.
         * @param sortKeySuffix suffix for sortkey of generated ids
         */
        public NegativeIdSupplier(
            @NonNull String sortKeyPrefix,
            @NonNull String sortKeySuffix) {
            this.sortKeyPrefix = Objects.requireNonNull(sortKeyPrefix);
            this.sortKeySuffix = Objects.requireNonNull(sortKeySuffix);
        }

        @Override
        public DokumentId supplyDokumentId(@NonNull RunContext runContext, @Nullable DMK rowDMK) {
            // Ignores context and row; every call yields prefix, -1, -1, suffix.
            return new DokumentId(sortKeyPrefix, DOKUMENT_AUTODETECT, LN_DOKUMENT_AUTODETECT, sortKeySuffix);
        }
    }

    /**
     * Returns a LnDokument-pdf with LnDokumentId = 1 for a specific DokumentId.
     */
    public static class DokumentLn1IdSupplier implements DokumentIdSupplier {
        /**
         * Also reused by RowDMKIdSupplier for the case without a row.
         */
        private static final int LN_DOKUMENT = 1;
        private final @NonNull String sortKeyPrefix;
        private final int dokument;
        private final @NonNull String sortKeySuffix;

        public DokumentLn1IdSupplier(@NonNull String sortKeyPrefix, int dokument, @NonNull String sortKeySuffix) {
            super();
            this.sortKeyPrefix = Objects.requireNonNull(sortKeyPrefix);
            this.dokument = dokument;
            this.sortKeySuffix = Objects.requireNonNull(sortKeySuffix);
        }

        public DokumentLn1IdSupplier(@NonNull String sortKeyPrefix, int dokument) {
            this(sortKeyPrefix, dokument, "");
        }

        @Override
        public DokumentId supplyDokumentId(@NonNull RunContext runContext, @Nullable DMK rowDMK) {
            // The id does not depend on the row: prefix "A" with dokument 7 always gives (A, 7, 1,
            // suffix).
            return new DokumentId(sortKeyPrefix, dokument, LN_DOKUMENT, sortKeySuffix);
        }
    }

    /**
     * Generates a DokumentId from the outermost TableRow this pdf is going to be rendered into;
     * if rendered as simple Dokument (rather than a LnDokument) returns LnDokument=1
     */
    public static class RowDMKIdSupplier implements DokumentIdSupplier {
        private final @NonNull String sortKeyPrefix;
        private final int dokument;
        private final @NonNull String sortKeySuffix;

        public RowDMKIdSupplier(@NonNull String sortKeyPrefix, int dokument, @NonNull String sortKeySuffix) {
            super();
            this.sortKeyPrefix = Objects.requireNonNull(sortKeyPrefix);
            this.dokument = dokument;
            this.sortKeySuffix = Objects.requireNonNull(sortKeySuffix);
        }

        public RowDMKIdSupplier(@NonNull String sortKeyPrefix, int dokument) {
            this(sortKeyPrefix, dokument, "");
        }

        @Override
        public DokumentId supplyDokumentId(@NonNull RunContext runContext, @Nullable DMK rowDMK) {
            // A null row means the form is not rendered inside a table row, so LnDokument falls
            // back to 1, the same as DokumentLn1IdSupplier.
            if (rowDMK == null) { // rendering into a dokument
                return new DokumentId(sortKeyPrefix, dokument, DokumentLn1IdSupplier.LN_DOKUMENT, sortKeySuffix);
            }
            // Nested rows resolve to the outermost table row, so every form rendered under the
            // same top-level row gets the same LnDokument. requireNonNull throws
            // NullPointerException if no such row is found.
            DMK dokumentRowDMK = rowDMK.findOutermostTableRowDMK();
            // The row number is cast to int and becomes the LnDokument: outermost row 3 with
            // dokument 12 gives (prefix, 12, 3, suffix).
            int lnDokument = (int) Objects.requireNonNull(dokumentRowDMK).getRowNum();
            return new DokumentId(sortKeyPrefix, dokument, lnDokument, sortKeySuffix);
        }
    }

    /**
     * Constructor.
     * You probably want to use the newBuilder() method.
     */
    public PdfForm(
        @NonNull URL pdfVorlage,
        @NonNull EnabledSupplier enabledSupplier,
        @NonNull DokumentIdSupplier dokumentIdSupplier,
        @Nullable String outlineTitle,
        @Nullable Map<LMK, PdfForm> overflowPages,
        @Nullable Collection<PdfTableMerge> tableMerges,
        @Nullable List<ProcessorOperation> postProcessors,
        boolean firstPageAlwaysPrinted) {
        // The base class rejects a null template.
        super(pdfVorlage, outlineTitle);
        this.enabledSupplier = Objects.requireNonNull(enabledSupplier);
        this.dokumentIdSupplier = Objects.requireNonNull(dokumentIdSupplier);
        // Null arguments become empty collections here, which is why the getters never return
        // null.
        this.overflowPages = initOverflowPages(overflowPages);
        this.tableMerges = initTableMerges(tableMerges);
        this.postProcessors = initPostProcessors(postProcessors);
        this.firstPageAlwaysPrinted = firstPageAlwaysPrinted;
    }

    public static Builder newBuilder(@NonNull URL pdfTemplate) {
        return new Builder(pdfTemplate);
    }

    /**
     * Use this method to copy this pdf form and tweak to your liking.
     */
    public static Builder newBuilder(@Nonnull PdfForm copy) {
        // Carries over the template, enabled supplier, overflow pages, table merges and
        // post-processors of the given form. Merges and post-processors go into fresh lists, so
        // later calls on the builder leave the source form's collections untouched.
        Builder builder = new Builder(copy.getPdfTemplate());
        builder.enabledSupplier = copy.enabledSupplier;
        builder.overflowPages = copy.getOverflowPages();
        builder.tableMerges = new LinkedList<>(copy.tableMerges.values());
        builder.postProcessors = new ArrayList<>(copy.getPostProcessors());
        return builder;
    }

    /**
     * @param overflowPages may be null
     * @return overflow pages or an empty map. null never
     */
    @Nonnull
    private @NonNull Map<LMK, PdfForm> initOverflowPages(@Nullable Map<LMK, PdfForm> overflowPages) {
        // Returns a read-only view over the given map, not a copy.
        return (overflowPages != null) ? Collections.unmodifiableMap(overflowPages) : Collections.emptyMap();
    }

    @Nonnull
    private @NonNull Map<LMK, PdfTableMerge> initTableMerges(@Nullable Collection<PdfTableMerge> tableMerges) {
        // A merge whose base table repeats an earlier one replaces it: merges for tables T, U, T
        // leave two entries, and the second T merge wins.
        Map<LMK, PdfTableMerge> merges = new HashMap<>();
        if (tableMerges == null) {
            merges = Collections.emptyMap();
        } else {
            for (PdfTableMerge merge : tableMerges) {
                merges.put(merge.getBaseTable(), merge);
            }
        }
        return merges;
    }

    private @NonNull List<ProcessorOperation> initPostProcessors(@Nullable Collection<ProcessorOperation> postProcessors) {
        // The copy keeps later changes to the builder's list out of the built form.
        return postProcessors != null ? new ArrayList<>(postProcessors) : Collections.emptyList();
    }

    /**
     * An EnabledSupplier allows to disable the rendering of this pdf form
     * by supplying `false` based on the current rowDMK.
     */
    public @NonNull EnabledSupplier getEnabledSupplier() {
        return enabledSupplier;
    }

    public @NonNull DokumentIdSupplier getDokumentIdSupplier() {
        return dokumentIdSupplier;
    }

    /**
     * @return Map with key: LMK of table; value: PdfForm of overflow pages. Will never be null, may be empty
     */
    public @NonNull Map<LMK, PdfForm> getOverflowPages() {
        return overflowPages;
    }

    public @Nullable PdfTableMerge getTableMerges(@NonNull LMK baseTableLMK) {
        // Returns null when no merge was registered for that base table.
        PdfTableMerge tableMerge = tableMerges.get(baseTableLMK);
        return tableMerge;
    }

    public @NonNull List<ProcessorOperation> getPostProcessors() {
        return postProcessors;
    }

    @Override
    public String toString() {
        StringBuilder sbOverflow = new StringBuilder();
        // Overflow forms are shown only as [table->template], not by the nested form's full
        // string.
        for (Map.Entry<LMK, PdfForm> entry : overflowPages.entrySet()) {
            sbOverflow.append(String.format("[%s->%s]", entry.getKey(), entry.getValue().getPdfTemplate()));
        }
        StringBuilder sbMerge = new StringBuilder();
        for (Map.Entry<LMK, PdfTableMerge> entry : tableMerges.entrySet()) {
            sbMerge.append(String.format("[%s->%s]", entry.getKey(), entry.getValue()));
        }
        StringBuilder sbPostProcessors = new StringBuilder();
        for (ProcessorOperation postProcessor : postProcessors) {
            sbPostProcessors.append(String.format("[%s]", postProcessor));
        }
        // The superclass output is appended so that the template and outline title appear too.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .appendSuper(super.toString())
            .append("overflowPages", sbOverflow.toString())
            .append("tableMerges", sbMerge.toString())
            .append("postProcessors", sbPostProcessors.toString())
            .append("enabledSuplier", enabledSupplier.toString())
            .toString();
    }

    /**
     * Fluent Builder for this PdfForm
     */
    public static final class Builder {
        private final @NonNull URL pdfTemplate;
        /**
         * Passed to every built form, so a form made by this builder has a non-null outline title.
         */
        private @NonNull String outlineTitle = "";
        private  boolean firstPageAlwaysPrinted = true;
        /**
         * withOverflowPages replaces this map instead of adding to it. The form wraps it read-only
         * without copying it.
         */
        private @NonNull Map<LMK, PdfForm> overflowPages = new HashMap<>();
        private @NonNull Collection<PdfTableMerge> tableMerges = new LinkedList<>();
        /**
         * withPostProcessor appends here. withPostProcessors swaps in the caller's list, and later
         * withPostProcessor calls then append to that list itself.
         */
        private @NonNull List<ProcessorOperation> postProcessors = new ArrayList<>();
        private @NonNull EnabledSupplier enabledSupplier = new AlwaysEnabledSupplier();
        /**
         * The default supplier yields -1 ids that call for autodetection.
         */
        private @NonNull DokumentIdSupplier dokumentIdSupplier = new NegativeIdSupplier();

        private Builder(@NonNull URL pdfTemplate) {
            this.pdfTemplate = Objects.requireNonNull(pdfTemplate);
        }

        /**
         * Sets the outline title of this form.
         *
         * @param outlineTitle may not be null
         */
        public @NonNull Builder withOutlineTitle(@Nonnull String outlineTitle) {
            this.outlineTitle = Objects.requireNonNull(outlineTitle);
            return this;
        }

        public @NonNull Builder withOverflowPages(@NonNull Map<LMK, PdfForm> val) {
            overflowPages = Objects.requireNonNull(val);
            return this;
        }

        public @NonNull Builder withTableMerge(@NonNull PdfTableMerge val) {
            // Merges accumulate here. The constructor keys them by base table, so a later merge
            // for the same base table wins.
            tableMerges.add(Objects.requireNonNull(val));
            return this;
        }

        public @NonNull Builder withPostProcessor(@NonNull ProcessorOperation operation) {
            postProcessors.add(Objects.requireNonNull(operation));
            return this;
        }

        /**
         * @param enabledSupplier decides whether this pdf is rendered
         */
        public @NonNull Builder withEnabledSupplier(@NonNull EnabledSupplier enabledSupplier) {
            this.enabledSupplier = Objects.requireNonNull(enabledSupplier);
            return this;
        }

        /**
         * @param dokumentIdSupplier query this object for a documentId.
         */
        public @NonNull Builder withDokumentIdSupplier(@NonNull DokumentIdSupplier dokumentIdSupplier) {
            this.dokumentIdSupplier = Objects.requireNonNull(dokumentIdSupplier);
            return this;
        }

        /**
         * @param doPrintFirstPage sets if first page should always be printed
         */
        public @NonNull  Builder withFirstPageIsAlwaysPrinted(boolean doPrintFirstPage) {
            firstPageAlwaysPrinted = doPrintFirstPage;
            return this;
        }

        public @NonNull Builder withPostProcessors(@NonNull List<ProcessorOperation> postProcessors) {
            this.postProcessors = Objects.requireNonNull(postProcessors);
            return this;
        }

        public @NonNull PdfForm build() {
            // Each call creates a new form. Post-processors are copied and table merges re-keyed
            // at this point, so the builder can go on being used.
            return new PdfForm(pdfTemplate, enabledSupplier, dokumentIdSupplier, outlineTitle, overflowPages, tableMerges, postProcessors, firstPageAlwaysPrinted);
        }
    }

}
