/*
 * Holds a single SystemStateDTO that is read and replaced, plus system events that are added one
 * at a time and returned as a raw Collection.
 */
package ch.fendenix.tax.common.integration;

import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;

import java.util.Collection;

/**
 * Session Interface to a simple systemstate registry.
 *
 */
public interface SystemStateDAO {

    SystemStateDTO getSystemState();

    void setSystemState(SystemStateDTO systemState);

    Collection getSystemEvents();

    void createSystemEvent(SystemEventDTO systemEvent);

}
