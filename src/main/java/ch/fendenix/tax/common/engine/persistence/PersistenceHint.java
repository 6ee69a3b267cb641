/*
 * Base for persistence hints: binds one ProcessingHint constant to a parameter object of type T,
 * and the constructor rejects either one if null. Subclasses choose the constant and narrow T, so
 * getParams() returns the matching parameter type without casts.
 */
package ch.fendenix.tax.common.engine.persistence;

import ch.fendenix.tax.common.engine.LogicModelItem;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;

public class PersistenceHint<T extends PersistenceParam> implements Serializable {

    private static final long serialVersionUID = -7432935160062057992L;

    private final LogicModelItem.@NonNull ProcessingHint hint;

    /**
     * T is bounded by PersistenceParam, which extends Serializable, so serializing a hint also
     * covers its parameters.
     */
    private final @NonNull T params;

    public PersistenceHint(LogicModelItem.@NonNull ProcessingHint hint, @NonNull T params) {
        this.hint = Objects.requireNonNull(hint);
        this.params = Objects.requireNonNull(params);
    }

    public LogicModelItem.@NonNull ProcessingHint getProcessingHint() {
        return hint;
    }

    public @NonNull T getParams() {
        return params;
    }

    /**
     * SHORT_PREFIX_STYLE uses the runtime class's short name, so a file hint prints as
     * FilePersistenceHint[hint=FILE,params=...].
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("hint", this.hint)
            .append("params", this.params)
            .toString();
    }
}
