/*
 * Abstract display item for expert forms that passes languages, print mode and input flag
 * unchanged to its superclass.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;

import java.util.Set;

public abstract class ExpertFormDisplayModelItem extends ExpertDisplayModelItem {

	public ExpertFormDisplayModelItem(Set<String> languages, int printMode, boolean inputItem) {
		super(languages, printMode, inputItem);
	}

    /**
     * Each concrete subclass builds its item transfer object from the given request context.
     */
    public abstract ExpertDisplayInfoDTO.ItemDTO getItemDTO(ExpertDisplayModel.RequestContext requestContext);
}
