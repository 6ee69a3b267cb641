// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Turns one element (and, through the factory, its children) into an object.
 */
public interface ElementParser {
	@NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException;
}
