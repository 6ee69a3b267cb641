// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

/**
 * Thrown by {@link ParserFactory#getParser(String)} when no parser is registered under the element name.
 */
public class ParserNotRegisteredException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParserNotRegisteredException(String elementName) {
		super("no parser registered for element " + elementName);
	}
}
