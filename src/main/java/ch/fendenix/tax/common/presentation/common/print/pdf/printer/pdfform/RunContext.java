/*
 * Holds per-run state shared by the resolvers: the printer input, a form-field parser created once
 * per context, and a map from a table key to the sorted row keys registered for it. Rows are added
 * with putTableRowDMKs and read back through getTableRowDMKs.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.PdfFormFieldParser;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.qual.NonNull;

public class RunContext {
	private final @NonNull Map<String, SortedSet<String>> tableRowDMKs;
	private final @NonNull PdfPrinterInput input;
	private final @NonNull PdfFormFieldParser pdfFormFieldParser;

	public RunContext(@NonNull PdfPrinterInput input) {
		this.input = input;
		this.tableRowDMKs = new HashMap<>();
		this.pdfFormFieldParser = new PdfFormFieldParser();
	}

	public @NonNull PdfPrinterInput getInput() {
		return input;
	}

	/**
	 * A later call with the same table key replaces the earlier set.
	 */
	public void putTableRowDMKs(@NonNull String tableLMK, @NonNull SortedSet<String> tableRowDMKs) {
		this.tableRowDMKs.put(tableLMK, tableRowDMKs);
	}

	public @NonNull Map<String, SortedSet<String>> getTableRowDMKs() {
		return tableRowDMKs;
	}

	@Nonnull
	public PdfFormFieldParser getPdfFormFieldParser() {
		return pdfFormFieldParser;
	}
}
