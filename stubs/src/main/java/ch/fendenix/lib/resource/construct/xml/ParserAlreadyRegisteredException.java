// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

/**
 * Thrown by {@link ParserFactory#registerParser(String, ElementParser)} when the element name already has a parser.
 */
public class ParserAlreadyRegisteredException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParserAlreadyRegisteredException(String elementName) {
		super("a parser is already registered for element " + elementName);
	}
}
