/*
 * Resolves resource paths against a fixed prefix and opens them as readers decoded with
 * DataResourceBase.RESOURCES_CHARSET. The constructor builds the prefix once, optionally rooted at
 * a class's package, and getReader prepends it unchanged to every path.
 */
package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.engine.DataResourceBase;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Retrieves Resources via the current thread's context {@link ClassLoader}.
 */
public class ClassPathResourceProvider implements ResourceProvider {

    private final String prefix;

    public ClassPathResourceProvider() {
        this("");
    }

    public ClassPathResourceProvider(@NonNull String prefix) {
        this(prefix, null);
    }

    public ClassPathResourceProvider(@NonNull String prefix, @Nullable Class<?> relativeTo) {
        if (prefix == null) {
            throw new NullPointerException("Prefix cannot be null.");
        }
        if (relativeTo != null) {
            Package pkg = relativeTo.getPackage();
            if (pkg == null) {
                throw new IllegalArgumentException("Cannot retrieve relative package.");
            }
            // Example: relativeTo in package a.b with prefix "data/" gives "a/b/data/"; an empty
            // prefix gives "a/b/".
            prefix = relativeTo.getPackage().getName().replace('.', '/') + "/" + prefix;
        }
        this.prefix = prefix;
    }

    @Override
    public @NonNull Reader getReader(@NonNull String path) {
        if (path == null) {
            throw new NullPointerException("Resource path cannot be null.");
        }

        // Prefix and path are joined with no separator, so a directory prefix needs its own
        // trailing slash.
        path = this.prefix + path;

        InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        // getResourceAsStream returns null for a missing resource; throwing here means callers
        // never receive a null reader.
        if (is == null) {
            throw new IllegalArgumentException("No resource available at path: " + path);
        }
        // Closing the returned Reader also closes the resource stream.
        return new InputStreamReader(is, DataResourceBase.RESOURCES_CHARSET);
    }
}
