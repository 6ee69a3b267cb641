/*
 * Carries everything a custom model importer needs for one import: the session key and state, the
 * engine, the data model map, the four DAOs and the import type. Every value is set once in the
 * constructor and only read back through getters, so an instance cannot be re-pointed after
 * creation.
 */
package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.ImportType;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.SessionStateDTO;

import java.util.Map;

/**
 * DatenObject fuer den initialen Import
 */
public class CustomModelValueImportParams {

	private final DvbTaxIdentification sessionKey;
	private final SessionStateDTO currentSessionState;
	private final Engine engine;
	/**
	 * The map reference is kept as passed in, so entries the caller adds or changes later are
	 * visible through getDataModel.
	 */
	private final Map<String, ModelItemDTO> dataModel;
	private final AuthentificationDAO authentificationDAO;
	private final ItemValueDAO itemValueDAO;
	private final StateControlDAO stateControlDAO;
	private final StammdatenDAO stammdatenDAO;
	/**
	 * Read back through getImportType to tell importers which kind of import this is.
	 */
	private final ImportType importType;

	public AuthentificationDAO getAuthentificationDAO() {
		return authentificationDAO;
	}

	public ItemValueDAO getItemValueDAO() {
		return itemValueDAO;
	}

	public StateControlDAO getStateControlDAO() {
		return stateControlDAO;
	}

	public StammdatenDAO getStammdatenDAO() {
		return stammdatenDAO;
	}

	public DvbTaxIdentification getSessionKey() {
		return sessionKey;
	}

	public SessionStateDTO getCurrentSessionState() {
		return currentSessionState;
	}

	public Engine getEngine() {
		return engine;
	}

	public Map<String, ModelItemDTO> getDataModel() {
		return dataModel;
	}

	public ImportType getImportType() {
		return importType;
	}

	/**
	 * No argument is checked, so a getter returns null for any value passed as null.
	 */
	public CustomModelValueImportParams(
		DvbTaxIdentification sessionKey,
		SessionStateDTO currentSessionState,
		Engine engine,
		Map<String, ModelItemDTO> dataModel,
		AuthentificationDAO authentificationDAO,
		ItemValueDAO itemValueDAO,
		StateControlDAO stateControlDAO,
		StammdatenDAO stammdatenDAO,
		ImportType importType) {
		this.sessionKey = sessionKey;
		this.currentSessionState = currentSessionState;
		this.engine = engine;
		this.dataModel = dataModel;
		this.authentificationDAO = authentificationDAO;
		this.itemValueDAO = itemValueDAO;
		this.stateControlDAO = stateControlDAO;
		this.stammdatenDAO = stammdatenDAO;
		this.importType = importType;
	}
}
