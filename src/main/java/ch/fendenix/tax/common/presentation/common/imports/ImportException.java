/*
 * A checked exception for import failures that also serves as a UserMessageHolder. The message
 * text itself is handed out as the message key, and the short key and both argument arrays are
 * null.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import ch.fendenix.tax.common.presentation.common.util.UserMessageHolder;

import org.checkerframework.checker.nullness.qual.Nullable;

public class ImportException extends Exception implements UserMessageHolder {

    private static final long serialVersionUID = 3258690987977879608L;

    public ImportException() {
        super();
    }

    public ImportException(String message) {
        super(message);
    }

    public ImportException(Throwable message) {
        super(message);
    }

    public ImportException(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public @Nullable String getShortMessageKey() {
        return null;
    }

    @Override
    public @Nullable Object[] getShortMessageArgs() {
        return null;
    }

    @Override
    public @Nullable String getMessageKey() {
        // Returns the detail message, so the no-argument constructor gives null, and the
        // Throwable-only constructor gives the cause's toString().
        return getMessage();
    }

    @Override
    public @Nullable Object[] getMessageArgs() {
        return null;
    }

}
