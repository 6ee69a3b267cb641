/*
 * Declares facade calls not tied to a form session: localized resources by area, a persistence
 * media test, engine reload, and reading system events and the system state.
 */
package ch.fendenix.tax.common.ejb.facade;

import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;

import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

/**
 * Session Interface of the facade.
 */

public interface TmoFacadeService {

    Properties getResources(Locale locale, String area);

    void persistenceMediaTest();

    void reloadEngines();

    Collection<SystemEventDTO> getSystemEvents();

    SystemStateDTO getSystemState();
}
