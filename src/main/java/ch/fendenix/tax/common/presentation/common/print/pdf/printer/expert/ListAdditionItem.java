package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

/**
 * The rows of a list that did not fit, starting at nextRow. It keeps the list's x and width and
 * takes y and height from the page it continues on.
 */
public class ListAdditionItem extends ExpertDisplayInfoDTO.ItemDTO {

	private static final long serialVersionUID = 1L;

	private final ExpertDisplayInfoDTO.ListDTO list;
	private final int nextRow;

	public ListAdditionItem(ExpertDisplayInfoDTO.ListDTO list, int nextRow, int y, int height) {
		super(list.getX(), y, list.getWidth(), height, null, list.getPrintMode(), list.getUniqueItemIdentifier());
		this.list = list;
		this.nextRow = nextRow;
	}

	public ExpertDisplayInfoDTO.ListDTO getList() {
		return list;
	}

	public int getNextRow() {
		return nextRow;
	}

	@Override
	public String getItemType() {
		return "LIST_ADDITION";
	}
}
