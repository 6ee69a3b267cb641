/*
 * Renders a table item into the PDF as one full-width table. Its first two rows, a translated
 * title spanning all columns and one translated header per column definition, repeat on each page.
 * Each row then adds cells for its labels and items, and the finished table is appended to the
 * shared document. A table without rows prints nothing, not even its title. Unlike SectionPrinter,
 * this printer does not filter rows by state, and a failed translation aborts the print.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColDefItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.TableItemDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardTablePrinter extends WizardItemPrinter<TableItemDTO> {

    private static final Logger LOG = LoggerFactory.getLogger(WizardTablePrinter.class);
    /**
     * Set by initalize and read by print and printRow; it is null before initalize runs.
     */
    private TableItemDTO tableItemDTO;

    @Override
    protected void initalize(TableItemDTO item) {
        tableItemDTO = item;
    }

    @Override
    public void print(float xOffset, float yOffset) throws FormRendererException {

        if (tableItemDTO.getRows() == null || tableItemDTO.getRows().isEmpty()) {
            return;
        }

        PdfPTable table = new PdfPTable(tableItemDTO.getColdefs().size());
        table.setWidthPercentage(100);
        // Two rows repeat on each new page: the title row and the column header row. This count
        // holds only because the title spans all columns and each column header spans exactly one.
        table.setHeaderRows(2); // this is the end of the table header
        table.setSpacingAfter(12);

        // Add-ons for the title and for every column header are resolved with the converter
        // context bound to the table's data model key.
        final Object[] args =
            WizardLabelAddOnHelper.getReplacements(tableItemDTO.getLabelAddOns(),
                getGlobalConverterContext().withDmk(tableItemDTO.getDataModelKey()));
        addTableTitle(table, translate(tableItemDTO.getHeader(), args), tableItemDTO.getColdefs().size());

        int[] colwidths = getGridArray(tableItemDTO.getColdefs());
        for (ColDefItemDTO coldefItemDTO : tableItemDTO.getColdefs()) {
            final Object[] argsColdef =
                WizardLabelAddOnHelper.getReplacements(coldefItemDTO.getHeaderAddOns(),
                    getGlobalConverterContext().withDmk(tableItemDTO.getDataModelKey()));
            // Each column header takes one cell, so this row always matches the number of column
            // definitions.
            addTableHeader(table, translate(coldefItemDTO.getHeader(), argsColdef), 1);

        }
        try {
            // setWidths is called after the header cells are added. This works because the column
            // count is fixed in the constructor and the widths only scale the columns.
            table.setWidths(colwidths);
        } catch (DocumentException e1) {
            throw new FormRendererException("can't print section", e1);
        }

        List<RowItemDTO> rows = tableItemDTO.getRows();
        if (null != rows && !rows.isEmpty()) {
            for (RowItemDTO rowItemDTO : rows) {
                //Render Row
                printRow(table, rowItemDTO);
            }
        }
        try {
             getDocument().add(table);
        } catch (DocumentException e) {
            throw new FormRendererException("can't print section", e);
        }
    }

    /**
     * Uses the same cell rules as in SectionPrinter. A row without columns gets one blank cell
     * spanning the table, and the colspans of a row must add up to the column count. An element
     * that is neither an item nor a label is logged and adds no cell, which shifts the cells after
     * it.
     */
    private void printRow(PdfPTable table, RowItemDTO rowItemDTO) throws FormRendererException {
        List<? extends AbstractItemDTO> cols = rowItemDTO.getCols();
        if (null == cols || cols.isEmpty()) {

            addTableCell(table, " ", tableItemDTO.getColdefs().size(), "");
        } else {

            for (Object element : rowItemDTO.getCols()) {

                if (element instanceof ItemItemDTO) {
                    ItemItemDTO itemItemDTO = (ItemItemDTO) element;
                    String s = getText(itemItemDTO);

                    addTableCell(table, s, itemItemDTO.getColspan(), itemItemDTO.getAlign());

                } else if (element instanceof LabelItemDTO) {
                    LabelItemDTO labelItemDTO = ((LabelItemDTO) element);
                    addTableCell(table, getText(labelItemDTO), labelItemDTO.getColspan(), labelItemDTO.getAlign());
                } else {
                    // The skipped element leaves a gap that the next cells fill, so later cells in
                    // the table may land under the wrong headers.
                    LOG.warn("unsupported type in table: " + element.getClass().getName());
                }
            }
        }

    }


}
