package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Prints the rows a table could not fit, starting at nextRow of the TableAdditionItem: at most
 * extraPagesFormRows rows, moved by the extra-page print offsets and with the extra-page row
 * padding between rows. Rows still left go to the next page.
 */
public class TableAdditionPrinter extends TablePrinter {

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull ItemDTO newItem) {
		TableAdditionItem addition = (TableAdditionItem) newItem;
		item = addition.getTable();
		rowNo = addition.getNextRow();
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		printRows(xOffset + item.getExtraPagesPrintOffsetX(), yOffset + item.getExtraPagesPrintOffsetY(),
			getExtraPagesRows(), item.getExtraPagesRowPadding());
		addRemainingRows();
	}
}
