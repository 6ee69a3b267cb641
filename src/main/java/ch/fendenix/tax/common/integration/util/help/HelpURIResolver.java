package ch.fendenix.tax.common.integration.util.help;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.Locale;

/**
 * Turns the help link of a display item into the URI the help is shown from; an implementation may
 * choose the target by the user's locale.
 */
public interface HelpURIResolver {

	URI resolve(String helpLink, Locale locale) throws MalformedURLException;
}
