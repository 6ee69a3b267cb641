package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.tax.common.engine.DMK;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Use this supplier to check if an individual PdfForm generation is disabled or not for a given TableRow
 */
public interface EnabledSupplier {

	/**
	 * Returning false drops that row before any page is filled for it.
	 */
	boolean isEnabled(@NonNull RunContext ctx, @NonNull DMK comparisonDMK);
}
