/*
 * The entry point ImportUtil calls once it has built the main importer with its ImportContext.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import java.io.IOException;

import org.checkerframework.checker.nullness.qual.Nullable;

public interface Importer {

    void doImport(@Nullable String password) throws ImportException, IOException;

}
