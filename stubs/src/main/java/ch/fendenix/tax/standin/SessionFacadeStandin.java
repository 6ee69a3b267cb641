/*
 * Stand-in for the form work of the application server's stateful session facades
 * (TmoSessionFacadeService, TmoDemoSessionFacadeService): one session on one engine and one data
 * model, with displays, updates, deletes and recalculation done by the project's Engine.
 */
package ch.fendenix.tax.standin;

import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The calls both session facades share. Until a login has opened the session, every form call
 * fails with IllegalStateException.
 */
abstract class SessionFacadeStandin {

	protected final ApplicationServerStandin server;

	private @Nullable String engineId;

	private @Nullable Map<String, ModelItemDTO> dataModel;

	private boolean usageConditionsAccepted;

	private boolean released;

	SessionFacadeStandin(ApplicationServerStandin server) {
		this.server = server;
	}

	/** Whether the wizard displays are built in demo mode. */
	protected abstract boolean isDemo();

	/**
	 * Opens the session on the engine and data model; a new data model gets the model's defaults.
	 */
	protected void open(String engineId, Map<String, ModelItemDTO> dataModel) throws InvalidAuthenticationException {
		Engine engine = server.engine(engineId);
		if (engine == null) {
			throw new InvalidAuthenticationException("no model deployed for " + engineId);
		}
		if (dataModel.isEmpty()) {
			engine.initializeDefaultValues(dataModel);
		}
		this.engineId = engineId;
		this.dataModel = dataModel;
	}

	protected Engine engine() {
		if (engineId == null) {
			throw new IllegalStateException("not logged in");
		}
		Engine engine = server.engine(engineId);
		if (engine == null) {
			throw new IllegalStateException("model of " + engineId + " is no longer deployed");
		}
		return engine;
	}

	protected Map<String, ModelItemDTO> model() {
		if (dataModel == null) {
			throw new IllegalStateException("not logged in");
		}
		return dataModel;
	}

	/** 1 once the usage conditions are accepted, else 0. */
	public SessionStateDTO getTmoSessionState() {
		return new SessionStateDTO(usageConditionsAccepted ? 1 : 0);
	}

	public void acceptUsageConditions(int conditionsVersion) {
		model();
		usageConditionsAccepted = true;
	}

	/**
	 * The language stored in the data model under the key the configuration names
	 * (dmk.user.language); null if none is configured or stored.
	 */
	public @Nullable Locale getLanguageFromModel() {
		String dmk = ApplicationConfig.getInstance().getDmkUserLocale();
		ModelItemDTO item = dmk == null ? null : model().get(dmk);
		return item == null || item.getValue() == null ? null : new Locale(item.getValue().toString());
	}

	/**
	 * Updates the language item of the data model; false if no language item is configured or the
	 * language is already stored.
	 */
	public boolean setLanguageInModel(@Nullable Locale target) {
		String dmk = ApplicationConfig.getInstance().getDmkUserLocale();
		if (dmk == null || (target == null ? getLanguageFromModel() == null : target.equals(getLanguageFromModel()))) {
			return false;
		}
		Map<String, ModelItemDTO> values = new HashMap<>();
		ModelItemDTO item = new ModelItemDTO(target == null ? null : target.getLanguage());
		item.setTouched();
		values.put(dmk, item);
		engine().update(model(), values, true);
		return true;
	}

	/** Takes up a reloaded engine and recalculates the data model with it. */
	public void reinitializeSession() {
		engine().recalculate(model());
	}

	/**
	 * The second argument (new page / client data) has no counterpart in the engine's display.
	 */
	public WizardDisplayInfoDTO getWizardDisplayInfo(String itemKey, boolean includeOptions) {
		return engine().getWizardDisplayInfo(model(), itemKey, true, released, isDemo(), Engine.CALLER_ONLINE, false)
			.getWizardDisplayInfoDTO();
	}

	public ExpertDisplayInfoDTO getExpertDisplayInfo(String itemKey, Locale targetLanguage, int mode) {
		return engine().getExpertDisplayInfo(model(), itemKey, targetLanguage, mode).getExpertDisplayInfoDTO();
	}

