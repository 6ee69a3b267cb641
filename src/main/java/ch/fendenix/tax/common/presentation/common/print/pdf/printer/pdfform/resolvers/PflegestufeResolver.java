/*
 * Looks up the "pflegestufe" value through the delegate data-model resolver with raw-value
 * localization, then drops a single leading zero from its text form before returning it.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PflegestufeResolver extends DataModelDelegateResolver {
	public static final String PFLEGESTUFE = "pflegestufe";
	public static final String LEADING_ZERO = "0";
	public PflegestufeResolver() {
		super(PFLEGESTUFE, new DataModelResolver(DataModelResolver.Localization.RAW_VALUE));
	}

	@Override
	public @Nullable Object resolve(
			@NonNull PdfKey pdfKey,
			@Nullable TableRow row,
			@NonNull PdfForm page,
			@NonNull RunContext ctx) {
		Object pflegestufe = super.resolve(pdfKey, row, page, ctx);
		// Only one character is removed: "03" becomes "3", "00" becomes "0", and "0" becomes an
		// empty string; a null value skips this and passes through.
		if (pflegestufe != null && pflegestufe.toString().startsWith(LEADING_ZERO)) {
			return pflegestufe.toString().substring(1);
		}
		// Values without a leading zero come back as the original object rather than as a String.
		return pflegestufe;
	}
}
