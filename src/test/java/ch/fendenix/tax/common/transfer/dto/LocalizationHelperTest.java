/*
 * Starts a Weld SE container with discovery off and only AppResourceBundleManager registered, so
 * LocalizationHelper.newInstance can pick up that bean. It then checks translation with arguments,
 * a plain key, a missing key, and containsKey. The try-with-resources block shuts the container
 * down when the test ends.
 */
package ch.fendenix.tax.common.transfer.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.enterprise.context.ApplicationScoped;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;

/**
 * LocalizationHelper.newInstance inside a CDI container (Weld SE), with the ResourceBundleManager
 * bean an application supplies.
 */
class LocalizationHelperTest {

	/**
	 * Loads LocalizationTestMessages from the test class path with the standard ResourceBundle
	 * lookup for the requested locale.
	 */
	@ApplicationScoped
	public static class AppResourceBundleManager extends ResourceBundleManager {
		@Override
		protected ResourceBundle getResourceBundle(Locale locale) {
			return ResourceBundle.getBundle("ch.fendenix.tax.common.transfer.dto.LocalizationTestMessages", locale);
		}
	}

	@Test
	void translatesWithArgumentsThroughTheApplicationsBundleManager() {
		try (WeldContainer container = new Weld().disableDiscovery().addBeanClass(AppResourceBundleManager.class).initialize()) {
			LocalizationHelper helper = LocalizationHelper.newInstance(Locale.forLanguageTag("rm-CH"));

			// The two arguments fill the label's placeholders in order: 2 and 5 give "Seite 2 von
			// 5".
			assertEquals("Seite 2 von 5", helper.translate("label.seite", 2, 5));
			assertEquals("Ja", helper.translate("label.ja"));
			// A missing key is not an error; it comes back wrapped in exclamation marks.
			assertEquals("!label.fehlt!", helper.translate("label.fehlt"));
			assertTrue(helper.containsKey("label.seite"));
			assertFalse(helper.containsKey("label.fehlt"));
		}
	}
}
