/*
 * Keeps application-wide copies of resource properties and the system state, fetched lazily from
 * TmoFacadeService, and drops or refreshes them when SystemEventsManager reports a system event.
 * Resources are cached per variant and language under a lock on the map. The system state is
 * loaded on first read and replaced only when a type 3 event arrives.
 */
package ch.fendenix.tax.common.presentation.bd.ejb;

import ch.fendenix.tax.common.ejb.facade.TmoFacadeService;
import ch.fendenix.tax.common.ejb.util.DVEJB;
import ch.fendenix.tax.common.ejb.util.EJBeanInjection;
import ch.fendenix.tax.common.presentation.bd.Tmo;
import ch.fendenix.tax.common.presentation.common.util.SystemEventListener;
import ch.fendenix.tax.common.presentation.common.util.SystemEventsManager;
import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application scope of the Tmo stack
 */
public class TmoImpl implements Tmo, SystemEventListener {
	private static final Logger LOG = LoggerFactory.getLogger(TmoImpl.class);

	/**
	 * Cache keyed by variant + "_" + language; the map itself is also the lock guarding every
	 * access to it.
	 */
	private final Map<String, Properties> resources = new HashMap<>();

	private SystemStateDTO systemState;

	@DVEJB
	private static TmoFacadeService tmoFacadeService;

	public TmoImpl() {
		// Registering with the events manager is what lets systemEvent clear or refresh the cached
		// data.
		SystemEventsManager.getInstance().addSystemEventListener(this);
		EJBeanInjection.instrumentEJBRelations(this);
	}

	@Override
	public Properties getResources(final Locale locale, final String variant) {
		synchronized (resources) {
			// Only the language counts: with variant "web", Locale de_CH and de_DE both map to key
			// "web_de" and share one entry.
			final String key = variant + "_" + locale.getLanguage();
			Properties result = resources.get(key);

			// A null result from the service is stored too, but get then returns null again, so it
			// is refetched on the next call.
			if (result == null) {
				result = tmoFacadeService.getResources(locale, variant);
				resources.put(key, result);
			}

			return result;
		}
	}

	private void reloadResources() {
		synchronized (resources) {
			resources.clear();
		}

		LOG.debug("resources cache cleared");
	}

	private void reloadEngines() {
		tmoFacadeService.reloadEngines();
	}

	@Override
	public void persistenceMediaTest() {
		tmoFacadeService.persistenceMediaTest();
	}

	@Override
	public SystemStateDTO getSystemState() {
		if (this.systemState == null) {
			reloadSystemState();
		}
		return this.systemState;
	}

	private void reloadSystemState() {
		this.systemState = tmoFacadeService.getSystemState();
	}

	@Override
	public Collection<SystemEventDTO> getSystemEvents() {
		return tmoFacadeService.getSystemEvents();
	}

	@Override
	public void systemEvent(final SystemEventDTO ev) {
		// Type 1 reloads engines in the service, 2 empties the resource cache, 3 refetches the
		// system state; any other type is ignored.
		switch (ev.getType()) {
		case 1:
			reloadEngines();
			break;
		case 2:
			reloadResources();
			break;
		case 3:
			reloadSystemState();
			break;
		default:
			break;
		}
	}
}
