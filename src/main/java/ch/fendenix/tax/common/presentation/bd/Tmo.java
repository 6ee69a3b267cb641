package ch.fendenix.tax.common.presentation.bd;

import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;

import java.util.Collection;
import java.util.Locale;
import java.util.Properties;

/**
 * Application-wide services of the tax application server (texts, system state and events). The
 * implementation is named in the application configuration under this interface's name; see
 * ConfigHelper.getTmo().
 */
public interface Tmo {

	/**
	 * The texts for the language and the image variant.
	 */
	Properties getResources(Locale locale, String variant);

	void persistenceMediaTest();

	SystemStateDTO getSystemState();

	Collection<SystemEventDTO> getSystemEvents();
}
