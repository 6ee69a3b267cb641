/*
 * Presentation-side session object that forwards tax-session operations to one of two injected
 * facades, a regular one and a demo one, chosen on each call by the isDemoMode flag. Each login
 * method first has the facade for the current mode injected through instrumentEjbRelations and
 * then calls it. The other methods assume that injection has already happened. The session state
 * is cached in a field that logins and several state-changing calls reset, so the next read
 * fetches it again. Most calls wrap any facade exception in an unchecked ApplicationException, but
 * a few declared checked exceptions are rethrown unchanged. Several operations return null, false
 * or 0 in demo mode without calling any facade.
 */
package ch.fendenix.tax.common.presentation.bd.ejb;

import ch.fendenix.tax.common.ejb.facade.TmoDemoSessionFacadeService;
import ch.fendenix.tax.common.ejb.facade.TmoSessionFacadeService;
import ch.fendenix.tax.common.ejb.util.DVEJB;
import ch.fendenix.tax.common.ejb.util.EJBeanInjection;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
import ch.fendenix.tax.common.presentation.bd.TmoSession;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.DvbTaxSessionWorkStatus;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ZuordnungsItemDTO;
import ch.fendenix.tax.common.transfer.failure.ApplicationException;
import ch.fendenix.tax.common.transfer.failure.ImportCaseNotReleasedException;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;
import ch.fendenix.tax.common.transfer.failure.TableEntryMappingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TmoSessionImpl implements TmoSession {

	/**
	 * Filled in by instrumentEjbRelations when not in demo mode. Only getTmoSessionState and
	 * logout check it for null; the other regular-mode calls use it directly.
	 */
	@DVEJB
	private TmoSessionFacadeService tmoSessionFacadeService;

	/**
	 * Filled in by instrumentEjbRelations only after loginDemo has set isDemoMode, so it stays
	 * unset for regular sessions.
	 */
	@DVEJB
	private TmoDemoSessionFacadeService tmoDemoSessionFacadeService;

	/**
	 * Decides which facade every branching method uses. Only loginDemo assigns it, setting it to
	 * true, and nothing in this class sets it back to false.
	 */
	private boolean isDemoMode = false;

	/**
	 * Lazily filled by getTmoSessionState and reset to null by the logins, acceptUsageConditions,
	 * reinitializeSession, importData, release, logout, both completeReset overloads and both
	 * createDossierIfNotExisting overloads. Other calls, such as update or recalculate, leave the
	 * cached value as it is.
	 */
	private SessionStateDTO state;

	/**
	 * Mini-Modus.
	 */
	@Override
	public void loginMini() throws InvalidAuthenticationException {
		// Injection must come before the next line, which dereferences the regular facade field.
		instrumentEjbRelations();
		tmoSessionFacadeService.loginMini();
		// Reached only if the facade login returned normally, so a failed login keeps any
		// previously cached state. Clearing it here makes the next getTmoSessionState ask the
		// facade again instead of returning the old session's state.
		state = null;
	}

	/**
	 * Cd login, not allowed for this presentation layer.
	 *
	 * @throws InvalidAuthenticationException always
	 */
	@Override
	public void loginCd(String user, String password) throws InvalidAuthenticationException {
		// Throws unconditionally and touches neither a facade nor the cached state.
		throw new InvalidAuthenticationException("login method not allowed for web application");
	}

	/**
	 * SAML login.
	 */
	@Override
	public void loginSaml(String token) throws InvalidAuthenticationException {
		instrumentEjbRelations();
		tmoSessionFacadeService.loginSaml(token);
		state = null;
	}

	/**
	 * Demo-Login.
	 */
	@Override
	public void loginDemo(String userId) throws InvalidAuthenticationException {
		// Must be set before instrumentEjbRelations, otherwise the regular facade would be
		// injected and the demo facade below would stay unset. Like the other logins, this one
		// clears the cached state.
		isDemoMode = true;
		instrumentEjbRelations();
		tmoDemoSessionFacadeService.loginDemo(userId);
		state = null;
	}

	/**
	 * Web-Login.
	 */
	@Override
	public void login(String caseId) throws InvalidAuthenticationException {
		instrumentEjbRelations();
		tmoSessionFacadeService.login(caseId);
		state = null;
	}

	/**
	 * Same three steps as the other logins: inject the facade, forward the three identification
	 * values unchanged, then drop the cached state.
	 */
	@Override
	public void login(int zpv, String landkomCode, String nummer) throws InvalidAuthenticationException {
		instrumentEjbRelations();
		tmoSessionFacadeService.login(zpv, landkomCode, nummer);
		state = null;
	}

	/**
	 * Forwards the work status and genpin along with the case identification, in the same argument
	 * order.
	 */
	@Override
	public void login(
		DvbTaxSessionWorkStatus tmoSessionWorkStatus,
		int zpv,
		String landkomCode,
		String nummer,
		String genpin) throws InvalidAuthenticationException {
		instrumentEjbRelations();
		tmoSessionFacadeService.login(tmoSessionWorkStatus, zpv, landkomCode, nummer, genpin);
		state = null;

	}

	/**
	 * Allgemeines Login.
	 */
	@Override
	public DvbTaxIdentification login(AuthenticationData authData) throws InvalidAuthenticationException {
		instrumentEjbRelations();
		// The identification returned by the facade is passed straight back to the caller. If the
		// facade throws, the state reset on the next line is skipped.
		DvbTaxIdentification id = tmoSessionFacadeService.login(authData);
		state = null;
		return id;
	}

	@Override
	public WizardDisplayInfoDTO getWizardDisplayInfo(String location, boolean newPage) {
		try {
			// The pattern used across this class: pick the facade by mode and forward the
			// arguments unchanged. Any exception, checked or unchecked, is turned into an
			// ApplicationException.
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getWizardDisplayInfo(location, newPage);
			} else {
				return tmoSessionFacadeService.getWizardDisplayInfo(location, newPage);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public WizardDisplayInfoDTO getWizardDisplayInfo(String location) {
		// Convenience overload that always passes newPage as false.
		return getWizardDisplayInfo(location, false);
	}

	@Override
	public void acceptUsageConditions(int importFlag) throws ImportCaseNotReleasedException {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.acceptUsageConditions(importFlag);
			} else {
				tmoSessionFacadeService.acceptUsageConditions(importFlag);
			}
		} catch (ImportCaseNotReleasedException icnre) {
			throw icnre;
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			// The reset runs in finally, so the state is dropped even when the facade throws.
			state = null;
		}
	}

	@Override
	public Locale getLanguageFromModel() {
		// Not wrapped in try, so any facade exception reaches the caller as is instead of as
		// ApplicationException.
		if (isDemoMode) {
			return tmoDemoSessionFacadeService.getLanguageFromModel();
		} else {
			return tmoSessionFacadeService.getLanguageFromModel();
		}
	}

	@Override
	public boolean setLanguageInModel(Locale userLocale) throws ImportCaseNotReleasedException {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.setLanguageInModel(userLocale);
			} else {
				return tmoSessionFacadeService.setLanguageInModel(userLocale);
			}
		} catch (ImportCaseNotReleasedException icnre) {
			throw icnre;
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public SessionStateDTO getTmoSessionState() {
		// Fetched only on a cache miss; a non-null cached value is returned without any facade
		// call.
		if (state == null) {
			try {
				if (isDemoMode) {
					state = tmoDemoSessionFacadeService.getTmoSessionState();
				} else {
					// Before any regular login, the facade field can still be null. A fresh
					// SessionStateDTO(0) is returned without caching it, so a call after login
					// still reaches the facade. The demo branch has no such check.
					if (tmoSessionFacadeService == null) {
						return new SessionStateDTO(0);
					}
					state = tmoSessionFacadeService.getTmoSessionState();
				}
			} catch (Exception re) {
				throw new ApplicationException(re);
			}
		}
		return state;
	}

	@Override
	public void reinitializeSession() throws ImportCaseNotReleasedException {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.reinitializeSession();
			} else {
				tmoSessionFacadeService.reinitializeSession();
			}
		} catch (ImportCaseNotReleasedException icnre) {
			throw icnre;
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			// As in acceptUsageConditions, the cache is dropped whether or not reinitialization
			// succeeded.
			state = null;
		}
	}

	@Override
	public void delete(String prefix) {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.delete(prefix);
			} else {
				tmoSessionFacadeService.delete(prefix);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns the facade's display info for currentLocation after applying the items. This does
	 * not reset the cached state.
	 */
	@Override
	public WizardDisplayInfoDTO update(Map<String, ModelItemDTO> modelItems, boolean evaluate, boolean lockWarnings,
		String currentLocation) {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.update(modelItems, evaluate, lockWarnings, currentLocation);
			} else {
				return tmoSessionFacadeService.update(modelItems, evaluate, lockWarnings, currentLocation);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Returns whatever int the facade produces; a facade exception surfaces as
	 * ApplicationException rather than a return value.
	 */
	@Override
	public int touchCompleteModel() {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.touchCompleteModel();
			} else {
				return tmoSessionFacadeService.touchCompleteModel();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Overload without evaluation or display result; forwards only the items and the lockValues
	 * flag.
	 */
	@Override
	public void update(Map<String, ModelItemDTO> modelItems, boolean lockValues) {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.update(modelItems, lockValues);
			} else {
				tmoSessionFacadeService.update(modelItems, lockValues);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void importData(Map<String, ModelItemDTO> newData, boolean lockValues) {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.importData(newData, lockValues);
			} else {
				tmoSessionFacadeService.importData(newData, lockValues);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			// Imported data can change the session, so the cache is cleared even when the import
			// throws.
			state = null;
		}
	}

	@Override
	public WizardDisplayInfoDTO release(String currentLocation, Locale userLocale) {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.release(currentLocation, userLocale);
			} else {
				return tmoSessionFacadeService.release(currentLocation, userLocale);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			// Cleared in finally, like the other state-changing calls.
			state = null;
		}
	}

	@Override
	public void logout() {
		try {
			if (isDemoMode) {
				// The null checks let logout run before any login without a NullPointerException.
				// In that case it only clears the cached state.
				if (tmoDemoSessionFacadeService != null) {
					tmoDemoSessionFacadeService.logout();
				}
			} else {
				if (tmoSessionFacadeService != null) {
					tmoSessionFacadeService.logout();
				}
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			state = null;
		}
	}

	@Override
	public void completeReset() {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.completeReset();
			} else {
				tmoSessionFacadeService.completeReset();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			state = null;
		}
	}

	@Override
	public void completeReset(Map<String, ModelItemDTO> dataModel) {
		// Loading a supplied data model is accepted only in demo mode. In regular mode it throws
		// ApplicationException at once, without calling a facade and without clearing the cached
		// state.
		if(isDemoMode){
			try {
				tmoDemoSessionFacadeService.completeReset(dataModel);
			} catch (Exception e) {
				throw new ApplicationException(e);
			} finally {
				state = null;
			}
		} else{
			//only supported in demo mode.
			throw new ApplicationException("data model loading is only supported in demo mode");
		}
	}

	@Override
	public ExpertDisplayInfoDTO getExpertDisplayInfo(String itemId, Locale userLocale, int mode) {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getExpertDisplayInfo(itemId, userLocale, mode);
			} else {
				return tmoSessionFacadeService.getExpertDisplayInfo(itemId, userLocale, mode);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public List<ExpertDisplayInfoDTO> getExpertDisplayInfos(List<String> itemIds, Locale userLocale, int mode) {
		// Each id goes through getExpertDisplayInfo, so the mode choice and exception wrapping
		// apply per item. Null results are skipped, so with ids a, b and c where b yields null the
		// result holds two entries. The first failing id ends the loop with an
		// ApplicationException. A null itemIds list fails on size() before any facade call.
		List<ExpertDisplayInfoDTO> result = new ArrayList<>(itemIds.size());
		for (String itemId : itemIds) {
			ExpertDisplayInfoDTO displayInfo = getExpertDisplayInfo(itemId, userLocale, mode);
			if (displayInfo != null) {
				result.add(displayInfo);
			}
		}
		return result;
	}

	@Override
	public List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems() {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getExpertNavigationItems();
			} else {
				return tmoSessionFacadeService.getExpertNavigationItems();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public ExpertDisplayInfoDTO expertUpdate(
		Map<String, ModelItemDTO> modelItems,
		boolean evaluate,
		boolean lockWarnings,
		String currentLocation,
		Locale userLocale,
		boolean lockAll) {
		try {
			// Same delegation as update, with the extra locale and lockAll arguments passed
			// through in the same order.
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.expertUpdate(modelItems, evaluate, lockWarnings, currentLocation,
					userLocale, lockAll);
			} else {
				return tmoSessionFacadeService.expertUpdate(modelItems, evaluate, lockWarnings, currentLocation,
					userLocale, lockAll);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Map<?, ?> getOptions(String logicVariableId, Object argument) {
		try {
			// The argument object is passed through untouched; the returned map is exposed with
			// wildcard types.
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getOptions(logicVariableId, argument);
			} else {
				return tmoSessionFacadeService.getOptions(logicVariableId, argument);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Map<?, ?> getOptionsLocalized(String logicVariableId, Object argument) {
		try {
			// Same as getOptions but calls the facade's localized variant.
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getOptionsLocalized(logicVariableId, argument);
			} else {
				return tmoSessionFacadeService.getOptionsLocalized(logicVariableId, argument);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public boolean isImportable(String logicTable) {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.isImportable(logicTable);
			} else {
				return tmoSessionFacadeService.isImportable(logicTable);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public DvbTaxIdentification getTmoIdentification() {
		try {
			// Demo mode has no identification, so null is returned without calling the demo
			// facade.
			if (isDemoMode) {
				return null;
			} else {
				return tmoSessionFacadeService.getTmoIdentification();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Map<String, ModelItemDTO> getDataModel() {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getDataModel();
			} else {
				return tmoSessionFacadeService.getDataModel();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public ModelItemDTO getModelItem(String logicModelItemKey) {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getModelItem(logicModelItemKey);
			} else {
				return tmoSessionFacadeService.getModelItem(logicModelItemKey);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void recalculate() {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.recalculate();
			} else {
				tmoSessionFacadeService.recalculate();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Barcode2DDataDTO generateBarcode(Barcode2DGenerator barcodeData2DGenerator) {
		try {
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.generateBarcode(barcodeData2DGenerator);
			} else {
				return tmoSessionFacadeService.generateBarcode(barcodeData2DGenerator);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public String getImageVariant() {
		try {
			ModelItemDTO imageVariantDTO;
			if (isDemoMode) {
				// Reads the model item under the fixed key Stammdaten.ImageVariant from the
				// current mode's facade.
				imageVariantDTO =  tmoDemoSessionFacadeService.getModelItem("Stammdaten.ImageVariant");
			} else {
				imageVariantDTO = tmoSessionFacadeService.getModelItem("Stammdaten.ImageVariant");
			}
			// A missing item yields null instead of an exception.
			if (imageVariantDTO == null) {
				return null;
			}
			// A null value casts to null. A value that is not a String throws ClassCastException,
			// which the catch below wraps in ApplicationException.
			return (String) imageVariantDTO.getValue();
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void exitForm() {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.exitForm();
			} else {
				tmoSessionFacadeService.exitForm();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void createDossierIfNotExisting() {
		try {
			// In demo mode nothing is called, yet the finally block still clears the cached state.
			// In regular mode the facade is injected again before use.
			if (!isDemoMode) {
				instrumentEjbRelations();
				tmoSessionFacadeService.createDossierIfNotExisting();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			state = null;
		}
	}

	@Override
	public void createDossierIfNotExisting(DvbTaxIdentification selectedCase) {
		try {
			if (!isDemoMode) {
				instrumentEjbRelations();
				// Same as the overload above, but passes the chosen case to the facade.
				tmoSessionFacadeService.createDossierIfNotExisting(selectedCase);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		} finally {
			state = null;
		}
	}

	@Override
	public List<BelegDTO> getBelegInfo(DvbTaxIdentification id, String dbMapping) {
		try {
			// The demo facade takes only the mapping, so id is ignored in demo mode.
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getBelegInfo(dbMapping);
			} else {
				return tmoSessionFacadeService.getBelegInfo(id, dbMapping);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void setBelegInfo(DvbTaxIdentification id, List<BelegDTO> changedDTO) {
		try {
			if (isDemoMode) {
				tmoDemoSessionFacadeService.setBelegInfo(changedDTO);
			} else {
				tmoSessionFacadeService.setBelegInfo(id, changedDTO);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Map<String, ModelItemDTO> getDataToImportDataFromDossier(DvbTaxIdentification id, String dbMapping) throws TableEntryMappingException {
		try {
			if (isDemoMode) {
				return null;
			} else {
				return tmoSessionFacadeService.getDataToImportDataFromDossier(id, dbMapping);
			}
		} catch (Exception e) {
			// TableEntryMappingException is checked by type and rethrown unchanged because it is
			// declared; every other exception is wrapped.
			if(e instanceof TableEntryMappingException){
				throw (TableEntryMappingException)e;
			} else {
				throw new ApplicationException(e);
			}
		}
	}

	@Override
	public byte[] readBelegContent(Integer pkBeleg) {
		try {
			if (isDemoMode) {
				// Demo mode returns null without asking the demo facade.
				return null;
			} else {
				return tmoSessionFacadeService.readBelegContent(pkBeleg);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void deleteBeleg(Integer pkBeleg) {
		try {
			if (isDemoMode) {
				// Unlike readBelegContent, deletion is forwarded to the demo facade as well.
				tmoDemoSessionFacadeService.deleteBeleg(pkBeleg);
			} else {
				tmoSessionFacadeService.deleteBeleg(pkBeleg);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public void printPdf(DvbTaxIdentification id, String selectedDossier) {
		try {
			// Only in regular mode: calls the facade's getBelegInfo with selectedDossier as the
			// mapping argument and returns nothing. Demo mode does nothing.
			if (!isDemoMode) {
				tmoSessionFacadeService.getBelegInfo(id, selectedDossier);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Map<String, ? extends ZuordnungsItemDTO> getMappingData() {
		try {
			if (isDemoMode) {
				// Demo mode returns null rather than an empty map.
				return null;
			} else {
				return tmoSessionFacadeService.getMappingData();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public Map<String, ModelItemDTO> importFromDossierMapped(
			String selectedDataContainer, String fileInfo, List<PersistenceReadDTO> persistenceReadDtos) {
		try {
			if (isDemoMode) {
				// Demo mode returns null without contacting a facade.
				return null;
			} else {
				return tmoSessionFacadeService.importFromDossierMapped(selectedDataContainer, fileInfo, persistenceReadDtos);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public List<String> getExpertNavigationItemAccessKeys() throws InvalidModelItemKeyException {
		try {
			// Any facade exception, including InvalidModelItemKeyException, is caught by the
			// generic handler and wrapped in ApplicationException.
			if (isDemoMode) {
				return tmoDemoSessionFacadeService.getExpertNavigationItemAccessKeys();
			}
			else {
				return tmoSessionFacadeService.getExpertNavigationItemAccessKeys();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}

	}

	@Override
	public List<PersistenceReadDTO> getPersistenceReadDTOs() {
		try {
			if (isDemoMode) {
				// Both modes are served by their facade.
				return tmoDemoSessionFacadeService.getPersistenceReadDTOs();
			}
			else {
				return tmoSessionFacadeService.getPersistenceReadDTOs();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public boolean hasMultipleCasesForZpv(int zpv) {
		try {
			if (isDemoMode) {
				// Demo mode answers false without contacting a facade.
				return false;
			}
			else {
				return tmoSessionFacadeService.hasMultipleCasesForZpv(zpv);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public boolean hasSteuerDossier() {
		try {
			if (isDemoMode) {
				// Demo mode answers false without contacting a facade.
				return false;
			}
			else {
				return tmoSessionFacadeService.hasSteuerDossier();
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public boolean hasSteuerDossier(DvbTaxIdentification theSelectedCase) {
		try {
			if (isDemoMode) {
				// Same as the overload above but for the given case; demo mode still answers
				// false.
				return false;
			}
			else {
				return tmoSessionFacadeService.hasSteuerDossier(theSelectedCase);
			}
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	@Override
	public int getLnZelleForIPhoneApp(int formularCode, int fileInfo, int seite, int zeile) {
		try {
			if (isDemoMode) {
				// Demo mode returns 0 for any form, page and line. Failures are wrapped with a
				// fixed message naming the lookup.
				return 0;
			}
			else {
				return tmoSessionFacadeService.getLnZelleForIPhoneApp(formularCode, fileInfo, seite, zeile);
			}
		} catch (Exception e) {
			throw new ApplicationException("error in reading zellenlaufnummer", e);
		}
	}

	@Override
	public boolean isBelegordnerMann() {
		try {
			if (isDemoMode) {
				// Demo mode answers false. Facade failures are wrapped with a fixed message.
				return false;
			}
			else {
				return tmoSessionFacadeService.isBelegordnerMann();
			}
		} catch (Exception e) {
			throw new ApplicationException("error in reading belegordner", e);
		}
	}

	@Override
	public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
		// No try block, so exceptions from either facade propagate unwrapped.
		if (isDemoMode) {
			return tmoDemoSessionFacadeService.getLogicModelItemsInfo();
		} else {
			return tmoSessionFacadeService.getLogicModelItemsInfo();
		}
	}

	/**
	 * Instruments the session facade EJB of the current mode (demo or regular) used by this bean.
	 */
	private void instrumentEjbRelations() {
		// Passes this instance and the name of the single field to fill, so only the facade for
		// the current mode is injected. isDemoMode must therefore be final for the session before
		// this runs.
		if (isDemoMode) {
			EJBeanInjection.instrumentEJBRelationsFor(this, "tmoDemoSessionFacadeService");
		} else {
			EJBeanInjection.instrumentEJBRelationsFor(this, "tmoSessionFacadeService");
		}
	}
}
