/*
 * Declares a deployer contract for checking configuration file versions, storing files and
 * property resources, and uploading a model.
 */
package ch.fendenix.tax.common.presentation.tools;

import ch.fendenix.tax.common.transfer.failure.InvalidTmoModelException;

import java.util.Locale;
import java.util.Properties;

public interface ConfigurationDeployer {
	void checkFileVersions() throws Exception;

	boolean checkIfNewerFileExists(String filename2) throws Exception;

	void setFile(Locale locale, String key, String fileContent, String fileName);

	void setResources(Properties properties, String type);

	void setResources(String name, Properties properties, String filename);

	/**
	 * InvalidTmoModelException is the only specific checked exception declared here; the two check
	 * methods declare plain Exception.
	 */
	void uploadTmoModel(String xmlContent, String fileName) throws InvalidTmoModelException;
}
