/*
 * Checks that DefaultHelpURIResolver turns a help link into the same link as a URI. It covers an
 * absolute address with a fragment under German and a relative path under French.
 */
package ch.fendenix.tax.common.integration.util.help;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class DefaultHelpURIResolverTest {

	@Test
	void resolvesTheHelpLinkToItsUri() throws Exception {
		HelpURIResolver resolver = new DefaultHelpURIResolver();
		assertEquals(URI.create("https://www.example.org/hilfe/2024/wertschriften.html#valor"),
			resolver.resolve("https://www.example.org/hilfe/2024/wertschriften.html#valor", Locale.GERMAN));
		assertEquals(URI.create("hilfe/einkommen.html"), resolver.resolve("hilfe/einkommen.html", Locale.FRENCH));
	}
}
