/*
 * Stand-in for the application server's stateful TmoSessionFacadeService EJB (behind TmoSessionImpl):
 * logs registered cases of ApplicationServerStandin in and hands the form work to the Engine (see
 * SessionFacadeStandin). Logins it cannot verify here (mini, SAML, external authentication,
 * AuthenticationData) are refused. Dossier imports answer from the stored data models; it holds no
 * receipt contents, mappings or cell numbers, so those calls answer empty.
 */
package ch.fendenix.tax.standin;

import ch.fendenix.tax.common.ejb.facade.TmoSessionFacadeService;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.integration.DvbTaxIdentification;
import ch.fendenix.tax.common.presentation.bd.AuthenticationData;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.DvbTaxSessionWorkStatus;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.ZuordnungsItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * One taxpayer session of the in-memory server.
 */
public class TmoSessionFacadeServiceStandin extends SessionFacadeStandin implements TmoSessionFacadeService {

	private ApplicationServerStandin.@Nullable Case current;

	TmoSessionFacadeServiceStandin(ApplicationServerStandin server) {
		super(server);
	}

	@Override
	protected boolean isDemo() {
		return false;
	}

	private void login(ApplicationServerStandin.@Nullable Case c) throws InvalidAuthenticationException {
		if (c == null) {
			throw new InvalidAuthenticationException("unknown case");
		}
		String dossierKey = c.identification.dossierKey;
		synchronized (server) {
			open(ApplicationServerStandin.engineIdOf(dossierKey), server.dataModels.computeIfAbsent(dossierKey, k -> new HashMap<>()));
		}
		current = c;
	}

	@Override
	public void loginMini() throws InvalidAuthenticationException {
		throw new InvalidAuthenticationException("mini login is not served by the stand-in");
	}

	@Override
	public void loginSaml(String token) throws InvalidAuthenticationException {
		throw new InvalidAuthenticationException("SAML login is not served by the stand-in");
	}

	/**
	 * Accepts a registered case whose three credentials all match.
	 */
	@Override
	public void login(int zpv, String landkomCode, String nummer) throws InvalidAuthenticationException {
		ApplicationServerStandin.Case found = null;
		synchronized (server) {
			for (ApplicationServerStandin.Case c : server.cases.values()) {
				if (c.zpv == zpv && c.landkomCode.equals(landkomCode) && c.nummer.equals(nummer)) {
					found = c;
				}
			}
		}
		login(found);
	}

	@Override
	public void login(DvbTaxSessionWorkStatus workStatus, int id, String directAuthenticationId, String tod,
		String dossierKeyUppercase) throws InvalidAuthenticationException {
		throw new InvalidAuthenticationException("external authentication is not served by the stand-in");
	}

	/**
	 * Inspect mode: opens the registered case of the dossier key.
	 */
	@Override
	public void login(String dossierKeyUppercase) throws InvalidAuthenticationException {
		synchronized (server) {
			login(server.cases.get(dossierKeyUppercase));
		}
	}

	@Override
	public DvbTaxIdentification login(AuthenticationData authenticationData) throws InvalidAuthenticationException {
		throw new InvalidAuthenticationException("authentication data are not checked by the stand-in");
	}

	@Override
	public DvbTaxIdentification getTmoIdentification() {
		return current == null ? null : current.identification.clone();
	}

	@Override
	public void createDossierIfNotExisting() {
		createDossierIfNotExisting(getTmoIdentification());
	}

	@Override
	public void createDossierIfNotExisting(DvbTaxIdentification tmoIdentification) {
		synchronized (server) {
			server.dossiers.add(((ApplicationServerStandin.Identification) tmoIdentification).dossierKey);
		}
	}

	@Override
	public boolean hasSteuerDossier() {
		return current != null && hasSteuerDossier(current.identification);
	}

	@Override
	public boolean hasSteuerDossier(DvbTaxIdentification tmoIdentification) {
		synchronized (server) {
			return server.dossiers.contains(((ApplicationServerStandin.Identification) tmoIdentification).dossierKey);
		}
	}

	@Override
	public List<BelegDTO> getBelegInfo(DvbTaxIdentification tmoIdentification, String dossierKeyUppercase) {
		synchronized (server) {
			return new ArrayList<>(server.belege.getOrDefault(dossierKeyUppercase, new ArrayList<>()));
		}
	}

	/**
	 * Stored under the dossier key of the identification.
	 */
	@Override
	public void setBelegInfo(DvbTaxIdentification tmoIdentification, List<BelegDTO> belegInfo) {
		synchronized (server) {
			server.belege.put(((ApplicationServerStandin.Identification) tmoIdentification).dossierKey, new ArrayList<>(belegInfo));
		}
	}

	@Override
	public byte[] readBelegContent(Integer belegId) {
		// no receipt content is held under an id
		return null;
	}

	@Override
	public void deleteBeleg(Integer belegId) {
		// no receipt content is held under an id, so there is nothing to drop
	}

	@Override
	public Map<String, ModelItemDTO> getDataToImportDataFromDossier(DvbTaxIdentification tmoIdentification, String dossierKey) {
		synchronized (server) {
			return new HashMap<>(server.dataModels.getOrDefault(dossierKey, Map.of()));
		}
	}

	@Override
	public Map<String, ? extends ZuordnungsItemDTO> getMappingData() {
		return new HashMap<>();
	}

	@Override
	public Map<String, ModelItemDTO> importFromDossierMapped(String sourcePersonKey, String targetPersonKey,
		List<PersistenceReadDTO> persistenceReads) {
		Map<String, PersistenceReadDTO> named = EngineUtil.getMapOfPersistenceReadDTOs(persistenceReads);
		Map<String, ModelItemDTO> result = new HashMap<>();
		synchronized (server) {
			// a stored key names an item when its table indices, as '#', give a named template
			server.dataModels.getOrDefault(sourcePersonKey, Map.of()).forEach((key, item) -> {
				if (named.containsKey(key.replaceAll("\\.\\d+(?=\\.|$)", ".#"))) {
					result.put(key, item);
				}
			});
		}
		return result;
	}

	@Override
	public boolean hasMultipleCasesForZpv(int zpv) {
		synchronized (server) {
			return server.cases.values().stream().filter(c -> c.zpv == zpv).count() > 1;
		}
	}

	@Override
	public int getLnZelleForIPhoneApp(int artID, int textID, int mindLnSteuerId, int mindLnConfId) {
		return 0;
	}

	@Override
	public boolean isBelegordnerMann() {
		return false;
	}

	@Override
	public void logout() {
		super.logout();
		current = null;
	}
}
