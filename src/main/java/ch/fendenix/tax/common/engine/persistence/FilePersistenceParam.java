/*
 * Holds the file identifier that a FILE persistence hint carries; the id is required at
 * construction, cannot change afterwards, and serializes with its hint.
 */
package ch.fendenix.tax.common.engine.persistence;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class FilePersistenceParam implements PersistenceParam {

    private static final long serialVersionUID = -2288872785386220040L;

    private final @NonNull String fileId;

    public FilePersistenceParam(@NonNull String fileId) {
        this.fileId = Objects.requireNonNull(fileId);
    }

    public @NonNull String getFileId() {
        return fileId;
    }
}
