/*
 * Stand-in for the application server's stateful TmoDemoSessionFacadeService EJB (behind
 * TmoSessionImpl after loginDemo): a session on a fresh data model of the engine the demo token
 * names, with the form work done by the Engine (see SessionFacadeStandin).
 */
package ch.fendenix.tax.standin;

import ch.fendenix.tax.common.ejb.facade.TmoDemoSessionFacadeService;
import ch.fendenix.tax.common.transfer.dto.BelegDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One demo session of the in-memory server; nothing of it outlives the session.
 */
public class TmoDemoSessionFacadeServiceStandin extends SessionFacadeStandin implements TmoDemoSessionFacadeService {

	private final List<BelegDTO> belege = new ArrayList<>();

	TmoDemoSessionFacadeServiceStandin(ApplicationServerStandin server) {
		super(server);
	}

	@Override
	protected boolean isDemo() {
		return true;
	}

	/**
	 * The token names the engine of the demo; a token naming no deployed model is refused.
	 */
	@Override
	public void loginDemo(String token) throws InvalidAuthenticationException {
		open(token, new HashMap<>());
	}

	@Override
	public void completeReset(Map<String, ModelItemDTO> mapValuesAfterReset) {
		completeReset();
		importData(mapValuesAfterReset, false);
	}

	@Override
	public void setBelegInfo(List<BelegDTO> belegInfo) {
		belege.clear();
		belege.addAll(belegInfo);
	}

	@Override
	public List<BelegDTO> getBelegInfo(String dossierKeyUppercase) {
		return new ArrayList<>(belege);
	}

	@Override
	public void deleteBeleg(Integer belegId) {
		// no receipt content is held under an id, so there is nothing to drop
	}
}
