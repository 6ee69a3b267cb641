package ch.fendenix.tax.common.presentation.bd;

import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;
import ch.fendenix.tax.common.transfer.dto.ValorDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidTmoModelException;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Administration related services.
 */
@SuppressWarnings({ "squid:S1214", "squid:MaximumInheritanceDepth" })
public interface TmoAdmin {
	/**
	 * Uploads a new model definition.
	 *
	 * @param xmlModel the modelXml
	 * @param filename the name of the model file
	 * @throws InvalidTmoModelException when modelXml doesn't contain a valid model
	 */
	void uploadTmoModel(String xmlModel, String filename) throws InvalidTmoModelException;

	/**
	 * Returns the configuration filename for the given file name.
	 *
	 * @param filename the requested file name
	 * @return the configuration filename
	 */
	String getConfigurationFilename(final String filename);


	/**
	 * Returns a props object as mapped in the resources file.
	 *
	 * @param locale the specified locale
	 * @return a props object
	 */
	Properties getResources(final Locale locale, final String variant);

	/**
	 * Returns the tmo admin resources for a specific locale.
	 *
	 * @param locale the specified locale
	 * @return a props object
	 */
	Properties getAdminResources(final Locale locale, final String variant);

	/**
	 * Sets a property object for the resources file.
	 *
	 * @param resources the properties object
	 * @param filename  the name of the resources file
	 */
	void setResources(final Properties resources, final String filename);

	/**
	 * Sets a property object for the resources file.
	 *
	 * @param key       the key of the resources
	 * @param resources the properties object
	 * @param filename  the name of the resources file
	 */
	void setResources(final String key, final Properties resources, final String filename);

	/**
	 * Sets the valoren for the specified tax year.
	 *
	 * @param steuerjahr  the tax year
	 * @param valorenDTOs are instances to be set
	 */
	void setValoren(final Integer steuerjahr, final List<ValorDTO> valorenDTOs);

	/**
	 * Saves the given file content.
	 *
	 * @param locale      the locale
	 * @param id          the id of the file
	 * @param fileContent the file itself
	 * @param filename    the name of the file
	 */
	void setFile(final Locale locale, final String id, final String fileContent, final String filename);

	/**
	 * Returns the current system state.
	 */
	SystemStateDTO getSystemState();

	/**
	 * Sets the system state to the given value.
	 *
	 * @param state the new system state
	 */
	void setSystemState(SystemStateDTO state);

	/**
	 * Reads all the properties for a certain year.
	 *
	 * @param jahr in which we want read all settings.
	 * @return a property map for the given tax year
	 */
	Map<String, String> getProperty(Integer jahr);

	/**
	 * Reads a single property of a certain year.
	 *
	 * @param jahr in which we want to read the property
	 * @param key  the name of the property which shall get read
	 * @return the value of the property identified by the given name for the given tax year
	 */
	String getProperty(Integer jahr, String key);

	/**
	 * Sets a single property.
	 *
	 * @param jahr  for which the property should be changed
	 * @param key   property to set
	 * @param value value to set
	 */
	void setProperty(final Integer jahr, final String key, final String value);

	/**
	 * Initializes the load-test data.
	 */
	void initLoadTestData();

	/**
	 * Clears the load-test data.
	 */
	void clearLoadTestData();

	/**
	 * Returns true if load-test data is available.
	 *
	 * @return true if load-test data is available
	 */
	boolean isLoadtestDataAvailable();

	/**
	 * Resets the tmo dossier for the load test user.
	 *
	 * @param zpvNummer the zpv number of the dossier to reset
	 */
	void resetForLoadTestUser(int zpvNummer);

	/**
	 * Resets all tmo dossiers within the given range
	 *
	 * @param startRange first zpv of the range
	 * @param endRange   last zpv of the range
	 */
	void resetForLoadTestRange(final int startRange, final int endRange);

	/**
	 * Updates the filter configuration with the given properties.
	 */
	void updateFilterConfiguration(Properties resource);
}
