package ch.fendenix.tax.common.presentation.bd;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.FileData;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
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
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Per-user access to one tax form: its data model, keyed by dmk strings, and the views built from
 * it for the wizard and the expert display. Many getters return null until a data model exists.
 */
public interface DvbTaxSession {


	/**
	 * Logs in to the system an creates a new Form
	 * 
	 * @param authData
	 * @return null if login failed
	 * @throws InvalidAuthenticationException 
	 */
	@Nullable
	DvbTaxIdentification login(AuthenticationData authData) throws InvalidAuthenticationException;
	/**
	 *Returns the state of the session, which contains the information whether the 
	 *user has accepted the usage conditions and importedData from TMO
	 */
	SessionStateDTO getTmoSessionState();
	
	/**
	 * Accepts the usage conditions in the TMO database
	 * 
	 * @param importType the importType
	 * @throws ImportCaseNotReleasedException if the import is not released
	 */
	void acceptUsageConditions(@NonNull ImportType importType) throws ImportCaseNotReleasedException;

	/**
	 * Returns the language stored in the model or null if it is unset
	 * 
	 * @return locale
	 */
	@Nullable
	Locale getLanguageFromModel();
	
	/**
	 * Sets the current locale in the model
	 * 
	 * @return true if the locale had been changed
	 * @throws ImportCaseNotReleasedException 
	 */
	boolean setLanguageInModel(@Nullable Locale locale) throws ImportCaseNotReleasedException;
	
	
	/**
	 * Returns all WizardItems.
	 * 
	 * @return The method returns all dialog items, in the order they will be asked in the wizard. Forms which have been
	 *         already calculated will only return the items currently valid.
	 */
	@Nullable
	public WizardDisplayInfoDTO getWizardDisplayInfo(String clientOS);
	
