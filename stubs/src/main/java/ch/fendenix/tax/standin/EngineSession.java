/*
 * Stand-in for the web tier's user session (presentation.bd.DvbTaxSession), which in the
 * application talks to the server's session facade: one engine and one in-memory data model, with
 * displays, updates, imports and recalculation done by the project's Engine.
 */
package ch.fendenix.tax.standin;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.FileData;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.LogicModelItemInfoDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DDataDTO;
import ch.fendenix.tax.common.engine.expertdisplay.Barcode2DGenerator;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ImportType;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A session on one engine with its own data model, which starts with the model's default values.
 * There is no login: the session has no identification, and options are not served.
 */
public class EngineSession implements DvbTaxSession {

	/** The model item the image variant is read from, as the application's session reads it. */
	private static final String IMAGE_VARIANT_DMK = "Stammdaten.ImageVariant";

	private final Engine engine;

	private final Map<String, ModelItemDTO> dataModel = new HashMap<>();

	private boolean usageConditionsAccepted;

	private boolean released;

	public EngineSession(@NonNull Engine engine) {
		this.engine = engine;
		engine.initializeDefaultValues(dataModel);
	}

	/** No authentication here, so every login fails (null). */
	@Override
	public @Nullable DvbTaxIdentification login(AuthenticationData authData) {
		return null;
	}

	/** 1 once the usage conditions are accepted, else 0. */
	@Override
	public SessionStateDTO getTmoSessionState() {
		return new SessionStateDTO(usageConditionsAccepted ? 1 : 0);
	}

	@Override
	public void acceptUsageConditions(@NonNull ImportType importType) {
		usageConditionsAccepted = true;
	}

	/**
	 * The language stored in the data model under the key the configuration names
	 * (dmk.user.language); null if none is configured or stored.
	 */
	@Override
	public @Nullable Locale getLanguageFromModel() {
		String dmk = ApplicationConfig.getInstance().getDmkUserLocale();
		ModelItemDTO item = dmk == null ? null : dataModel.get(dmk);
		return item == null || item.getValue() == null ? null : new Locale(item.getValue().toString());
	}

	/** Updates the language item of the data model; false if none is configured or nothing changes. */
	@Override
	public boolean setLanguageInModel(@Nullable Locale locale) {
		String dmk = ApplicationConfig.getInstance().getDmkUserLocale();
		String language = locale == null ? null : locale.getLanguage();
		Locale stored = getLanguageFromModel();
		if (dmk == null || Objects.equals(language, stored == null ? null : stored.getLanguage())) {
			return false;
		}
		ModelItemDTO item = new ModelItemDTO(language);
		item.setTouched();
		Map<String, ModelItemDTO> values = new HashMap<>();
		values.put(dmk, item);
		engine.update(dataModel, values, true);
		return true;
	}

	/** The wizard page of the given key (this session passes the key where the interface names a client OS). */
	@Override
	public @Nullable WizardDisplayInfoDTO getWizardDisplayInfo(String key) {
		return engine.getWizardDisplayInfo(dataModel, key, true, released, false, Engine.CALLER_ONLINE, false)
			.getWizardDisplayInfoDTO();
	}

	@Override
	public @Nullable WizardDisplayInfoDTO getWizardDisplayInfo(@Nullable String key, boolean includeFieldInformation) {
		return getWizardDisplayInfo(key);
	}

	@Override
	public @Nullable ExpertDisplayInfoDTO getExpertDisplayInfo(@Nullable String selectedAccessKey, Locale locale, int mode) {
		return engine.getExpertDisplayInfo(dataModel, selectedAccessKey, locale, mode).getExpertDisplayInfoDTO();
	}

	@Override
	public List<ExpertDisplayInfoDTO> getExpertDisplayInfos(List<String> accessKeys, Locale locale, int mode) {
		List<ExpertDisplayInfoDTO> result = new ArrayList<>(accessKeys.size());
		for (String accessKey : accessKeys) {
			result.add(getExpertDisplayInfo(accessKey, locale, mode));
		}
		return result;
	}

	@Override
	public List<ExpertDisplayInfoDTO.NavigationDTO> getExpertNavigationItems() {
		return engine.getExpertNavigationItems(dataModel);
	}

	/** The access keys of the expert navigation, depth first. */
	@Override
	public List<String> getExpertNavigationItemAccessKeys() {
		List<String> keys = new ArrayList<>();
		addAccessKeys(getExpertNavigationItems(), keys);
		return keys;
	}

	/** Adds the access keys of the items and their sub-items, depth first; shared with SessionFacadeStandin. */
	static void addAccessKeys(@Nullable List<ExpertDisplayInfoDTO.NavigationDTO> items, List<String> keys) {
		if (items != null) {
			for (ExpertDisplayInfoDTO.NavigationDTO item : items) {
				keys.add(item.getAccessKey());
				addAccessKeys(item.getSubItems(), keys);
			}
		}
	}

