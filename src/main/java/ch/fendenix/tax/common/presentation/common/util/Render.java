/*
 * Holds an insertion-ordered set of render element names together with its comma-joined text,
 * which is computed once in each constructor. An empty set means rendering only the item itself,
 * and the element "all" means rendering everything. The static checks treat a null Render as self
 * but never as all. Equality and hash code come from the set, so element order does not affect
 * them, while compareTo orders by the joined text. RenderBuilder creates instances through the
 * package-private constructors, and instances can also be copied from another Render.
 */
package ch.fendenix.tax.common.presentation.common.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Unveraenderliche Menge von Render-Elementen.
 */
public class Render implements Serializable, Comparable<Render>, Cloneable, Iterable<String> {
    private static final long serialVersionUID = 1L;

    static final String ALL_KEY = "all";
    public static final Render ALL = new Render(ALL_KEY);

    private final @NonNull Set<String> render;
    /**
     * Cached comma-joined form: elements a and b give "a,b". toString returns it and compareTo
     * compares it.
     */
    private final @NonNull String asString;

    private static String refreshString(Set<String> render) {
        return StringUtils.join(render, ","); //NOSONAR
    }

    public Render() {
        this.render = Collections.unmodifiableSet(new LinkedHashSet<String>());
        this.asString = refreshString(this.render);
    }

    public Render(Render other) {
        // A null source gives an empty Render, the same as the no-argument constructor.
        LinkedHashSet<String> container = (other == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(other.render));
        this.render = Collections.unmodifiableSet(container);
        asString = refreshString(this.render);
    }

    Render(@NonNull Set<String> dataSet) {
        // The elements are copied into a new LinkedHashSet, so later changes to the caller's set,
        // such as a RenderBuilder's, do not reach this instance.
        LinkedHashSet<String> data = dataSet == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(dataSet.size());
        data.addAll(dataSet);
        this.render = Collections.unmodifiableSet(data);
        asString = refreshString(this.render);
    }

    Render(@Nullable String...elements) {
        if (elements == null) {
            this.render = new LinkedHashSet<>();
        } else {
            LinkedHashSet<String> data = new LinkedHashSet<>(elements.length);
            data.addAll(Arrays.asList(elements));
            this.render = Collections.unmodifiableSet(data);
        }
        asString = refreshString(this.render);
    }

    @Override
    public @NonNull String toString() {
        return asString;
    }

    public boolean isRenderAll() {
        return render.contains(ALL_KEY);
    }

    public static boolean isRenderAll(Render render) {
        return render != null && render.isRenderAll();
    }

    public boolean isRenderSelf() {
        return render.isEmpty();
    }

    public static boolean isRenderSelf(Render render) {
        return render == null || render.isRenderSelf();
    }

    public @NonNull Set<String> asUnmodifiableSet() {
        return render;
    }

    @Override
    public @NonNull Iterator<String> iterator() {
        return render.iterator();
    }

    @Override
    public int compareTo(@NonNull Render other) {
        return toString().compareTo(other.toString());

    }

    @Override
    public int hashCode() {
        return render.hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof Render)) {
            return false;
        }
        return render.equals(((Render) other).render);
    }

    public int size() {
        return render.size();
    }

    @Override
    protected @NonNull Render clone() throws CloneNotSupportedException {
        // The result of super.clone is discarded. The copy is a new Render built from the same
        // elements.
        super.clone();
        return new Render(this.render);
    }

    public boolean isEmpty() {
        return render.isEmpty();
    }

    public boolean contains(@Nullable Object o) {
        if (o == null) {
            return false;
        }
        // A Render argument is treated as a subset test: {a,b,c} contains {a,c} but not {a,d}, and
        // every Render contains an empty one.
        if (o instanceof Render) {
            return render.containsAll(((Render) o).render);
        }
        return render.contains(o);
    }

    public @NonNull Object[] toArray() {
        return render.toArray();
    }

    public <T> @NonNull T[] toArray(T[] a) {
        return render.toArray(a);
    }

    public boolean containsAll(@Nullable Collection<?> c) {
        if (c == null) {
            return false;
        }
        return render.containsAll(c);
    }
}
