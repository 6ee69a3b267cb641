/*
 * Pairs the FILE processing hint with a FilePersistenceParam naming the file, so getParams() is
 * typed; a null parameter throws NullPointerException.
 */
package ch.fendenix.tax.common.engine.persistence;

import ch.fendenix.tax.common.engine.LogicModelItem;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class FilePersistenceHint extends PersistenceHint<FilePersistenceParam> {

    private static final long serialVersionUID = -430739972549602382L;

    public FilePersistenceHint(@NonNull FilePersistenceParam params) {
        super(LogicModelItem.ProcessingHint.FILE, Objects.requireNonNull(params));
    }
}
