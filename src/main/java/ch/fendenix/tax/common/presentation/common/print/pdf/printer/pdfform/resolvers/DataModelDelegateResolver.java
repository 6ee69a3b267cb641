/*
 * Wraps a DataModelResolver under its own scheme, forwarding validation, table lookup, resolution
 * and formatting to it after rewriting the key's scheme to "model". Each public Resolver method
 * calls a protected dataModel counterpart that does the forwarding, so a subclass can override the
 * public method and still reach the plain model behaviour, as CheckboxResolver does in resolve.
 * Fonts come from the delegate.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfValue;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import java.net.URI;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DataModelDelegateResolver implements Resolver {

	private final @NonNull String scheme;
	/**
	 * Every call forwards to this one instance, whose own scheme is always "model" because its
	 * constructor passes that to AbstractResolver, which is why keys are rewritten before each
	 * call.
	 */
	private final @NonNull DataModelResolver delegate;

	protected DataModelDelegateResolver(@NonNull String scheme, @NonNull DataModelResolver delegate) {
		this.delegate = Objects.requireNonNull(delegate);
		this.scheme = Objects.requireNonNull(scheme);
	}

	protected @NonNull DataModelResolver getDelegate() {
		return delegate;
	}

	@Override
	public @NonNull String getScheme() {
		return scheme;
	}

	@Override
	public boolean supports(@NonNull PdfKey pdfKey) {
		return pdfKey.getScheme().equals(scheme);
	}

	@Override
	public @NonNull String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(scheme)
				.toString();
	}

	@Override
	public @NonNull Set<URI> getFonts() {
		return getDelegate().getFonts();
	}

	@Override
	public boolean validate(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull RunContext ctx) {
		return dataModelValidate(pdfKey, tableRow, ctx);
	}

	protected boolean dataModelValidate(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull RunContext ctx) {
		// The rewrite presents the key under the delegate's scheme; the same rewrite is repeated
		// in each forwarding method below.
		return getDelegate().validate(pdfKey.withScheme("model"), tableRow, ctx);
	}

	@Override
	public @Nullable LMK tableLMK(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
		return dataModelTableLMK(pdfKey, ctx);
	}

	protected @Nullable LMK dataModelTableLMK(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
		return getDelegate().tableLMK(pdfKey.withScheme("model"), ctx);
	}

	@Override
	public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
		return dataModelResolve(pdfKey, tableRow, page, ctx);
	}

	protected @Nullable Object dataModelResolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
		return getDelegate().resolve(pdfKey.withScheme("model"), tableRow, page, ctx);
	}

	@Override
	public @Nullable String formatValue(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfValue resolvedValue, @NonNull RunContext ctx) {
		return dataModelFormatValue(pdfKey, tableRow, resolvedValue, ctx);
	}

	protected @Nullable String dataModelFormatValue(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfValue resolvedValue, @NonNull RunContext ctx) {
		// Formatting therefore follows the delegate's field-type rules, including the input's
		// boolean texts and number converters.
		return getDelegate().formatValue(pdfKey.withScheme("model"), tableRow, resolvedValue, ctx);
	}
}
