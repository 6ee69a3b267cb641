package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SystemEventsManager is an Observer: It notifies the listeners
 */
public final class SystemEventsManager {

	private static final Logger LOG = LoggerFactory.getLogger(SystemEventsManager.class);

	private static SystemEventsManager instance;

	private final Collection<SystemEventListener> listeners = new LinkedList<SystemEventListener>();

	private SystemEventsManager() {
	}

	/**
	 * Synchronized so that concurrent first calls all get the same instance.
	 */
	public static synchronized SystemEventsManager getInstance() {
		if (SystemEventsManager.instance == null) {
			SystemEventsManager.instance = new SystemEventsManager();
		}
		return SystemEventsManager.instance;
	}

	/**
	 * Fetches the current events from the Tmo and passes each one, in the returned order, to every
	 * listener. An empty collection notifies nobody.
	 */
	public void refresh() {
		final Collection<SystemEventDTO> events = ConfigHelper.getTmo().getSystemEvents();
		final Iterator<SystemEventDTO> it = events.iterator();
		while (it.hasNext()) {
			final SystemEventDTO ev = it.next();
			notifyListeners(ev);
		}
	}

	/**
	 * registers a listener for system events. To unregister a listener use the method<br>
	 * {@link #removeSystemEventListener(SystemEventListener)}
	 */
	public void addSystemEventListener(final SystemEventListener li) {
		synchronized (listeners) {
			this.listeners.add(li);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("SystemEventListener added: " + li + " " + listeners.size() + " listeners listening");
		}
	}

	public void removeSystemEventListener(final SystemEventListener li) {
		synchronized (listeners) {
			this.listeners.remove(li);
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("removed SystemEventListener: " + li + " " + listeners.size() + " listeners listening");
		}
	}

	private void notifyListeners(final SystemEventDTO ev) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("notifing " + listeners.size() + " listeners about a system event type=" + ev.getType());
		}
		// Adding and removing listeners lock this same list; one event is delivered to a copy of it,
		// so a listener may add or remove listeners from within its callback.
		synchronized (listeners) {
			for (final SystemEventListener li : new LinkedList<SystemEventListener>(listeners)) {
				try {
					li.systemEvent(ev);
				} catch (final Exception e) {
					LOG.error("SystemEventListener callback failed", e);
				}
			}
		}
	}

}
