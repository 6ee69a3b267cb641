package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;

/**
 * Marker of a display page, either an expert form ({@link ExpertDisplayInfoDTO}) or a wizard form
 * ({@link WizardDisplayInfoDTO}). Renderers dispatch on the concrete type.
 */
public interface DisplayInfoDTO extends Serializable {
}
