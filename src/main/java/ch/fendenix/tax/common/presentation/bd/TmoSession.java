package ch.fendenix.tax.common.presentation.bd;

import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.DvbTaxSessionWorkStatus;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ZuordnungsItemDTO;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;
import ch.fendenix.tax.common.transfer.failure.TableEntryMappingException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Facade for a specific user session.
 */
@SuppressWarnings({ "squid:S1214", "squid:MaximumInheritanceDepth", "squid:S1200", "EjbClassInfoInspection", "EjbInterfaceInspection" })
public interface TmoSession {
	/**
	 * Login method for cantonal delivery (CD).
	 *
	 * @param username the zpvNumber of the user to authenticate
	 * @param password the password of the user to authenticate
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 */
	void loginCd(String username, String password) throws InvalidAuthenticationException;

	/**
	 * Login method for eTax-MiniApp clients.
	 *
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 */
	void loginMini() throws InvalidAuthenticationException;

	/**
	 * Login method for SAML based authentication.
	 *
	 * @param zpvCode the zpvNumber of the user to authenticate
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 */
	void loginSaml(String zpvCode) throws InvalidAuthenticationException;

	/**
	 * Login method for the eTax demo variant.
	 *
	 * @param zpvCode the zpvNumber of the user to authenticate
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 */
	void loginDemo(String zpvCode) throws InvalidAuthenticationException;

	/**
	 * Login method using zpv number, landkom code and nummer.
	 */
	void login(int zpv, String landkomCode, String nummer) throws InvalidAuthenticationException;

	/**
	 * Login method for municipal delivery (MD) instances.
	 *
	 * @param workStatus the work status of the session
	 * @param steuerJahr the tax-year
	 * @param zpvNumber  the zpvNumber of the user to authenticate
	 * @param lastName   the lastName of the user to authenticate
	 * @param dossierCat the dossierCat of the user to authenticate
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 */
	void login(DvbTaxSessionWorkStatus workStatus, int steuerJahr, String zpvNumber, String lastName, String dossierCat) throws InvalidAuthenticationException;

	/**
	 * Login method for the expert interface.
	 *
	 * @param token the token to authenticate
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 * @throws IOException                    when processing the token fails.
	 */
	void login(String token) throws InvalidAuthenticationException, IOException;

	/**
	 * Login method for eTax clients using one of various authentication methods.
	 * A {@link DvbTaxIdentification} instance is returned.
	 *
	 * @param authenticationData for the user to authenticate
	 * @throws InvalidAuthenticationException if the user could not be authenticated
	 */
	DvbTaxIdentification login(AuthenticationData authenticationData) throws InvalidAuthenticationException;

	/**
	 * Returns the state of the session.
	 *
	 * @return the state as a DTO
	 */
	SessionStateDTO getTmoSessionState();

	/**
	 * Stores information that the user has accepted the usage conditions.
	 *
	 * @param currentYear the current year of the form service
	 * @throws ImportCaseNotReleasedException whenever there is no cd case yet
	 */
	void acceptUsageConditions(int currentYear) throws ImportCaseNotReleasedException;

	/**
	 * Returns the locale as currently set in the model.
	 */
	Locale getLanguageFromModel();

	/**
	 * Sets the locale in the model to the specified value.
	 *
	 * @param locale to set
	 * @throws ImportCaseNotReleasedException whenever there is no cd case yet
	 */
	boolean setLanguageInModel(Locale locale) throws ImportCaseNotReleasedException;

	/**
	 * Gets the WizardDisplayInfoDTO for the given wizardKey.
	 *
	 * @return the WizardDisplayInfoDTO for the given wizardKey
	 */
	WizardDisplayInfoDTO getWizardDisplayInfo(final String wizardKey);

	/**
	 * Gets the WizardDisplayInfoDTO for the given wizardKey.
	 *
	 * @param locked   indicates if the given form should be locked or not.
	 * @param wizardKey which should be returned
	 * @return the WizardDisplayInfoDTO for the given wizardKey
	 */
	WizardDisplayInfoDTO getWizardDisplayInfo(String wizardKey, boolean locked);

