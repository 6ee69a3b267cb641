package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ListPrinter extends ExpertItemPrinter<ExpertDisplayInfoDTO.ItemDTO> {

	private ExpertDisplayInfoDTO.ListDTO item;

	@Override
	protected void initalize(ExpertDisplayInfoDTO.@NonNull ItemDTO newItem) {
		item = (ExpertDisplayInfoDTO.ListDTO) newItem;
	}

	@Override
	public void printInternal(float xOffset, float yOffset) throws FormRendererException {
		float top = calcUpperRightY(item, yOffset);
		float bottom = calcLowerLeftY(item, yOffset);
		printList(xOffset, top, bottom, item, 0);
	}

	protected void printList(float xOffset, float top, float bottom, ExpertDisplayInfoDTO.ListDTO list, int start) throws FormRendererException {
		// The list is stored in item because the geometry helpers and line wrapping read from it.
		item = list;

		// Begin text at top corner
		float left = calcLowerLeftX(item, xOffset);
		float right = calcUpperRightX(item, xOffset);

		// Iterate over all rows (as many as can fit then create additional page)
		for (int i = start; i < item.getRows().size(); i++) {
			// Fit is checked for all wrapped lines of each row before it is printed. Rows from i onwards
			// move to an extra item that spans the page between its top and bottom margins.
			ExpertDisplayInfoDTO.ListDTO.RowDTO element = item.getRows().get(i);
			String text = getText(element);
			float rowTotalHeight = countLines(text, element) * item.getRowHeight();
			ExpertDisplayInfoDTO.PageSettingsDTO page = getDocumentContext().getPageSettings();
			int height = page.getHeight() - page.getMarginBottom() - page.getMarginTop();
			if (top - item.getRowHeight() < bottom || (top - rowTotalHeight < bottom && rowTotalHeight <= height)) {
				int y = page.getMarginTop();
				addExtraItem(new ListAdditionItem(item, i, y, height));
				break;
			}

			top = printListMultipleLines(text, element, true, top, bottom, left, right);
		}
	}

	private int countLines(String text, ExpertDisplayInfoDTO.ListDTO.RowDTO element) {
		int lines = 1;
		text = element.getListItemChar() + "\t" + text;
		// Below 4 maxChars the lines never get shorter (see printListMultipleLines): one line is counted.
		while (item.getMaxChars() >= 4 && text.length() > item.getMaxChars()) {
			String subText = text.substring(0, item.getMaxChars() - 1);
			int index = subText.lastIndexOf(' ');
			text = "\t\t" + (index < 0 ? text.substring(subText.length()) : text.substring(index + 1));
			lines++;
		}
		return lines;
	}

	private float printListMultipleLines(String text, ExpertDisplayInfoDTO.ListDTO.RowDTO element,
										boolean firstLine, float top, float bottom, float left, float right)
			throws FormRendererException {
		if (firstLine) {
			// A first line gets the list character and a tab, and continuation lines get two tabs.
			text =  element.getListItemChar() + "\t" + text;
		} else {
			text =  "\t\t" + text;
		}

		// Place element value or correct translation
		FontDTO fontDTO = item.getFont();
		if (element.getFont() != null) {
			fontDTO = element.getFont();
		}

		// Lines are cut before maxChars - 1 at the last space. With maxChars 10 and a space at
		// index 5, the line is characters 0 to 4, and the rest continues after the space. maxChars
		// must be at least 4, or continuation lines never get shorter.
		if (text.length() > item.getMaxChars()) {
			String subText = text.substring(0, item.getMaxChars() - 1);
			int index = subText.lastIndexOf(' ');

			String thisLine;
			String nextLine;
			if (index < 0) {
				// no blank to wrap at: split the word
				thisLine = subText;
				nextLine = text.substring(subText.length());
			} else {
				thisLine = text.substring(0, index);
				nextLine = text.substring(index + 1);
			}

			printText(thisLine, left, top - item.getRowHeight(), right, top, fontDTO, 0);
			top -= item.getRowHeight();

			top = printListMultipleLines(nextLine, element, false, top, bottom, left, right);
		} else {
			printText(text, left, top - item.getRowHeight(), right, top, fontDTO, 0);
			top -= item.getRowHeight();
		}

		return top;
	}

}
