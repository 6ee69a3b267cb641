package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.presentation.common.print.pdf.DocumentContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.ItemPrinterFactory;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Prints a table into its box on the form: the column titles in the header band (when the header
 * is visible), then one row every rowHeight below it, the columns side by side with colSpace
 * between them. An enhanced table prints the form elements of each row, shifted down by the row
 * height. The print rows from startRow up to endRow are printed, at most formRows of them on the
 * form's page; the rest continue as a {@link TableAdditionItem} on extra pages.
 */
public class TablePrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO> {

	protected ExpertDisplayInfoDTO.TableDTO item;

	/**
	 * Index into the print rows of the next row to print.
	 */
	protected int rowNo;

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull ItemDTO newItem) {
		item = (ExpertDisplayInfoDTO.TableDTO) newItem;
		rowNo = item.getStartRow();

		// As Barcode2DPrinter does, the form's page count covers the extra pages the rows need.
		int rest = getEndRow() - rowNo - item.getFormRows();
		if (rest > 0) {
			DocumentContext ctx = getDocumentContext();
			int pages = 1 + (rest + getExtraPagesRows() - 1) / getExtraPagesRows();
			ctx.setFormPages(Math.max(ctx.getFormPages(), pages));
		}
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		if (item.isEnhanced()) {
			printRows(xOffset, yOffset, item.getFormRows(), 0);
			addRemainingRows();
		} else {
			printStandardTable(xOffset, yOffset);
		}
	}

	/**
	 * Prints a table of columns on the form's page.
	 */
	protected void printStandardTable(float xOffset, float yOffset) throws FormRendererException {
		printRows(xOffset, yOffset, item.getFormRows(), 0);
		addRemainingRows();
	}

	/**
	 * Prints the header band and up to maxRows rows from rowNo, each rowPadding lower than the last,
	 * and advances rowNo past them.
	 */
	protected void printRows(float xOffset, float yOffset, int maxRows, float rowPadding) throws FormRendererException {
		ItemPrinterFactory factory = new ItemPrinterFactory(getDocumentContext());
		if (!item.isEnhanced() && item.isHeaderVisible()) {
			printHeader(xOffset, yOffset);
		}

		int end = Math.min(getEndRow(), rowNo + maxRows);
		float rowOffset = yOffset;
		for (; rowNo < end; rowNo++) {
			ExpertDisplayInfoDTO.TableDTO.RowDTO row = item.getPrintRows().get(rowNo);
			if (item.isEnhanced()) {
				for (Object element : row.getValues()) {
					factory.getPrinter((ExpertDisplayInfoDTO.ItemDTO) element).print(xOffset, rowOffset);
				}
			} else {
				printCells(row, xOffset, item.getY() + rowOffset + item.getHeaderHeight());
			}
			rowOffset += item.getRowHeight() + rowPadding;
		}
	}

	/**
	 * Queues the rows not printed yet for the next page.
	 */
	protected void addRemainingRows() {
		if (rowNo < getEndRow()) {
			addExtraItem(new TableAdditionItem(item, rowNo));
		}
	}

	/**
	 * Rows on each extra page; at least one, so that every page makes progress.
	 */
	protected int getExtraPagesRows() {
		return Math.max(1, item.getExtraPagesFormRows());
	}

	private int getEndRow() {
		return Math.min(item.getPrintRows().size(), item.getEndRow());
	}

	private void printHeader(float xOffset, float yOffset) throws FormRendererException {
		float left = item.getX() + xOffset;
		float top = item.getY() + yOffset;
		for (ExpertDisplayInfoDTO.TableDTO.ColumnDTO col : item.getPrintColumns()) {
			String title = "";
			if (col.getTitle() != null) {
				try {
					title = getGlobalConverterContext().getLocalizationHelper().translate(col.getTitle());
				} catch (LocalizationHelper.LocalizationHelperException e) {
					throw new FormRendererException("can't translate table header", e);
				}
			}
			printCell(title, left, top, col.getWidth(), item.getHeaderHeight(), col.getFont(), col.getAlignment());
			left += col.getWidth() + item.getColSpace();
		}
	}

	/**
	 * The row holds one cell per column of the table, print columns or not; only print columns
	 * take room on paper.
	 */
	private void printCells(ExpertDisplayInfoDTO.TableDTO.RowDTO row, float xOffset, float top)
		throws FormRendererException {
		List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> columns = item.getAllColumns();
		List<?> cells = row.getValues();
		float left = item.getX() + xOffset;
		for (int colNo = 0; colNo < columns.size() && colNo < cells.size(); colNo++) {
			ExpertDisplayInfoDTO.TableDTO.ColumnDTO col = columns.get(colNo);
			if (!col.isPrintColumn()) {
				continue;
			}
			ExpertDisplayInfoDTO.TableDTO.CellDTO cell = (ExpertDisplayInfoDTO.TableDTO.CellDTO) cells.get(colNo);
			FontDTO font = cell.getFont() != null ? cell.getFont() : col.getDefaultCellFont();
			printCell(getText(col, cell), left, top, col.getWidth(), item.getRowHeight(), font, col.getAlignment());
			left += col.getWidth() + item.getColSpace();
		}
	}

	/**
	 * Prints a text into a box given in form coordinates (top measured down from the page top).
	 */
	private void printCell(String text, float left, float top, float width, float height, FontDTO font, int align)
		throws FormRendererException {
		if (text == null || text.isEmpty()) {
			return;
		}
		float ury = getPageSize().getHeight() - top;
		printText(text, left, ury - height, left + width, ury, font, align);
	}
}
