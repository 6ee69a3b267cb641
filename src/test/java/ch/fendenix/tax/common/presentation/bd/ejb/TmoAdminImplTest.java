/*
 * Checks that TmoAdmin keeps properties per tax year and key. Values set through one
 * implementation are read back through a second one, either singly or as a map for a year.
 */
package ch.fendenix.tax.common.presentation.bd.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.fendenix.tax.common.ApplicationServerTestSupport;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.util.ConfigHelper;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TmoAdminImplTest {

	@BeforeEach
	void startServer() throws Exception {
		ApplicationServerTestSupport.startServer();
	}

	@Test
	void propertiesRoundTripPerYear() {
		TmoAdmin admin = ConfigHelper.createImplementation(TmoAdmin.class);
		admin.setProperty(2024, "abgabe.frist", "31.03.2025");
		admin.setProperty(2024, "abgabe.erinnerung", "true");
		admin.setProperty(2023, "abgabe.frist", "31.03.2024");

		TmoAdmin other = ConfigHelper.createImplementation(TmoAdmin.class);
		assertEquals("31.03.2025", other.getProperty(2024, "abgabe.frist"));
		// The 2024 map holds exactly its two keys, and the 2023 entry with the same key stays
		// separate.
		assertEquals(Map.of("abgabe.frist", "31.03.2025", "abgabe.erinnerung", "true"), other.getProperty(2024));
		assertEquals("31.03.2024", other.getProperty(2023, "abgabe.frist"));
		// A year with nothing set gives null, not an error.
		assertNull(other.getProperty(2022, "abgabe.frist"));
	}
}
