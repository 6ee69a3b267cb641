// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

import java.io.InputStream;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Serves resources by name as streams.
 */
public interface ResourceLocator {
	void addResourceChangeListener(@NonNull ResourceChangeListener listener);

	@NonNull InputStream getResourceAsStream(@NonNull String resourceName) throws ResourceNotFoundException;

	void removeResourceChangeListener(@NonNull ResourceChangeListener listener);
}
