/*
 * Collects render element names in a mutable, insertion-ordered set and turns them into Render
 * values with build. Input strings are split on commas together with any surrounding whitespace,
 * each token is trimmed, and empty tokens are dropped. A duplicate name keeps the position of its
 * first occurrence. Factories start from nothing (self), from the element "all", from a
 * collection, from parsed strings, from an existing Render or from the configured default string.
 * Build copies the elements, so a Render that has been built does not change when the builder is
 * later appended to or cleared.
 */
package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Veraenderlicher Builder fuer unveraenderliche Render-Instanzen.
 */
public final class RenderBuilder implements Serializable, Comparable<RenderBuilder>, Cloneable {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(RenderBuilder.class);
    private static final Pattern RENDER_SPLITTER = Pattern.compile("\\s*,\\s*"); //NOSONAR

    /**
     * Static fields are initialised in textual order, so this field must stay above the two fields
     * that parse it. Otherwise they would parse null and end up with no elements.
     */
    private static final String DEFAULT_RENDER_STRING = ApplicationConfig.getInstance().getDefaultRenderString();

    /**
     * createDefault copies this template's elements into a new builder, so appends on the returned
     * builder never change the template.
     */
    private static final RenderBuilder TEMPLATE_DEFAULT = RenderBuilder.create(DEFAULT_RENDER_STRING);

    public static final Render DEFAULT_RENDER = RenderBuilder.create(DEFAULT_RENDER_STRING).build();

    /**
     * Erzeugt einen Builder mit dem konfigurierten Default-Render.
     */
    public static RenderBuilder createDefault() {
        return new RenderBuilder(TEMPLATE_DEFAULT.renderElements);
    }

    public static RenderBuilder createAll() {
        return RenderBuilder.create(Render.ALL);
    }

    public static RenderBuilder createSelf() {
        return RenderBuilder.create();
    }

    public static RenderBuilder create(@Nullable Collection<String> render) {
        return new RenderBuilder(render);
    }

    public static RenderBuilder create(@Nullable String... elements) {
        RenderBuilder builder = new RenderBuilder();
        if (elements != null) {
            // Each argument may hold several comma-separated names. For example, create(" a , b",
            // "a,,c") parses into a, b and then a, c, and ends as a,b,c.
            for (String entry : elements) {
                RenderBuilder b = RenderBuilder.parse(entry);
                builder.append(b);
            }
        }
        return builder;
    }

    public static RenderBuilder create(@Nullable Render render) {
        if (render == null) {
            return new RenderBuilder();
        }
        return new RenderBuilder(render.asUnmodifiableSet());
    }

    private final LinkedHashSet<String> renderElements = new LinkedHashSet<>();

    private RenderBuilder(@Nullable Collection<String> elements) {
        if (elements != null) {
            this.renderElements.addAll(elements);
        }
    }

    private RenderBuilder() {

    }

    private static RenderBuilder parse(@Nullable String renderString) {
        RenderBuilder render = new RenderBuilder();
        if (renderString == null || renderString.isEmpty()) {
            return render;
        }

        // Spaces at the start or end of the whole string survive the split (for example " a") and
        // are removed by the trim in appendInternal. The split itself drops trailing empty tokens.
        String[] tokens = RENDER_SPLITTER.split(renderString); //NOSONAR
        for (String token : tokens) {
            render.appendInternal(token);
        }
        return render;
    }

    @Override
    public @NonNull String toString() {
        String render = StringUtils.join(this.renderElements, ","); //NOSONAR
        // Whenever debug logging is off, each call also writes an error log entry. asString and
        // build().toString() give the same text without that entry.
        if (!LOG.isDebugEnabled()) {
            LOG.error("RenderBuilder.toString should never be called explicitly except in a debugging environment. Please use the render from build() instead! {}", render);
        }
        return render;
    }

    public Render build() {
        return new Render(this.renderElements);
    }

    public String asString() {
        return new Render(this.renderElements).toString();
    }

    private static @Nullable String cleanupElement(@Nullable String element) {
        if (element == null) {
            return null;
        }
        // Trimming makes " a " and "a" the same element. Blank input becomes null, which callers
        // then skip.
        String cleanEntry = element.trim();
        return cleanEntry.isEmpty() ? null : cleanEntry;
    }

    private @NonNull RenderBuilder appendInternal(@Nullable String render) {
        String entry = cleanupElement(render);
        if (entry != null) {
            this.renderElements.add(entry);
        }
        return this;
    }

    public @NonNull RenderBuilder append(@Nullable String... render) {
        if (render != null) {
            for (String r : render) {
                // Each string is parsed the same way as in create, so append("x, y") adds x and y
                // as separate elements.
                appendAll(RenderBuilder.parse(r).asUnmodifiableSet());
            }
        }
        return this;
    }

    public @NonNull RenderBuilder append(@Nullable RenderBuilder render) {
        if (render != null) {
            this.renderElements.addAll(render.renderElements);
        }
        return this;
    }

    public @NonNull RenderBuilder append(@Nullable Render render) {
        if (render != null) {
            // Elements from a builder or a Render are added as they are, without the splitting or
            // trimming that the string and collection forms apply.
            this.renderElements.addAll(render.asUnmodifiableSet());
        }
        return this;
    }

    public @NonNull RenderBuilder appendAll(@Nullable Collection<String> c) {
        if (c != null) {
            for (String elem : c) {
                appendInternal(elem);
            }
        }
        return this;
    }

    public @NonNull Set<String> asUnmodifiableSet() {
        // This is a read-only view, not a copy, so later appends to the builder show through it.
        return Collections.unmodifiableSet(renderElements);
    }

    @Override
    public int compareTo(@NonNull RenderBuilder other) {
        return toString().compareTo(other.toString());
    }

    @Override
    public int hashCode() {
        return this.renderElements.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof RenderBuilder)) {
            return false;
        }
        return this.renderElements.equals(((RenderBuilder) other).renderElements);
    }

    public int size() {
        return this.renderElements.size();
    }

    @Override
    protected @NonNull RenderBuilder clone() throws CloneNotSupportedException {
        super.clone();
        // The result of super.clone is discarded. The copy is a new builder with its own set
        // holding the same elements.
        return new RenderBuilder(this.renderElements);
    }

    public boolean isEmpty() {
        return this.renderElements.isEmpty();
    }

    public boolean contains(@Nullable String oneEntry) {
        if (oneEntry == null) {
            return false;
        }
        // The query is trimmed first, so contains(" a ") finds a. A blank query is looked up as
        // null.
        return this.renderElements.contains(cleanupElement(oneEntry));
    }

    public void clear() {
        this.renderElements.clear();
    }
}
