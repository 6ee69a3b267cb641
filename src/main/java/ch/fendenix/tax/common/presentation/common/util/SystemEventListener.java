package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;

/**
 * Receives the system events that {@link SystemEventsManager#refresh()} fetches from the Tmo.
 */
public interface SystemEventListener {

	void systemEvent(SystemEventDTO ev);
}