	/**
	 * Returns the expert display information which corresponds to the given navigation key.
	 *
	 * @param navigationKey    specifies the requested expert display info
	 * @param mode             the display mode, ExpertDisplayInfoDTO.MODE_INPUT or MODE_PRINT
	 * @return the corresponding expertDisplayInfoDTO
	 */
	ExpertDisplayInfoDTO getExpertDisplayInfo(final String navigationKey, final Locale locale, final int mode);

	/**
	 * Returns the expert display information for every given navigation key.
	 *
	 * @param navigationKeys   the list of navigation keys
	 * @return the corresponding list of expertDisplayInfoDTOs
	 */
	List<ExpertDisplayInfoDTO> getExpertDisplayInfos(final List<String> navigationKeys, final Locale locale, final int mode);

	/**
	 * Returns the navigation items which should be displayed in the expert navigation bar.
	 */
	List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems();

	/**
	 * Returns the navigationItemAccessKeys which should be displayed in the expert navigation bar.
	 */
	List<String> getExpertNavigationItemAccessKeys() throws InvalidModelItemKeyException;

	/**
	 * Re-initializes the current session.
	 *
	 * @throws ImportCaseNotReleasedException whenever there is no cd case yet
	 */
	void reinitializeSession() throws ImportCaseNotReleasedException;

	/**
	 * Updates the DataModel and returns the WizardDisplayInfoDTO for the given wizardKey.
	 *
	 * @param inputs           which should be set before calculating display info data
	 * @param reset            should take only the give inputs and ignore all other values
	 * @param authorized       if data shown to the citizen should be recalculated
	 * @param currentWizardKey the wizardKey which is current
	 * @return the WizardDisplayInfoDTO for the given wizardKey
	 */
	WizardDisplayInfoDTO update(final Map<String, ModelItemDTO> inputs, final boolean reset, final boolean authorized, final String currentWizardKey);

	/**
	 * Touches the complete model and recalculates the dataModel.
	 *
	 * @return the resulting count
	 */
	int touchCompleteModel();

	/**
	 * Updates the DataModel and returns the ExpertDisplayInfoDTO for the given currentNavigationItemKey.
	 *
	 * @param inputs                   which should be set before calculating display info data
	 * @param reset                    should take only the give inputs and ignore all other values
	 * @param authorized               if data shown to the expert should be recalculated
	 * @param currentNavigationItemKey the item which is current
	 * @return the ExpertDisplayInfoDTO for the given navigation item
	 */
	ExpertDisplayInfoDTO expertUpdate(final Map<String, ModelItemDTO> inputs, final boolean reset, final boolean authorized, final String currentNavigationItemKey, final Locale locale, final boolean showEtax);

	/**
	 * Updates the SteuerperiodeDataModel with the given inputs.
	 *
	 * @param inputs that should be used to update the dataModel with.
	 */
	void update(final Map<String, ModelItemDTO> inputs, final boolean resolveFilters);

	/**
	 * Imports the steuerDossierdata. Optionally runs the calculation and set states.
	 *
	 * @param inputs  that should be used to import into the dataModel.
	 * @param autoRun if the calculation should be run.
	 */
	void importData(final Map<String, ModelItemDTO> inputs, final boolean autoRun);

	/**
	 * Deletes a modelItem.
	 *
	 * @param modelKey identifies the modelItem which should be deleted.
	 */
	void delete(String modelKey);

	/**
	 * Releases the SteuerDossier.
	 *
	 * @param dossierCategory OPTIONAL category of dossier
	 */
	WizardDisplayInfoDTO release(String dossierCategory, Locale locale);

	/**
	 * Logs out the current session.
	 */
	void logout();

	/**
	 * Completely resets the current steuerDossier.
	 */
	void completeReset();

	/**
	 * Completely resets the current steuerDossier using the given inputs.
	 */
	void completeReset(Map<String, ModelItemDTO> inputs);

