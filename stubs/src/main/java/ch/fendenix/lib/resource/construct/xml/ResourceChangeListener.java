// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

/**
 * Listener for changes of located resources. No callback is used by the project.
 */
public interface ResourceChangeListener {
}
