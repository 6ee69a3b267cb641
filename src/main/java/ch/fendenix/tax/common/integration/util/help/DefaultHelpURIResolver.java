/*
 * Turns a help link into a URI unchanged and ignores the locale.
 */
package ch.fendenix.tax.common.integration.util.help;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Locale;

public class DefaultHelpURIResolver implements HelpURIResolver
{

	@Override
	public URI resolve(String helpLink, Locale locale) throws MalformedURLException
	{
		return URI.create(helpLink);
	}

}
