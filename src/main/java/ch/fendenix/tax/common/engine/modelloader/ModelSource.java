/*
 * Pairs a model file URL with the charset ModelMerger uses to decode it. Since the constructor is
 * private, the only factory, of, always sets UTF-8, and both fields are checked for null on
 * construction.
 */
package ch.fendenix.tax.common.engine.modelloader;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Wrapper to prevent using any URL.
 */
public class ModelSource {
	public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private final URL url;

    private final Charset charset;

    public static @NonNull ModelSource of(@NonNull URL entry) {
        return new ModelSource(entry, DEFAULT_CHARSET);
    }

    private ModelSource(@NonNull URL url, @NonNull Charset charset) {
        this.url = Objects.requireNonNull(url);
        this.charset = Objects.requireNonNull(charset);
    }

    @Override
	public String toString() {
        return String.format("%s[%s]", getClass().getSimpleName(), url);
	}

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ModelSource))
            return false;
        ModelSource that = (ModelSource) o;
        // Equality compares the URLs as URIs and ignores the charset; a URL that cannot be
        // converted to a URI makes equals throw IllegalArgumentException instead of returning
        // false.
        try {
            return getUrl().toURI().equals(that.getUrl().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("unexpected: " + this + "/" + that, e);
        }
    }

    @Override
    public int hashCode() {
        // Hashes only the URL, so it also leaves the charset out, as equals does.
        return Objects.hash(getUrl());
    }

    public @NonNull URL getUrl() {
        return url;
    }

    public @NonNull Charset getCharset() {
        return charset;
    }

}
