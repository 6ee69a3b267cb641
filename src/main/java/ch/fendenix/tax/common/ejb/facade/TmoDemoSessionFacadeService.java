/*
 * Declares the operations a demo client runs against one tax form session. These cover token
 * login, session state, language and usage conditions, and reading and changing the form data
 * model through wizard and expert views. They also cover resets, Beleg entries and logout. Changes
 * travel as maps from item key to ModelItemDTO, and most model-changing calls declare
 * OptimisticLockingException or InvalidModelItemKeyException, which callers must handle. Beleg
 * entries here are set and listed without any DvbTaxIdentification.
 */
package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;
import ch.fendenix.tax.common.transfer.failure.OptimisticLockingException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Session Interface of the facade.
 */

public interface TmoDemoSessionFacadeService {

    /**
     * Token login is the only login call in this interface, and a rejection arrives as
     * InvalidAuthenticationException.
     */
    void loginDemo(String token) throws InvalidAuthenticationException;

    SessionStateDTO getTmoSessionState();

    /**
     * Along with setLanguageInModel, this is one of the two calls here that declare
     * ImportCaseNotReleasedException.
     */
    void acceptUsageConditions(int conditionsVersion) throws OptimisticLockingException, ImportCaseNotReleasedException;

    Locale getLanguageFromModel();

    boolean setLanguageInModel(Locale target) throws OptimisticLockingException, ImportCaseNotReleasedException;

    /**
     * Declares only OptimisticLockingException, whereas the session facade version also declares
     * ImportCaseNotReleasedException.
     */
    void reinitializeSession() throws OptimisticLockingException;

    WizardDisplayInfoDTO getWizardDisplayInfo(String itemKey, boolean includeOptions) throws OptimisticLockingException,
            InvalidModelItemKeyException;

    /**
     * Unlike the session facade version, this lookup declares no OptimisticLockingException.
     */
    ExpertDisplayInfoDTO getExpertDisplayInfo(String itemKey, Locale targetLanguage, int mode) throws InvalidModelItemKeyException;

    List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems() throws InvalidModelItemKeyException;

    /**
     * Takes the changed items, the commit and cont flags and an itemKey, and returns a
     * WizardDisplayInfoDTO, while the two-argument update below returns nothing.
     */
    WizardDisplayInfoDTO update(Map<String, ModelItemDTO> items, boolean commit,
        boolean cont,
        String itemKey) throws OptimisticLockingException, InvalidModelItemKeyException;

    int touchCompleteModel() throws OptimisticLockingException, InvalidModelItemKeyException;

    /**
     * Expert counterpart of update, adding a target language and a flag about navigation items for
     * the returned ExpertDisplayInfoDTO.
     */
    ExpertDisplayInfoDTO expertUpdate(Map<String, ModelItemDTO> items, boolean commit,
        boolean cont,
        String itemKey, Locale targetLanguage, boolean withNavigationItems)
        throws OptimisticLockingException, InvalidModelItemKeyException;

    void update(Map<String, ModelItemDTO> items, boolean cont)
            throws OptimisticLockingException, InvalidModelItemKeyException;

    void importData(Map<String, ModelItemDTO> newItems, boolean validateAlways)
            throws OptimisticLockingException, InvalidModelItemKeyException;

    void delete(String tableKey) throws OptimisticLockingException, InvalidModelItemKeyException;

    WizardDisplayInfoDTO release(String targetPageName, Locale locale)
        throws OptimisticLockingException, InvalidModelItemKeyException;

    void completeReset() throws OptimisticLockingException;

    /**
     * Overload that takes the values wanted after the reset; the session facade offers only the
     * argument-free completeReset.
     */
    void completeReset(Map<String, ModelItemDTO> mapValuesAfterReset)
            throws OptimisticLockingException;

    /**
     * Returns Map<Object, Object>, where the session facade declares a raw Map for the same call.
     */
    Map<Object, Object> getOptions(final String fieldname, Object obj);

    Map<Object, Object> getOptionsLocalized(final String fieldname, Object obj);

    boolean isImportable(final String fieldname);

    Map<String, ModelItemDTO> getDataModel();

    ModelItemDTO getModelItem(String itemKey);

    void recalculate() throws OptimisticLockingException, InvalidModelItemKeyException;

    void exitForm();

    /**
     * The caller chooses the Barcode2DGenerator and receives the resulting barcode data.
     */
    Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator);

    List<String> getExpertNavigationItemAccessKeys() throws InvalidModelItemKeyException;

    List<PersistenceReadDTO> getPersistenceReadDTOs();

    void logout();

    /**
     * Takes only the list, while the session facade version also needs a DvbTaxIdentification.
     */
    void setBelegInfo(List<BelegDTO> belegInfo);

    /**
     * Here the lookup takes only the dossier key. The session facade variant also requires a
     * DvbTaxIdentification.
     */
    List<BelegDTO> getBelegInfo(String dossierKeyUppercase);

    /**
     * Uses the same Integer id type as the session facade's deleteBeleg, but this interface has no
     * readBelegContent to fetch the content first.
     */
    void deleteBeleg(Integer belegId);

    Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo();
}
