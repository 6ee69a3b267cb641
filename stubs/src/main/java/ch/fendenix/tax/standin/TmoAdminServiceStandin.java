/*
 * Stand-in for the application server's TmoAdminService EJB (behind TmoAdminImpl and the deploy
 * tools): keeps models, resources, files, valoren, properties and the system state in the memory of
 * ApplicationServerStandin. Arguments are taken in the order TmoAdmin documents and TmoAdminImpl
 * passes them, e.g. setFile(locale, id, content, filename).
 */
package ch.fendenix.tax.standin;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.ejb.facade.TmoAdminService;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;
import ch.fendenix.tax.common.transfer.dto.ValorDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidTmoModelException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Administration of the in-memory server.
 */
public class TmoAdminServiceStandin implements TmoAdminService {

	private final ApplicationServerStandin server;

	TmoAdminServiceStandin(ApplicationServerStandin server) {
		this.server = server;
	}

	/**
	 * Builds the engine of the model; a model the engine cannot build is refused.
	 */
	@Override
	public void uploadTmoModel(String xmlModel, String filename) throws InvalidTmoModelException {
		synchronized (server) {
			try {
				server.deployModel(xmlModel);
			} catch (ConstructionException | RuntimeException e) {
				InvalidTmoModelException ite = new InvalidTmoModelException("invalid model " + filename + ": " + e.getMessage());
				ite.initCause(e);
				throw ite;
			}
			server.configurations.put(filename, xmlModel);
			server.recordFilename(ApplicationServerStandin.withoutVersion(filename), filename);
		}
	}

	@Override
	public String getConfigurationFilename(String filename) {
		synchronized (server) {
			return server.configurationFilenames.get(filename);
		}
	}

	@Override
	public String getConfiguration(String filename) {
		return server.getConfiguration(filename);
	}

	@Override
	public Properties getResources(Locale locale, String variant) {
		return server.resources(locale, variant);
	}

	@Override
	public Properties getAdminResources(Locale locale, String variant) {
		return server.resources(locale, variant);
	}

	/**
	 * Stored under the file name without version.
	 */
	@Override
	public void setResources(Properties resources, String filename) {
		setResources(ApplicationServerStandin.withoutVersion(filename), resources, filename);
	}

	@Override
	public void setResources(String key, Properties resources, String filename) {
		synchronized (server) {
			server.resources.put(key, resources);
			server.recordFilename(key, filename);
		}
	}

	@Override
	public void setValoren(Integer steuerjahr, List<ValorDTO> valorenDTOs) {
		synchronized (server) {
			server.valoren.put(steuerjahr, new ArrayList<>(valorenDTOs));
		}
	}

	@Override
	public void setFile(Locale locale, String id, String fileContent, String filename) {
		synchronized (server) {
			server.files.put(id, fileContent);
			server.configurations.put(filename, fileContent);
			server.recordFilename(id, filename);
		}
	}

	@Override
	public SystemStateDTO getSystemState() {
		synchronized (server) {
			return server.systemState;
		}
	}

	@Override
	public void setSystemState(SystemStateDTO systemState) {
		synchronized (server) {
			server.systemState = systemState;
		}
	}

	/**
	 * Load-test data are the data models of the registered cases.
	 */
	@Override
	public void clearLoadTestData() {
		synchronized (server) {
			server.dataModels.clear();
			server.loadTestData = false;
		}
	}

	@Override
	public void initLoadTestData() {
		synchronized (server) {
			for (String dossierKey : server.cases.keySet()) {
				server.dataModels.putIfAbsent(dossierKey, new HashMap<String, ModelItemDTO>());
			}
			server.loadTestData = true;
		}
	}

	@Override
	public boolean isLoadtestDataAvailable() {
		synchronized (server) {
			return server.loadTestData;
		}
	}

	@Override
	public void resetForLoadTestUser(int zpvNummer) {
		resetForLoadTestRange(zpvNummer, zpvNummer);
	}

	/**
	 * Drops the data models of the cases whose zpv number lies in the range (bounds included).
	 */
	@Override
	public void resetForLoadTestRange(int startRange, int endRange) {
		synchronized (server) {
			for (ApplicationServerStandin.Case c : server.cases.values()) {
				if (c.zpv >= startRange && c.zpv <= endRange) {
					server.dataModels.remove(c.identification.dossierKey);
				}
			}
		}
	}

	@Override
	public void updateFilterConfiguration(Properties properties) {
		synchronized (server) {
			server.filterConfiguration = properties;
		}
	}

	@Override
	public Map<String, String> getProperty(Integer jahr) {
		synchronized (server) {
			return new HashMap<>(server.properties.getOrDefault(jahr, new HashMap<>()));
		}
	}

	@Override
	public String getProperty(Integer jahr, String key) {
		synchronized (server) {
			return server.properties.getOrDefault(jahr, new HashMap<>()).get(key);
		}
	}

	@Override
	public void setProperty(Integer jahr, String key, String value) {
		synchronized (server) {
			server.properties.computeIfAbsent(jahr, j -> new HashMap<>()).put(key, value);
		}
	}
}
