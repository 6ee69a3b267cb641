/*
 * Stand-in for the application server's TmoFacadeService EJB (the application-scope facade behind
 * TmoImpl): serves what ApplicationServerStandin keeps in memory.
 */
package ch.fendenix.tax.standin;

import ch.fendenix.tax.common.ejb.facade.TmoFacadeService;
import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;

import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

/**
 * Resources, engines, system state and events of the in-memory server.
 */
public class TmoFacadeServiceStandin implements TmoFacadeService {

	private final ApplicationServerStandin server;

	TmoFacadeServiceStandin(ApplicationServerStandin server) {
		this.server = server;
	}

	@Override
	public Properties getResources(Locale locale, String area) {
		return server.resources(locale, area);
	}

	/**
	 * The store is the server's memory, which is always reachable, so there is nothing that can fail.
	 */
	@Override
	public void persistenceMediaTest() {
	}

	@Override
	public void reloadEngines() {
		server.reloadEngines();
	}

	/**
	 * The events published since the last call, each delivered once.
	 */
	@Override
	public Collection<SystemEventDTO> getSystemEvents() {
		return server.takeSystemEvents();
	}

	@Override
	public SystemStateDTO getSystemState() {
		synchronized (server) {
			return server.systemState;
		}
	}
}
