/*
 * Common base for list rows: subclasses resolve their references during initialization, then build
 * per-request row DTOs, returning null to suppress the row.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.List;
import java.util.Set;

public abstract class ExpertListRowContent extends ExpertDisplayModelItem {

	public ExpertListRowContent(Set<String> languages, int printMode, boolean inputItem) {
		super(languages, printMode, inputItem);
	}

	public abstract List<? extends ExpertDisplayInfoDTO.ListDTO.RowDTO> getRowDTOs(ExpertDisplayModel.RequestContext requestContext);

}
