/*
 * Prints the remaining rows of a list that did not fit: the ListAdditionItem carries the list and
 * the next row index, and printing resumes from that row within the addition item's own box.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ListAdditionPrinter extends ListPrinter {

	private ListAdditionItem item;

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull ItemDTO newItem) {
		item = (ListAdditionItem) newItem;
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		float top = calcUpperRightY(item, yOffset);
		float bottom = calcLowerLeftY(item, yOffset);
		printList(xOffset, top, bottom, item.getList(), item.getNextRow());
	}

}
