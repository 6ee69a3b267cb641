/*
 * Checks ApplicationConfig: install makes the test configuration the instance returned by both
 * ApplicationConfig and AbstractOnlineApplicationConfig, getString and getJahr read keys under the
 * project prefix, and repeated copyProperties calls override earlier keys while keeping the rest.
 */
package ch.fendenix.tax.common.integration.conf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ch.fendenix.tax.common.TestApplicationConfig;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ApplicationConfigTest {

	@Test
	void setInstanceIsFoundThroughTheServiceLoader() {
		TestApplicationConfig installed = TestApplicationConfig.install();
		assertSame(installed, ApplicationConfig.getInstance());
		assertSame(installed, AbstractOnlineApplicationConfig.getInstance());
	}

	@Test
	void keysAreReadUnderTheProjectPrefix() {
		TestApplicationConfig config = new TestApplicationConfig();
		config.setProperty("app.steuerjahr", "2023");
		config.setProperty("steuerjahr", "1999");
		// With prefix app, "steuerjahr" reads app.steuerjahr (2023) and ignores the unprefixed
		// 1999, while a key already carrying the prefix finds nothing.
		config.setProjectPrefix("app");
		assertEquals(2023, config.getJahr());
		assertEquals("2023", config.getString("steuerjahr"));
		assertNull(config.getString("app.steuerjahr"));
	}

	@Test
	void copyPropertiesOverridesEarlierValues() throws Exception {
		TestApplicationConfig config = new TestApplicationConfig();
		config.copyProperties(stream("steuerjahr=2022\nmail.list=a,b\n"));
		// Replaces steuerjahr with 2023 and leaves mail.list from the first stream in place.
		config.copyProperties(stream("steuerjahr=2023\n"));
		assertEquals(2023, config.getJahr());
		assertEquals("a,b", config.getString("mail.list"));
	}

	private static ByteArrayInputStream stream(String text) {
		// Encodes the text as ISO-8859-1 bytes.
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
