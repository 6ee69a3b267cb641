/*
 * Functional interface that turns a model file name into its URL.
 */
package ch.fendenix.tax.common.engine.modelloader;

import java.net.URL;

import org.checkerframework.checker.nullness.qual.NonNull;

@FunctionalInterface
public interface ModelFileResolver {

    @NonNull URL apply(@NonNull String name);

}
