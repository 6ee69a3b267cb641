/*
 * Declares the per-user tax form session. It offers several login paths, one of which returns a
 * DvbTaxIdentification, then reading and editing the form data model through wizard and expert
 * views. It also covers resets, dossier creation and lookup, Beleg storage, import of dossier
 * data, and logout. Model changes travel as maps from item key to ModelItemDTO, and most writes
 * declare OptimisticLockingException or InvalidModelItemKeyException. Dossier calls exist both
 * with and without an explicit DvbTaxIdentification, and getTmoIdentification returns a value of
 * that type for the explicit forms.
 */
package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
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
import ch.fendenix.tax.common.transfer.failure.OptimisticLockingException;
import ch.fendenix.tax.common.transfer.failure.TableEntryMappingException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Session Interface of the facade.
 */

public interface TmoSessionFacadeService {

    /**
     * Verarbeitet: der identifizierte Anwender startet mit der Steuererklaerung.
     */
    void loginMini() throws InvalidAuthenticationException;

    /**
     * Of the login variants, only the AuthenticationData overload below returns a
     * DvbTaxIdentification. All of them report rejection via InvalidAuthenticationException.
     */
    void loginSaml(String token) throws InvalidAuthenticationException;

    /** Handles a login request, that has already been authenticated externally for example with SAML. */
    void login(int id, String name, String tenant) throws InvalidAuthenticationException;

    /** Handles a login request, that has already been authenticated externally for example with SAML. */
    void login(DvbTaxSessionWorkStatus workStatus, int id, String directAuthenticationId, String tod, String dossierKeyUppercase)
        throws InvalidAuthenticationException;

    /** Handles the inspect modus. */
    void login(String dossierKeyUppercase) throws InvalidAuthenticationException;

    /** Login Entry point of the EJB Interface. */
    DvbTaxIdentification login(AuthenticationData authenticationData) throws InvalidAuthenticationException;

    SessionStateDTO getTmoSessionState();

    /**
     * Like setLanguageInModel and reinitializeSession, this declares
     * ImportCaseNotReleasedException besides OptimisticLockingException, so callers handle both.
     */
    void acceptUsageConditions(int conditionsVersion) throws OptimisticLockingException, ImportCaseNotReleasedException;

    Locale getLanguageFromModel();

    boolean setLanguageInModel(Locale target) throws OptimisticLockingException, ImportCaseNotReleasedException;

    void reinitializeSession() throws OptimisticLockingException, ImportCaseNotReleasedException;

    WizardDisplayInfoDTO getWizardDisplayInfo(String itemKey, boolean includeOptions) throws OptimisticLockingException,
            InvalidModelItemKeyException;

    /**
     * Unlike the demo facade version, this lookup also declares OptimisticLockingException.
     */
    ExpertDisplayInfoDTO getExpertDisplayInfo(String itemKey, Locale targetLanguage, int mode) throws OptimisticLockingException,
            InvalidModelItemKeyException;

    List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems() throws InvalidModelItemKeyException;

    /**
     * The four-argument form returns the wizard view for itemKey, while the two-argument
     * update(items, cont) below returns nothing.
     */
    WizardDisplayInfoDTO update(Map<String, ModelItemDTO> items, boolean commit,
        boolean cont,
        String itemKey)
            throws OptimisticLockingException, InvalidModelItemKeyException;

    ExpertDisplayInfoDTO expertUpdate(Map<String, ModelItemDTO> items, boolean commit,
        boolean cont,
        String itemKey,
        Locale targetLanguage,
        boolean withNavigationItems) throws OptimisticLockingException, InvalidModelItemKeyException;

    void update(Map<String, ModelItemDTO> items, boolean cont)
            throws OptimisticLockingException, InvalidModelItemKeyException;

    /**
     * Accepts the same item-key map type as update, so the maps returned by
     * importFromDossierMapped or getDataToImportDataFromDossier can be passed in here.
     */
    void importData(Map<String, ModelItemDTO> newItems, boolean validateAlways)
            throws OptimisticLockingException, InvalidModelItemKeyException;

