/*
 * Contract for producing a DokumentId from a RunContext and an optional DMK, which may be null.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.tax.common.engine.DMK;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public interface DokumentIdSupplier {

	DokumentId supplyDokumentId(@NonNull RunContext ctx, @Nullable DMK dmk);
}
