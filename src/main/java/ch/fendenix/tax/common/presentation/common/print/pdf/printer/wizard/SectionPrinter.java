/*
 * Renders one section item into the PDF as a single full-width iText table. The table holds an
 * optional translated section header spanning all columns, then one cell per header item, then the
 * cells of each row, and is finally appended to the shared document. Column widths come from the
 * inherited getGridArray, and the text of labels and values comes from the inherited getText
 * methods. The section must be set through the base class's initalize before print runs, because
 * print reads it directly. A section or row whose state is 12 is left out.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.wizard;

import ch.fendenix.tax.common.transfer.dto.LocalizationHelper.LocalizationHelperException;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HeaderItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelAddOnDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.SectionItemDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.PdfPTable;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SectionPrinter extends WizardItemPrinter<SectionItemDTO> {

    private static final Logger LOG = LoggerFactory.getLogger(SectionPrinter.class);
    /**
     * Set by initalize and read by both print and printRow; it stays null until initalize has run.
     */
    private SectionItemDTO section = null;

    @Override
    protected void initalize(SectionItemDTO item) {
        this.section = item;
    }

    @Override
    public void print(float xOffset, float yOffset) throws FormRendererException {

        // sections in state 12 are not printed
        if (12 == section.getState()) {
            return;
        }

        // One PDF column per column definition; printRow uses the same count to size the blank
        // cell of an empty row.
        int nbrCols = section.getColdefs().size();

        PdfPTable table = new PdfPTable(nbrCols);
        table.setWidthPercentage(100);
        // iText repeats the first table row at the top of each page the table breaks onto. That
        // row is the section header when one is set, otherwise the header items or, without those,
        // the first printed row.
        table.setHeaderRows(1); // this is the end of the table header
        table.setSpacingAfter(18);

        String translatedText = null;
        if (section.getHeader() != null) {
            String key = section.getHeader();
            List<LabelAddOnDTO> args = section.getHeaderAddOns();

            // A failed translation does not stop the section: it is logged and the raw key is
            // printed in the header cell instead.
            try {
                if (args != null) {
                    translatedText = getGlobalConverterContext()
                        .getLocalizationHelper().translate(key, args.toArray());
                } else {
                    translatedText = getGlobalConverterContext().getLocalizationHelper().translate(key);
                }
            } catch (LocalizationHelperException e) {
                LOG.warn("could not translate: {}", key, e);
                translatedText = key;
            }

            addTableHeader(table, translatedText, nbrCols);
        }
        try {
            // The widths are relative, so their sum need not equal the page width. setWidths fails
            // if the array length differs from nbrCols, but both come from the same column
            // definitions.
            int[] columns = getGridArray(section.getColdefs());
            table.setWidths(columns);
        } catch (DocumentException e1) {
            throw new FormRendererException("can't print section", e1);
        }
        if (section.getHeaders() != null && !section.getHeaders().isEmpty()) {
            for (Object element : section.getHeaders()) {
                // The header list is cast element by element, so an element of another type throws
                // ClassCastException and aborts the whole section.
                HeaderItemDTO header = (HeaderItemDTO) element;
                String key = header.getName();
                try {
                    translatedText = header.getText(getGlobalConverterContext());
                } catch (FormRendererException e) {
                    LOG.error("could not retrieve header-addons for header {}", key, e);
                    translatedText = key;
                }


                // Each header item spans its own colspan, so several header items can share one
                // table row.
                addTableHeader(table, translatedText, header.getColspan());
            }
        }

        List<RowItemDTO> rows = section.getRows();
        if (null != rows && !rows.isEmpty()) {

            for (RowItemDTO rowItemDTO : rows) {
                // Uses the same state-12 rule as the section itself; a skipped row adds no cells.
                if (12 == rowItemDTO.getState()) {
                    continue;
                }
                //Render Row
                printRow(table, rowItemDTO);
            }
        }
        try {
            // The table reaches the document only here, so an exception thrown earlier leaves
            // nothing of this section in the PDF.
            getDocument().add(table);
        } catch (DocumentException e) {
            throw new FormRendererException("can't print section", e);
        }
    }

    /**
     * Adds one cell for each label or item in the row, using that element's own colspan and
     * alignment. PdfPTable fills cells left to right and wraps when a row is full, so the colspans
     * in a row must add up to the column count to keep later rows aligned. A row without columns
     * becomes one blank cell spanning the table, which prints as an empty line.
     */
    private void printRow(PdfPTable table, RowItemDTO rowItemDTO) throws FormRendererException {
        List<? extends AbstractItemDTO> cols = rowItemDTO.getCols();
        if (null == cols || cols.isEmpty()) {

            addTableCell(table, " ", section.getColdefs().size(), "");
        } else {

            for (Object element : cols) {

                if (element instanceof LabelItemDTO) {
                    LabelItemDTO labelItemDTO = (LabelItemDTO) element;
                    addTableCell(table, getText(labelItemDTO), labelItemDTO.getColspan(), labelItemDTO.getAlign());
                    continue;
                }

                if (element instanceof ItemItemDTO) {
                    ItemItemDTO itemItemDTO = (ItemItemDTO) element;
                    String s = getText(itemItemDTO);

                    addTableCell(table, s, itemItemDTO.getColspan(), itemItemDTO.getAlign());
                    continue;
                }
                // Other element types add no cell, so the following cells move left and can shift
                // the rest of the table.
                LOG.warn("undefined section child type: {}", element.getClass());
            }
        }
    }

}
