/*
 * Seeds the admin service with a settings file at version 1.1.0 and a rules file at 2.0.0, then
 * runs checkFileVersions against the class-path copies described above. Settings 1.2.0 is newer
 * than the stored 1.1.0, so its content "neu\n" and its file name replace the stored ones. Rules
 * 1.0.0 is older than the stored 2.0.0, so the stored content and name stay.
 */
package ch.fendenix.tax.common.presentation.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.fendenix.tax.common.ApplicationServerTestSupport;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;
import ch.fendenix.tax.standin.ApplicationServerStandin;

import org.junit.jupiter.api.Test;

/**
 * The configuration folder on the test class path holds settings-2024-1.2.0.txt and
 * rules-2024-1.0.0.txt.
 */
class ConfigurationDeployerLegacyTest {

	@Test
	void redeploysNewerFilesAndLeavesOlderOnes() throws Exception {
		ApplicationServerStandin server = ApplicationServerTestSupport.startServer();
		TmoAdmin admin = ConfigHelper.createImplementation(TmoAdmin.class);
		admin.setFile(null, "settings", "bisher\n", "settings-2024-1.1.0.txt");
		admin.setFile(null, "rules", "in der DB\n", "rules-2024-2.0.0.txt");

		ConfigurationDeployerLegacy.getInstance().checkFileVersions();

		assertEquals("neu\n", server.getFile("settings"));
		assertEquals("settings-2024-1.2.0.txt", admin.getConfigurationFilename("settings"));
		assertEquals("in der DB\n", server.getFile("rules"));
		assertEquals("rules-2024-2.0.0.txt", admin.getConfigurationFilename("rules"));
	}
}
