package ch.fendenix.tax.common.engine.util;

import java.io.IOException;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Resource interface for different type of configuration files within the validation
 * configurations.
 */
public interface Resource {
    /**
     * Parse the resource provided.
     * @param resourceProvider used to access the resource
     * @return <code>Map</code> of key/value paires as extraced from the resource
     * @throws IOException
     */
    @NonNull Map<?,?> parse(@NonNull ResourceProvider resourceProvider) throws IOException;

    /**
     * <p>
     * This method returns the level of indirection-count of the resource. It can be used as a sorting
     * criteria for prioritizing the loading of resources that are dependencies of other resources.
     * </p>
     *
     * <p>
     * Besides prioritizing the loading of resources that are not depending on other resources, this also
     * solves the problem of how <code>Readers</code> are handled in the <code>ResourceProvider</code>: On one
     * hand, a <code>Reader</code> instance can only be read ones. On the other hand, a resource that is
     * referenced by another resource cannot be loaded with the <code>getReader</code> method without closing
     * it first, but it can be read out less often. <br />
     * So, with the level of indirection and the special use of non-recycled Readers,
     * one can prioritize the reading of sub-file references. Therefore, it can be done more efficiently.
     * </p>
     */
    int getIndirectionLevelCount();
}
