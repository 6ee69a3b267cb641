/*
 * Declares the operations a demo session facade offers to its callers: demo login by engine name,
 * session state and usage conditions, language handling, wizard and expert display retrieval and
 * updates, data model and option access, resets, barcode generation and logout. Display-producing
 * methods return DTOs, while the data-changing update, import and delete variants return nothing.
 * Checker Framework annotations mark where null is allowed, and checked exceptions mark the calls
 * that can fail on authentication or on an unreleased import case.
 */
package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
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

public interface DemoSessionFacadeService {

	/**
	 * Login is keyed only by an engine string rather than by authentication data, yet it still
	 * declares the authentication failure.
	 */
	void loginDemo(String engine) throws InvalidAuthenticationException;

	SessionStateDTO getTmoSessionState();

	void acceptUsageConditions(@NonNull ImportType importType) throws ImportCaseNotReleasedException;

	Locale getLanguageFromModel();

	/**
	 * Accepts a null locale; the boolean result is what callers get back from the language change.
	 */
	boolean setLanguageInModel(@Nullable Locale language) throws ImportCaseNotReleasedException;

	void reinitializeSession();

	/**
	 * Overload of the two-argument variant below without the collectClientData flag.
	 */
	WizardDisplayInfoDTO getWizardDisplayInfo(String accessKey);

	WizardDisplayInfoDTO getWizardDisplayInfo(String accessKey, boolean collectClientData);

	ExpertDisplayInfoDTO getExpertDisplayInfo(String accessKey, Locale locale, int mode);

	List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems();

	/**
	 * The data map must not be null, while the preferred page key may be null.
	 */
	WizardDisplayInfoDTO update(@NonNull Map<String, ModelItemDTO> data, boolean collectClientData,
								boolean force, @Nullable String preferedPageAccessKey);

	int touchCompleteModel();

	ExpertDisplayInfoDTO expertUpdate(Map<String, ModelItemDTO> data, boolean collectClientData, boolean isNext,
									  String currentRootName, Locale currentLanguage, boolean isValidation);

	/**
	 * Unlike the four-argument overload, this update variant returns no display info.
	 */
	void update(Map<String, ModelItemDTO> data, boolean forceRecalculation);

	void importData(Map<String, ModelItemDTO> data, boolean forceRecalculation);

	void delete(String updateGroupKey);

	WizardDisplayInfoDTO release(@Nullable String prefereddPageAccessKey, Locale clientLocale);

	void completeReset();

	/**
	 * Overload of the no-argument reset that also receives a map of model items.
	 */
	void completeReset(Map<String, ModelItemDTO> data);

	Map<?, ?> getOptions(String accessKey, Object key);

	Map<?, ?> getOptionsLocalized(String accessKey, Object key);

	Map<String, ModelItemDTO> getDataModel();

	ModelItemDTO getModelItem(String accessKey);

	void recalculate();

	void exitForm();

	Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator);

	List<String> getExpertNavigationItemAccessKeys();

	List<PersistenceReadDTO> getPersistenceReadDTOs();

	void logout();

	Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo();

	int getDataModelState();

	/**
	 * Declared non-null, so callers need no null check on the returned map.
	 */
	@NonNull
	Map<String, LogicModelItem> getLogicModel();
}