	/**
	 * Returns the options for the given accessKey.
	 */
	Map<?, ?> getOptions(String accessKey, Object forYear);

	/**
	 * Returns the localized options for the given accessKey.
	 */
	Map<?, ?> getOptionsLocalized(String accessKey, Object forYear);

	/**
	 * Returns whether the given accessKey is importable.
	 */
	boolean isImportable(String accessKey);

	/**
	 * Returns the Identification for the currently logged in user.
	 */
	DvbTaxIdentification getTmoIdentification();

	/**
	 * Returns the dataModel known within the current session.
	 */
	Map<String, ModelItemDTO> getDataModel();

	/**
	 * Recalculates the current model.
	 */
	void recalculate();

	/**
	 * Returns a dto object for a specific model item.
	 */
	ModelItemDTO getModelItem(String key);

	/**
	 * Returns a generated 2d barcode.
	 */
	Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator);

	/**
	 * Returns the imageVariant for the current session
	 */
	String getImageVariant();

	/**
	 * Exits the current form.
	 */
	void exitForm();

	/**
	 * Creates a dossier if it does not exist.
	 */
	void createDossierIfNotExisting();

	/**
	 * Creates a dossier for the given identification if it does not exist.
	 */
	void createDossierIfNotExisting(final DvbTaxIdentification identification);

	/**
	 * Returns the information about the belege.
	 *
	 * @return names and types of belege
	 */
	List<BelegDTO> getBelegInfo(final DvbTaxIdentification identification, String dossierKey);

	/**
	 * Sets information about the belege to be uploaded.
	 */
	void setBelegInfo(final DvbTaxIdentification identification, final List<BelegDTO> belegInfo);

	/**
	 * Gets the data from steuerDossier to import into tmo.
	 *
	 * @param identification The Identification information
	 * @return the dataModel to import
	 * @throws TableEntryMappingException if the model contains invalid tables
	 */
	Map<String, ModelItemDTO> getDataToImportDataFromDossier(final DvbTaxIdentification identification, String dossierCategory) throws TableEntryMappingException;

	/**
	 * Reads the content of a beleg
	 *
	 * @return the content
	 */
	byte[] readBelegContent(final Integer id);

	/**
	 * Deletes the beleg with the given id.
	 */
	void deleteBeleg(final Integer belegId);

	/**
	 * Generates a pdf document.
	 */
	void printPdf(final DvbTaxIdentification identification, String dossierCategory);

	/**
	 * Loads the mapping data to import from dossier.
	 *
	 * @return the mapping data by name
	 */
	Map<String, ? extends ZuordnungsItemDTO> getMappingData();

	/**
	 * Runs the mapped import from dossier resulting in the data model.
	 */
	Map<String, ModelItemDTO> importFromDossierMapped(String steuerDossierKategorie, String messageId,List<PersistenceReadDTO> infos);

	/**
	 * Returns the current PersistenceReadDTOs.
	 */
	List<PersistenceReadDTO> getPersistenceReadDTOs();

	/**
	 * Returns if the current user has multiple steuerdossiers for the given zpv number.
	 */
	boolean hasMultipleCasesForZpv(final int zpv);

	/**
	 * Returns if there is a steuerDossier for current ZpvNr.
	 */
	boolean hasSteuerDossier();

	/**
	 * Returns if there is a steuerDossier for the specified ZpvNr.
	 */
	boolean hasSteuerDossier(final DvbTaxIdentification identification);

	/**
	 * Resolves the lnZelle
	 *
	 * @param bag      the bag
	 * @param oneright should oneright be applied
	 * @param gp3      the group 3
	 * @param gp4      the group 4
	 */
	int getLnZelleForIPhoneApp(final int bag, final int oneright, final int gp3, final int gp4);

	/**
	 * Returns whether or not the Mannsbelegordner is activated.
	 */
	boolean isBelegordnerMann();

	/**
	 * Returns the logic model items mapped by access key
	 */
	Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo();
}
