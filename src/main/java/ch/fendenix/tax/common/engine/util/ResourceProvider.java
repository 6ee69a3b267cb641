package ch.fendenix.tax.common.engine.util;

import java.io.Reader;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Interface to access resource files from different locations through the same method call.
 */
public interface ResourceProvider {
    /**
     * Each returned Reader can be read only once, per the Resource contract.
     */
    @NonNull Reader getReader(@NonNull String resourceName);
}
