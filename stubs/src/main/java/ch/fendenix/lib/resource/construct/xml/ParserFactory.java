// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

import java.util.HashMap;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Holds one parser per element name and the locator resources are loaded through.
 */
public class ParserFactory {
	private final ResourceLocator locator;
	private final Map<String, ElementParser> parsers = new HashMap<>();

	public ParserFactory(@NonNull ResourceLocator locator) {
		this.locator = locator;
	}

	public void registerParser(@NonNull String elementName, @NonNull ElementParser parser) throws ParserAlreadyRegisteredException {
		if (parsers.containsKey(elementName)) {
			throw new ParserAlreadyRegisteredException(elementName);
		}
		parsers.put(elementName, parser);
	}

	public @NonNull ElementParser getParser(@NonNull String elementName) throws ParserNotRegisteredException {
		ElementParser parser = parsers.get(elementName);
		if (parser == null) {
			throw new ParserNotRegisteredException(elementName);
		}
		return parser;
	}

	@NonNull ResourceLocator getResourceLocator() {
		return locator;
	}
}