	/**
	 * Returns all WizardItems.
	 * 
	 * @param includeFieldInformation
	 *            This flag indicates, whether all field information needed for generating the GUI should be included,
	 *            or not. In most cases, it SHOULD NOT be included, as it generally creates a huge amount of data - only
	 *            the item type information should be included. If the fields are needed, then includeFieldInformation
	 *            needs to be set to true. It will take some additional time to collect the data.
	 * @return The method returns all dialog items, in the order they will be asked in the wizard. Forms which have been
	 *         already calculated will only return the items currently valid.
	 */
	@Nullable
	WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String clientOS, boolean includeFieldInformation);
	
	/**
	 * Single-key counterpart of getExpertDisplayInfos. selectedAccessKey may be null, and so may
	 * the result.
	 */
	@Nullable
	ExpertDisplayInfoDTO getExpertDisplayInfo(@Nullable String selectedAccessKey, Locale locale, int mode);

	/**
	 * Returns all WizardItems.
	 * 
	 * @param accessKeys
	 *            a list of fields which should be displayed
	 * @return The method returns all dialog items, in the order they will be asked in the wizard. Forms which have been
	 *         already calculated will only return the items currently valid.
	 */
	List<ExpertDisplayInfoDTO> getExpertDisplayInfos(List<String> accessKeys, Locale locale, int mode);

	/**
	 * @return
	 * 		List of navigation items (instances) for expert display
	 */
	List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems();

	/**
	 * @return
	 * 		List of navigation items (access keys) for expert display
	 */
	List<String> getExpertNavigationItemAccessKeys();

	/**
	 * Reinitializes the session (e.g. from the database) with current data.
	 * 
	 * @throws ImportCaseNotReleasedException
	 */
	void reinitializeSession()
			throws ImportCaseNotReleasedException;


	/**
	 * Updates the form with the provided dataModel. It also calculates and simplifies the form in order to be displayed
	 * in the wizard.
	 * 
	 * @param dataModel
	 *            The dataModel to be updated (changed values)
	 * @param calculate
	 *            Indicate whether the form shall be calculated. Calculating means: - firing all calculation rules (such
	 *            as 'sum of children fortunes is disposable fortune') - assessing all assessment rules - calculating the
	 *            necessary fields On big forms, the calculation can take a long time, as sometimes thousands of rules
	 *            need to be evaluated.
	 * @param simplify
	 *            Indicate whether the form shall be simplified - removing calculated fields, which were not specified as
	 *            fixed field. On big forms, the simplification can significantly increase the response time, and cost
	 *            quite a lot of memory.
	 * 
	 *            ATTENTION: this may only be set if calculate is true too, as otherwise the simplify-operation is not
	 *            defined!
	 *
	 * @return this method returns the dataModel, but simplified and updated with all the calculations. It basically is
	 *         intended to be used with simplify=true, but can also be used for special calculation purposes. The returned
	 *         dataModel may be extremely huge!
	 */
	@Nullable
	WizardDisplayInfoDTO update(@NonNull Map<String, ModelItemDTO> dataModel, boolean calculate, boolean simplify, String clientOS);

	/**
	 * Different method for touch all fields in model - no need to exchange the model itself
	 */
	int touchCompleteModel();
	
	/**
	 * Same as update, but not simplified
	 * includes details of FormItems
	 */
	ExpertDisplayInfoDTO expertUpdate(@NonNull Map<String, ModelItemDTO> dataModel, boolean calculate, boolean simplify,
									  String selectedAccessKey, Locale locale, boolean refresh);

	/**
	 * Does the same as {@link #update(Map, boolean, boolean, String)}, but will NOT simplify the model. The returned form is
	 * therefore suitable for general purposes, like validation, listing all data etc. Most important API for general
	 * purpose access of the data model.
	 * 
	 * @param dataModel
	 *            The dataModel to be updated (changed values)
	 * @param calculate
	 *            Indicate whether the form shall be calculated. Calculating means: - firing all calculation rules (such
	 *            as 'sum of children fortunes is disposable fortune') - assessing all assessment rules - calculating the
	 *            necessary fields On big forms, the calculation can take a long time, as sometimes thousands of rules
	 *            need to be evaluated.
	 */
	void update(@NonNull Map<String, ModelItemDTO> dataModel,
			boolean calculate);

	/**
	 * Imports the provided data model.
	 * 
	 * @param dataModel
	 *            The dataModel to be imported (changed values)
	 * @param overwriteOnError
	 *            Indicates, whether importing shall overwrite the form in case of errors (raising warnings) Typically,
	 *            overwriting should be done, as the error shall only indicate the need to return the imported form to
	 *            the user in order to display then the warning.
	 * 
	 *            Deactivation of overwriting will just be done, if fatal errors occurred - such as invalid eCH.
	 * 
	 *            Furthermore: this attribute does NOT affect the update of the existing form - this always happens. It
	 *            just affects the overwrite of the form data from the imported dataModel.
	 */
	void importData(@NonNull Map<String, ModelItemDTO> dataModel, boolean overwriteOnError);

	/**
	 * Sets an existing dynamic List field in form as null (deletes it).
	 * 
	 * @param deleteFieldReference
	 *            Reference of a dynamicList to be deleted
	 */
	void delete(@NonNull String deleteFieldReference);

	/**
	 * Releases the form according to selectedWizardPage (if not null). Otherwise the entire form will be released.
	 * If selectedWizardPage is not null, then the data will be prepared in order to show the returned wizardPage via
	 * getWizardDisplayInfo(). Otherwise nothing is prepared, and a null is returned in this case.
	 * 
	 * @param selectedWizardPage
	 * @param locale
	 * 
	 * @return null in case no wizardPage to be displayed was selected (entire release). Otherwise the itemsInPage is
	 *         returned already prepared for rendering.
	 */
	WizardDisplayInfoDTO release(@Nullable String selectedWizardPage, Locale locale);

	/**
	 * Removes all data from the session
	 * 
	 */
	void logout();

	/**
	 * Resets the session state; the overload below takes a data model instead of starting empty.
	 */
	void completeReset();

	void completeReset(Map<String, ModelItemDTO> dataModel);

	/**
	 * Keys and values are untyped, so callers must cast to whatever the given function call
	 * yields. getOptionsLocalized takes no language argument.
	 */
	Map<?, ?> getOptions(String functionCall, Object name);

	//new version of getOptions - doesn't need to pass language as parameter
	Map<?, ?> getOptionsLocalized(String functionCall, Object name);

	/**
	 * Null until an identification has been set, for example by a successful login.
	 */
	@Nullable
	DvbTaxIdentification getTmoIdentification();


	/**
	 * @return the data model; the key in the map is called dmk (dataModel-Key)
	 */
	@Nullable
	Map<String, ModelItemDTO> getDataModel();

	/**
	 * Use where a missing data model is an error: this throws NullPointerException with the
	 * message "dataModel not initialized" instead of returning null.
	 */
	default @NonNull Map<String, ModelItemDTO> checkedDataModel() {
		return Objects.requireNonNull(getDataModel(), "dataModel not initialized");
	}

	/**
	 * When full calculation is needed
	 */
	void recalculate();

	/**
	 * Accepts a null dmk, and may return null, so callers must check the result.
	 */
	@Nullable
	ModelItemDTO getModelItem(@Nullable String dmk);

	/**
	 * The caller chooses the generator; the session only supplies the form data it encodes.
	 */
	Barcode2DDataDTO generateBarcode(Barcode2DGenerator barcode2DGenerator);

	// replacement parameter to reload image
	@Nullable
	String getImageVariant();

	/**
	 * Mark that user has left the form 
	 */
	void exitForm();

	/**
	 * If present then logged in user can change its data
	 */
	List<PersistenceReadDTO> getPersistenceReadDTOs();
	
	/**
	 * Tells whether more than one case exists for the given zpv number.
	 */
	boolean hasMultipleCasesForZpv(int zpv);

	/**
	 * Keyed like getLogicModel, with one info entry per logic model item.
	 */
	Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo();

	// Provides the current stateKey<index> value of the dataModel. The frontend uses it to determine when
	// the options of dropdown select elements need to be reloaded.
	int getDataModelState();

	/**
	 * Never null, unlike getDataModel.
	 */
	@NonNull
	Map<String, LogicModelItem> getLogicModel();

	/**
	 * Takes a typed DMK rather than the String keys used elsewhere; may return null.
	 */
	@Nullable
	FileData getFileData(@NonNull DMK dmk);
}