    int touchCompleteModel() throws OptimisticLockingException, InvalidModelItemKeyException;

    void delete(String tableKey) throws OptimisticLockingException, InvalidModelItemKeyException;

    WizardDisplayInfoDTO release(String targetPageName, Locale locale)
        throws OptimisticLockingException, InvalidModelItemKeyException;

    List<String> getExpertNavigationItemAccessKeys() throws InvalidModelItemKeyException;

    /**
     * Only the argument-free reset exists here, whereas the demo facade also accepts the values to
     * set after the reset.
     */
    void completeReset() throws OptimisticLockingException;

    /**
     * Raw Map return, so callers work with unchecked entries; the demo facade declares Map<Object,
     * Object> for the same call.
     */
    Map getOptions(final String fieldname, Object obj);

    Map getOptionsLocalized(final String fieldname, Object obj);

    boolean isImportable(final String fieldname);

    /**
     * Returns a value of the DvbTaxIdentification type that the explicit dossier, Beleg and import
     * methods below take as an argument.
     */
    DvbTaxIdentification getTmoIdentification();

    Map<String, ModelItemDTO> getDataModel();

    ModelItemDTO getModelItem(String itemKey);

    void recalculate() throws OptimisticLockingException, InvalidModelItemKeyException;

    void exitForm();

    /**
     * Overload without arguments. The one below takes an explicit DvbTaxIdentification instead.
     */
    void createDossierIfNotExisting();

    void createDossierIfNotExisting(DvbTaxIdentification tmoIdentification);

    Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator);

    /**
     * Takes an explicit DvbTaxIdentification, while the demo facade looks up by dossier key alone.
     */
    List<BelegDTO> getBelegInfo(DvbTaxIdentification tmoIdentification, String dossierKeyUppercase);

    /**
     * The only method here that declares TableEntryMappingException; it returns an item-key map
     * for the given dossier key.
     */
    Map<String, ModelItemDTO> getDataToImportDataFromDossier(DvbTaxIdentification tmoIdentification, String dossierKey)
            throws TableEntryMappingException;

    /**
     * Unlike the demo facade, storing Beleg entries needs a DvbTaxIdentification alongside the
     * list.
     */
    void setBelegInfo(DvbTaxIdentification tmoIdentification, List<BelegDTO> belegInfo);

    /**
     * Returns Beleg content as raw bytes, looked up by the same Integer id type that deleteBeleg
     * takes.
     */
    byte[] readBelegContent(Integer belegId);

    void deleteBeleg(Integer belegId);

    /**
     * The wildcard value type lets an implementation return a map of any ZuordnungsItemDTO
     * subtype, but callers cannot put values other than null into it.
     */
    Map<String, ? extends ZuordnungsItemDTO> getMappingData();

    /**
     * Takes source and target person keys plus a list of the type getPersistenceReadDTOs returns,
     * and yields an item-key map in the shape importData accepts. Unlike
     * getDataToImportDataFromDossier, it declares no checked exception.
     */
    Map<String, ModelItemDTO> importFromDossierMapped(String sourcePersonKey, String targetPersonKey,
        List<PersistenceReadDTO> persistenceReads);

    List<PersistenceReadDTO> getPersistenceReadDTOs();

    /**
     * Takes a plain int rather than a DvbTaxIdentification or a dossier key.
     */
    boolean hasMultipleCasesForZpv(int zpv);

    /**
     * Overload without arguments. The one below checks for an explicit DvbTaxIdentification.
     */
    boolean hasSteuerDossier();

    boolean hasSteuerDossier(DvbTaxIdentification tmoIdentification);

    void logout();

    /**
     * All four arguments and the result are ints, so swapped arguments still compile; keep the
     * declared order artID, textID, mindLnSteuerId, mindLnConfId.
     */
    int getLnZelleForIPhoneApp(int artID, int textID, int mindLnSteuerId, int mindLnConfId);

    boolean isBelegordnerMann();

    Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo();
}
