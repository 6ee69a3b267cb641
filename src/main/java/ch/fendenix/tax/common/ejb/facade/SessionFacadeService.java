/*
 * Declares the session facade for authenticated use, in which login takes authentication data and
 * returns an identification that getTmoIdentification also exposes. It carries the same wizard,
 * expert, update, import, reset, option and data model operations as the demo facade, plus a
 * per-zpv multiple-case query and per-form file data access. Nullness is annotated more strictly
 * here: the language, the wizard display info and its root-name argument may all be null.
 * Reinitializing the session can fail with the unreleased import case exception, so callers must
 * handle it.
 */
package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.FileData;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ImportType;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface SessionFacadeService {

	/**
	 * Returns the identification for the given authentication data or throws when the data is
	 * rejected.
	 */
	DvbTaxIdentification login(AuthenticationData data) throws InvalidAuthenticationException;

	SessionStateDTO getTmoSessionState();

	void acceptUsageConditions(@NonNull ImportType importType) throws ImportCaseNotReleasedException;

	/**
	 * May return null, so callers must handle a model without a language.
	 */
	@Nullable
	Locale getLanguageFromModel();

	/**
	 * Accepts a null locale and declares the unreleased import case failure.
	 */
	boolean setLanguageInModel(@Nullable Locale language) throws ImportCaseNotReleasedException;

	/**
	 * Declares the unreleased import case failure, so callers must catch or propagate it.
	 */
	void reinitializeSession() throws ImportCaseNotReleasedException;

	@Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String currentRootName);

	@Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String currentRootName, boolean collectClientData);

	ExpertDisplayInfoDTO getExpertDisplayInfo(String currentRootName, Locale currentLanguage, int mode);

	List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems();

	/**
	 * Display-returning update; the void two-argument overload below returns nothing.
	 */
	WizardDisplayInfoDTO update(Map<String, ModelItemDTO> data, boolean collectClientData, boolean forceRecalculation, String prefereddPageAccessKey);

	ExpertDisplayInfoDTO expertUpdate(Map<String, ModelItemDTO> data, boolean collectClientData, boolean isNext, String currentRootName, Locale currentLanguage, boolean isValidation);

	void update(Map<String, ModelItemDTO> data, boolean forceRecalculation);

	void importData(Map<String, ModelItemDTO> data, boolean forceRecalculation);

	int touchCompleteModel();

	void delete(String updateGroupKey);

	WizardDisplayInfoDTO release(@Nullable String prefereddPageAccessKey, Locale clientLocale);

	List<String> getExpertNavigationItemAccessKeys();

	void completeReset();

	Map<?, ?> getOptions(String accessKey, Object key);

	Map<?, ?> getOptionsLocalized(String accessKey, Object key);

	/**
	 * Exposes the identification type that login also returns.
	 */
	DvbTaxIdentification getTmoIdentification();

	Map<String, ModelItemDTO> getDataModel();

	ModelItemDTO getModelItem(String accessKey);

	void recalculate();

	void exitForm();

	Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator);

	List<PersistenceReadDTO> getPersistenceReadDTOs();

	/**
	 * Takes the zpv as a plain int and answers with a boolean.
	 */
	boolean hasMultipleCasesForZpv(int zpv);

	void logout();

	Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo();

	int getDataModelState();

	/**
	 * Declared non-null, so callers need no null check on the returned map.
	 */
	@NonNull
	Map<String, LogicModelItem> getLogicModel();

	/**
	 * The form must not be null; a null result means no file data is returned for it.
	 */
	@Nullable FileData getFileData(@NonNull DMK form);
}
