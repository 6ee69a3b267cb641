// Stand-in for the maker's XML object-construction library (ch.fendenix.lib.resource.construct),
// which is not available; written from the callers in this project.
package ch.fendenix.lib.resource.construct.xml;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The result of an {@link ElementParser}: the object built and the class it is registered under.
 */
public class ClassObjectPair {
	private final Class<?> clazz;
	private final @Nullable Object object;

	public ClassObjectPair(@NonNull Class<?> clazz, @Nullable Object object) {
		this.clazz = clazz;
		this.object = object;
	}

	public @Nullable Object getObject() {
		return object;
	}
}
