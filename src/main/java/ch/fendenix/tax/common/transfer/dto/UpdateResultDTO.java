/*
 * Collects the outcome of a model update: persistence writes grouped by key, undo values, delete
 * warnings and table updates, plus optional wizard and expert display info set after construction.
 * includeOtherResultWithoutDisplayInfo folds a second result into this one so several updates can
 * be reported together.
 */
package ch.fendenix.tax.common.transfer.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

public class UpdateResultDTO implements Serializable  {

	private static final long serialVersionUID = 1L;

	/**
	 * Not final because the merge may replace a null map with the other result's map; the same
	 * holds for the undo map and the warnings.
	 */
	private Map<String, List<PersistenceWriteDTO>> persistenceWriteDTOs;

	// Key is dmkKey && an entry is always a leaf-dmkKey
	private Map<String, ModelItemDTO> undoInformations;

	/**
	 * Final and left out of the merge, so only the constructor's map is ever returned.
	 */
	private final Map<String, ModelItemDTO> tableUpdates;

	private Collection<MessageItemDTO> deleteWarnings;

	@Nullable
	private WizardDisplayInfoDTO wizardDisplayInfoDTO = null;

	@Nullable
	private ExpertDisplayInfoDTO expertDisplayInfoDTO = null;

	public UpdateResultDTO(Map<String, List<PersistenceWriteDTO>> persistenceWriteDTOs, Map<String, ModelItemDTO> undoInformations,
			Collection<MessageItemDTO> deleteWarnings, Map<String, ModelItemDTO> tableUpdates) {
		this.persistenceWriteDTOs = persistenceWriteDTOs;
		this.undoInformations = undoInformations;
		this.deleteWarnings = deleteWarnings;
		this.tableUpdates = tableUpdates;
	}

	public Map<String, List<PersistenceWriteDTO>> getPersistenceWriteDTOs() {
		return persistenceWriteDTOs;
	}

	public Map<String, ModelItemDTO> getUndoInformations() {
		return undoInformations;
	}

	public Collection<MessageItemDTO> getDeleteWarnings() {
		return deleteWarnings;
	}

	@Nullable
	public WizardDisplayInfoDTO getWizardDisplayInfoDTO() {
		return wizardDisplayInfoDTO;
	}

	public void setWizardDisplayInfoDTO(@Nullable WizardDisplayInfoDTO wizardDisplayInfoDTO) {
		this.wizardDisplayInfoDTO = wizardDisplayInfoDTO;
	}

	@Nullable
	public ExpertDisplayInfoDTO getExpertDisplayInfoDTO() {
		return expertDisplayInfoDTO;
	}

	public void setExpertDisplayInfoDTO(@Nullable ExpertDisplayInfoDTO expertDisplayInfoDTO) {
		this.expertDisplayInfoDTO = expertDisplayInfoDTO;
	}

	/**
	 * Merges writes, undo values and warnings only; display info and table updates stay as they
	 * are. When this side is null the other's collection object is adopted, not copied, so later
	 * changes through either result are shared. With both present, putAll lets the other's entry
	 * win on a duplicate key, and addAll appends warnings, possibly repeating some.
	 */
	public void includeOtherResultWithoutDisplayInfo(UpdateResultDTO theOther){
		if (theOther.persistenceWriteDTOs != null) {
			if (persistenceWriteDTOs == null) {
				persistenceWriteDTOs = theOther.persistenceWriteDTOs;
			} else {
				persistenceWriteDTOs.putAll(theOther.persistenceWriteDTOs);
			}
		}
		if(theOther.undoInformations !=null){
			if (undoInformations == null) {
				undoInformations = theOther.undoInformations;
			} else {
				undoInformations.putAll(theOther.undoInformations);
			}
		}
		if(theOther.deleteWarnings !=null){
			if (deleteWarnings == null) {
				deleteWarnings = theOther.deleteWarnings;
			} else {
				deleteWarnings.addAll(theOther.deleteWarnings);
			}
		}
	}

	public Map<String, ModelItemDTO> getTableUpdates() {
		return tableUpdates;
	}
}
