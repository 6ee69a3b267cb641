/*
 * Prints a table as a flowing iText PdfPTable added to the document, not drawn at fixed
 * coordinates. printStandardTable builds the table with a title row and a column header row,
 * marked as header rows so iText repeats them when the table breaks across pages. It then fills
 * body rows starting from the inherited rowNo counter and adds the table to the document. If rows
 * remain after that, a TableAdditionItem starting at rowNo is handed to the context as an extra
 * item.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

/**
 * A special {@link TablePrinter} that adds a titles and headers on each page.
 */
public class GridTablePrinter extends TablePrinter {

	@Override
	protected void printStandardTable(float xOffset, float yOffset) throws FormRendererException {
		try {
			ExpertDisplayInfoDTO.TableDTO tableDTO = item;

			// 1. Create the table and add headers
			PdfPTable table = prepareTableWithHeaders(tableDTO);

			// 2. Add the rows
			prepareRows(tableDTO, table);

			// 3. add the created table to the document
			getDocumentContext().getDocument().add(table);

			// 4. if there are more rows to print, we do add an addition for the table, so these rows get printed on the following pages
			if (rowNo < item.getPrintRows().size() && rowNo < item.getEndRow()) {
				// prepareRows has advanced rowNo, so the addition resumes at the first row not
				// printed here; it is created only while rowNo is below both the print row count
				// and the end row.
				addExtraItem(new TableAdditionItem(item, rowNo));
			}

		} catch (LocalizationHelper.LocalizationHelperException e) {
			throw new FormRendererException("can't print additional table", e);
		} catch (DocumentException e) {
			throw new FormRendererException("can't print additional table", e);
		}
	}

	protected PdfPTable prepareTableWithHeaders(ExpertDisplayInfoDTO.TableDTO tableDTO) throws FormRendererException {
		int colCnt = tableDTO.getPrintColumns().size();
		PdfPTable table = new PdfPTable(colCnt);
		table.setWidthPercentage(100.0f);
		// Two header rows: the title cell first, then the column titles, both repeated by iText on
		// each page the table spans.
		table.setHeaderRows(2);

		addTitleCell(tableDTO, table, colCnt);

		prepareColumnHeaders(colCnt, tableDTO, table);

		return table;
	}

	private void addTitleCell(ExpertDisplayInfoDTO.TableDTO tableDTO, PdfPTable table, int colCnt)
			throws FormRendererException {
		Font titleFont = itextFont(tableDTO.getTitleFont());
		Paragraph title = new Paragraph(getGlobalConverterContext().getLocalizationHelper().translate(tableDTO.getTitle()), titleFont);
		PdfPCell cellTitle = new PdfPCell(title);
		// The title spans every column, so it fills the whole first header row by itself.
		cellTitle.setColspan(colCnt);
		cellTitle.setBorderColor(awtColor(tableDTO.getBorderColor()));
		table.addCell(cellTitle);
	}

	protected void prepareColumnHeaders(int colCnt, ExpertDisplayInfoDTO.TableDTO tableDTO, PdfPTable table)
			throws FormRendererException {
		// prepare headers
		float[] colWidths = new float[colCnt];
		int j = 0;
		for (Object element : tableDTO.getPrintColumns()) {
			@SuppressWarnings("type.argument.type.incompatible")
				ExpertDisplayInfoDTO.TableDTO.ColumnDTO col = (ExpertDisplayInfoDTO.TableDTO.ColumnDTO) element;

			// A column without a title gets an empty header cell, so the header row still has one
			// cell per column.
			String colTitleTranslated = "";
			if (col.getTitle() != null) {
				colTitleTranslated = getGlobalConverterContext().getLocalizationHelper().translate(col.getTitle());
			}

			Chunk colTitle = new Chunk(colTitleTranslated);
			colTitle.setFont(itextFont(col.getFont()));
			colTitle.setHyphenation(getDocumentContext().getHyphenation());
			PdfPCell cell = new PdfPCell(new Phrase(colTitle));
			cell.setBorderColor(awtColor(tableDTO.getBorderColor()));
			cell.setHorizontalAlignment(itextAlignment(col.getAlignment()));
			table.addCell(cell);

			@SuppressWarnings("assignment")
			float colWidth = (float) col.getWidth() / tableDTO.getWidth();
			colWidths[j++] = colWidth;
		}

		// setWidths needs one value per column, which holds because exactly one width is stored
		// for each print column.
		table.setWidths(colWidths);
	}

	protected void prepareRows(ExpertDisplayInfoDTO.TableDTO tableDTO, PdfPTable table) throws FormRendererException {
		// add the rows
		int rowsToPrint = Math.min(item.getFormRows(), tableDTO.getPrintRows().size());
		while (rowNo < rowsToPrint) {
			ExpertDisplayInfoDTO.TableDTO.RowDTO row = tableDTO.getPrintRows().get(rowNo);

			int colNo = 0;
			for (ExpertDisplayInfoDTO.TableDTO.ColumnDTO col : tableDTO.getPrintColumns()) {
				// Cells fill the table in sequence. A row with fewer values than columns gets empty
				// cells for its remaining columns.
				if (colNo < row.getValues().size()) {
					@SuppressWarnings("type.argument.type.incompatible")
						ExpertDisplayInfoDTO.TableDTO.CellDTO cell = (ExpertDisplayInfoDTO.TableDTO.CellDTO) row.getValues().get(colNo);

					Chunk ck = new Chunk(getText(col, cell));
					ck.setFont(itextFont(cell.getFont()));
					PdfPCell pdfCell = new PdfPCell(new Phrase(ck));
					pdfCell.setBorderColor(awtColor(tableDTO.getBorderColor()));
					pdfCell.setPaddingTop(tableDTO.getExtraPagesRowPadding());
					pdfCell.setHorizontalAlignment(itextAlignment(col.getAlignment()));
					table.addCell(pdfCell);

					// colNo advances only on real cells; once it reaches the value count, the else
					// branch fills each remaining column.
					colNo++;
				} else {
					PdfPCell emptyCell = new PdfPCell(new Phrase(""));
					emptyCell.setBorderColor(awtColor(tableDTO.getBorderColor()));
					emptyCell.setPaddingTop(tableDTO.getExtraPagesRowPadding());
					table.addCell(emptyCell);
				}
			}

			// rowNo is shared state, so after the loop it is the index of the first unprinted row
			// that printStandardTable checks.
			rowNo++;
		}
	}
}
