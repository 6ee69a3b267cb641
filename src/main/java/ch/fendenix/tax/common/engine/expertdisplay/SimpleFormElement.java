/*
 * Wraps a prebuilt item DTO as a form item with no children. It returns that same instance on
 * every request, whatever the request context.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SimpleFormElement extends ExpertFormDisplayModelItem {

	private final ExpertDisplayInfoDTO.ItemDTO item;

	public SimpleFormElement(final ExpertDisplayInfoDTO.ItemDTO item, final Set<String> languages, final int printMode, final boolean inputItem) {

		super(languages, printMode, inputItem);

		this.item = item;
	}

	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {
		return this.item;
	}

	@Override
	public List<? extends ExpertDisplayModelItem> getChildren() {
		return Collections.emptyList();
	}
}
