/*
 * Checks how Tmo serves the resources and system state that TmoAdmin stores. Results are cached,
 * so later changes show only after SystemEventsManager refreshes on published system events. That
 * refresh also replaces the engine of the uploaded model. Each test starts the server and keeps it
 * so it can publish events.
 */
package ch.fendenix.tax.common.presentation.bd.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.fendenix.tax.common.ApplicationServerTestSupport;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.presentation.bd.Tmo;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;
import ch.fendenix.tax.common.presentation.common.util.SystemEventsManager;
import ch.fendenix.tax.common.transfer.dto.SystemEventDTO;
import ch.fendenix.tax.common.transfer.dto.SystemStateDTO;
import ch.fendenix.tax.standin.ApplicationServerStandin;

import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TmoImplTest {

	private ApplicationServerStandin server;

	private TmoAdmin admin;

	@BeforeEach
	void startServer() throws Exception {
		server = ApplicationServerTestSupport.startServer();
		admin = ConfigHelper.createImplementation(TmoAdmin.class);
	}

	/**
	 * Builds a single-entry resource set under titel, the key both tests read back.
	 */
	private static Properties texts(String text) {
		Properties p = new Properties();
		p.setProperty("titel", text);
		return p;
	}

	@Test
	void resourcesAreCachedPerVariantAndLanguage() {
		admin.setResources("cache_de", texts("Steuererklärung"), "cache_de-1.0.0.properties");
		admin.setResources("cache_fr", texts("Déclaration"), "cache_fr-1.0.0.properties");
		Tmo tmo = ConfigHelper.getTmo();

		// A de_CH locale is expected to find the cache_de entry.
		Properties de = tmo.getResources(new Locale("de", "CH"), "cache");
		assertEquals("Steuererklärung", de.getProperty("titel"));
		assertEquals("Déclaration", tmo.getResources(Locale.FRENCH, "cache").getProperty("titel"));

		admin.setResources("cache_de", texts("neu"), "cache_de-1.1.0.properties");
		// Without a refresh, the very same Properties object comes back for German, although a
		// newer cache_de was stored.
		assertSame(de, tmo.getResources(Locale.GERMAN, "cache"));
	}

	@Test
	void refreshDeliversEventsThatReloadEnginesResourcesAndSystemState() throws Exception {
		admin.uploadTmoModel(ApplicationServerTestSupport.MODEL, "taxmodel-2024-1.0.0.xml");
		admin.setResources("events_de", texts("alt"), "events_de-1.0.0.properties");
		SystemStateDTO oldState = new SystemStateDTO();
		admin.setSystemState(oldState);
		Tmo tmo = ConfigHelper.getTmo();
		assertEquals("alt", tmo.getResources(Locale.GERMAN, "events").getProperty("titel"));
		assertSame(oldState, tmo.getSystemState());

		// Kept so the test can show, after the refresh, that the engine for the model id is a new
		// instance.
		Engine engine = Engine.getEngine(ApplicationServerTestSupport.MODEL_ID);
		admin.setResources("events_de", texts("neu"), "events_de-1.1.0.properties");
		SystemStateDTO newState = new SystemStateDTO();
		admin.setSystemState(newState);
		// Storing the new state alone changes nothing that Tmo returns yet.
		assertSame(oldState, tmo.getSystemState());

		// Three events are published and one refresh call processes them; afterwards the engine,
		// resources and system state all show the later setup.
		server.publishSystemEvent(new SystemEventDTO(1));
		server.publishSystemEvent(new SystemEventDTO(2));
		server.publishSystemEvent(new SystemEventDTO(3));
		SystemEventsManager.getInstance().refresh();

		assertNotSame(engine, Engine.getEngine(ApplicationServerTestSupport.MODEL_ID));
		assertEquals("neu", tmo.getResources(Locale.GERMAN, "events").getProperty("titel"));
		assertSame(newState, tmo.getSystemState());
	}
}