	public List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems() {
		return engine().getExpertNavigationItems(model());
	}

	/**
	 * Updates and returns the display of itemKey. Values with errors are undone; delete warnings
	 * undo the update unless force is set.
	 */
	public WizardDisplayInfoDTO update(Map<String, ModelItemDTO> items, boolean collectClientData, boolean force, String itemKey) {
		return engine().update(model(), items, false, force, itemKey, true, isDemo()).getWizardDisplayInfoDTO();
	}

	/** Touches every item of the model and returns the state of the data model after it. */
	public int touchCompleteModel() {
		engine().touchCompleteModel(model());
		return engine().getDataModelState(model());
	}

	/**
	 * Updates and returns the display of the expert form itemKey; with validation the state items of
	 * the form are touched too. Values with errors and updates with delete warnings are undone.
	 */
	public ExpertDisplayInfoDTO expertUpdate(Map<String, ModelItemDTO> items, boolean collectClientData, boolean isNext,
		String itemKey, Locale targetLanguage, boolean isValidation) {
		return engine().expertUpdate(model(), items, false, false, itemKey, targetLanguage, isValidation).getExpertDisplayInfoDTO();
	}

	public void update(Map<String, ModelItemDTO> items, boolean forceRecalculation) {
		engine().update(model(), items, true);
		if (forceRecalculation) {
			engine().recalculate(model());
		}
	}

	public void importData(Map<String, ModelItemDTO> newItems, boolean forceRecalculation) {
		engine().importData(model(), newItems, true);
		if (forceRecalculation) {
			engine().recalculate(model());
		}
	}

	public void delete(String tableKey) {
		engine().delete(model(), tableKey);
	}

	/** Marks the data as released and returns the display of the target page. */
	public WizardDisplayInfoDTO release(String targetPageName, Locale locale) {
		released = true;
		return getWizardDisplayInfo(targetPageName, false);
	}

	/** Empties the data model down to the model's defaults and withdraws acceptance and release. */
	public void completeReset() {
		model().clear();
		engine().initializeDefaultValues(model());
		usageConditionsAccepted = false;
		released = false;
	}

	/** The stand-in holds no options. */
	public Map<Object, Object> getOptions(String fieldname, Object obj) {
		return new HashMap<>();
	}

	public Map<Object, Object> getOptionsLocalized(String fieldname, Object obj) {
		return new HashMap<>();
	}

	/** Whether the model's import profile lets the item be imported. */
	public boolean isImportable(String fieldname) {
		LogicModelItemInfoDTO info = engine().getLogicModelItemsInfo().get(EngineUtil.removeTableIndices(fieldname));
		return info != null && info.getImportProfile() != LogicModelItem.ImportProfile.IMPORT_NO_CASE;
	}

	/** A copy, as a remote call hands it over. */
	public Map<String, ModelItemDTO> getDataModel() {
		return new HashMap<>(model());
	}

	public ModelItemDTO getModelItem(String itemKey) {
		return model().get(itemKey);
	}

	public void recalculate() {
		engine().recalculate(model());
	}

	/** The server keeps no state of an open form. */
	public void exitForm() {
	}

	public Barcode2DDataDTO generateBarcode(Barcode2DGenerator generator) {
		return engine().generateBarcode(model(), generator, new ArrayList<>());
	}

	/** The access keys of the expert navigation, depth first. */
	public List<String> getExpertNavigationItemAccessKeys() {
		List<String> keys = new ArrayList<>();
		EngineSession.addAccessKeys(getExpertNavigationItems(), keys);
		return keys;
	}

	public List<PersistenceReadDTO> getPersistenceReadDTOs() {
		return engine().getPersistenceReadDTOs();
	}

	/** Closes the session; the data model stays where the login found it. */
	public void logout() {
		engineId = null;
		dataModel = null;
	}

	public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
		return engine().getLogicModelItemsInfo();
	}
}
