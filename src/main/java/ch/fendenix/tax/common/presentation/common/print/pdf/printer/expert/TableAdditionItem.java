package ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

/**
 * The rows of a table that did not fit on its page, starting at nextRow. Queued as an extra item
 * and printed on the following page by {@link TableAdditionPrinter}.
 */
public class TableAdditionItem extends ExpertDisplayInfoDTO.ItemDTO {

	private static final long serialVersionUID = 1L;

	private final ExpertDisplayInfoDTO.TableDTO table;
	private final int nextRow;

	public TableAdditionItem(ExpertDisplayInfoDTO.TableDTO table, int nextRow) {
		// No background: the table's own box is not painted again on the extra page.
		super(table.getX(), table.getY(), table.getWidth(), table.getHeight(), null, table.getPrintMode(),
			table.getUniqueItemIdentifier());
		this.table = table;
		this.nextRow = nextRow;
	}

	public ExpertDisplayInfoDTO.TableDTO getTable() {
		return table;
	}

	/**
	 * @return index into the table's print rows of the first row still to print
	 */
	public int getNextRow() {
		return nextRow;
	}

	@Override
	public String getItemType() {
		return "TABLE_ADDITION";
	}
}
