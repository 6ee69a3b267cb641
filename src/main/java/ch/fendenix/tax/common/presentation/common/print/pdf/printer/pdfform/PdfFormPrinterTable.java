/*
 * Groups an overflow Page with the DMK string of a table and the PdfValue items that belong to it.
 * The constructor rejects null for each of them.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.Page;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Just holds together the overflowPage, the current table and the items themselves.
 */
public class PdfFormPrinterTable {

    @Nonnull
    private final Page overflowPage;
    @Nonnull
    private final String tableDMK;
    @Nonnull
    private final List<PdfValue> items;

    public PdfFormPrinterTable(
        @Nonnull Page overflowPage,
        @Nonnull String tableDMK,
        @Nonnull List<PdfValue> items) {
        this.overflowPage = Objects.requireNonNull(overflowPage);
        this.tableDMK = Objects.requireNonNull(tableDMK);
        // The list is kept as given, not copied, so later changes by the caller show through
        // getItems.
        this.items = Objects.requireNonNull(items);
    }

    @Nonnull
    public Page getOverflowPage() {
        return overflowPage;
    }

    @Nonnull
    public String getTableDMK() {
        return tableDMK;
    }

    @Nonnull
    public List<PdfValue> getItems() {
        return items;
    }

}