	@Override
	public void reinitializeSession() {
		engine.recalculate(dataModel);
	}

	/** Updates the values; there is no current page here, so no page is returned. */
	@Override
	public @Nullable WizardDisplayInfoDTO update(@NonNull Map<String, ModelItemDTO> values, boolean calculate,
		boolean simplify, String clientOS) {
		update(values, calculate);
		return null;
	}

	@Override
	public int touchCompleteModel() {
		engine.touchCompleteModel(dataModel);
		return engine.getDataModelState(dataModel);
	}

	/** Updates the values and returns the expert form; values with errors are undone. */
	@Override
	public ExpertDisplayInfoDTO expertUpdate(@NonNull Map<String, ModelItemDTO> values, boolean calculate,
		boolean simplify, String selectedAccessKey, Locale locale, boolean refresh) {
		return engine.expertUpdate(dataModel, values, false, false, selectedAccessKey, locale, refresh)
			.getExpertDisplayInfoDTO();
	}

	/** The engine calculates what the values affect with every update, so calculate changes nothing. */
	@Override
	public void update(@NonNull Map<String, ModelItemDTO> values, boolean calculate) {
		engine.update(dataModel, values, true);
	}

	@Override
	public void importData(@NonNull Map<String, ModelItemDTO> values, boolean overwriteOnError) {
		engine.importData(dataModel, values, true);
	}

	@Override
	public void delete(@NonNull String deleteFieldReference) {
		engine.delete(dataModel, deleteFieldReference);
	}

	/** Marks the data released; returns the given page, or null if none is given. */
	@Override
	public @Nullable WizardDisplayInfoDTO release(@Nullable String selectedWizardPage, Locale locale) {
		released = true;
		return selectedWizardPage == null ? null : getWizardDisplayInfo(selectedWizardPage);
	}

	/** Empties the data model. */
	@Override
	public void logout() {
		dataModel.clear();
	}

	/** Back to the model's default values, with acceptance and release withdrawn. */
	@Override
	public void completeReset() {
		dataModel.clear();
		engine.initializeDefaultValues(dataModel);
		usageConditionsAccepted = false;
		released = false;
	}

	/** Replaces the data model by the given one and recalculates it. */
	@Override
	public void completeReset(Map<String, ModelItemDTO> newDataModel) {
		completeReset();
		dataModel.clear();
		dataModel.putAll(newDataModel);
		engine.recalculate(dataModel);
	}

	@Override
	public Map<?, ?> getOptions(String functionCall, Object name) {
		throw new UnsupportedOperationException("options are not served by the engine-backed session");
	}

	@Override
	public Map<?, ?> getOptionsLocalized(String functionCall, Object name) {
		throw new UnsupportedOperationException("options are not served by the engine-backed session");
	}

	/** Never logged in, so always null. */
	@Override
	public @Nullable DvbTaxIdentification getTmoIdentification() {
		return null;
	}

	/** The session's own data model, not a copy. */
	@Override
	public @Nullable Map<String, ModelItemDTO> getDataModel() {
		return dataModel;
	}

	@Override
	public void recalculate() {
		engine.recalculate(dataModel);
	}

	@Override
	public @Nullable ModelItemDTO getModelItem(@Nullable String dmk) {
		return dmk == null ? null : dataModel.get(dmk);
	}

	@Override
	public Barcode2DDataDTO generateBarcode(Barcode2DGenerator barcode2DGenerator) {
		return engine.generateBarcode(dataModel, barcode2DGenerator, new ArrayList<>());
	}

	/** The value of the model item Stammdaten.ImageVariant, or null. */
	@Override
	public @Nullable String getImageVariant() {
		ModelItemDTO item = dataModel.get(IMAGE_VARIANT_DMK);
		return item == null ? null : (String) item.getValue();
	}

	@Override
	public void exitForm() {
		// nothing is kept for an open form
	}

	@Override
	public List<PersistenceReadDTO> getPersistenceReadDTOs() {
		return engine.getPersistenceReadDTOs();
	}

	/** One session holds one case. */
	@Override
	public boolean hasMultipleCasesForZpv(int zpv) {
		return false;
	}

	@Override
	public Map<String, LogicModelItemInfoDTO> getLogicModelItemsInfo() {
		return engine.getLogicModelItemsInfo();
	}

	@Override
	public int getDataModelState() {
		return engine.getDataModelState(dataModel);
	}

	@Override
	public @NonNull Map<String, LogicModelItem> getLogicModel() {
		return engine.getLogicModel();
	}

	@Override
	public @Nullable FileData getFileData(@NonNull DMK dmk) {
		ModelItemDTO item = dataModel.get(dmk.toExternalForm());
		return item == null ? null : (FileData) item.getValue();
	}
}
