/*
 * Prints a checkbox marker for a boolean data-model value: the value is fetched through a wrapped
 * model resolver with raw localization, then compared with a fixed condition, giving one marker
 * string on a match and another otherwise. Two nested subclasses fix the condition to true or
 * false.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CheckboxResolver extends DataModelDelegateResolver {
	private final Boolean condition;

	private final String markerMatch;
	private final String markerMismatch;

	private CheckboxResolver(@NonNull String scheme, boolean condition, @NonNull String markerMatch, @NonNull String markerMismatch) {
		super(scheme, new DataModelResolver(DataModelResolver.Localization.RAW_VALUE));
		this.condition = condition;

		this.markerMatch = Objects.requireNonNull(markerMatch);
		this.markerMismatch = Objects.requireNonNull(markerMismatch);
	}

	@Override
	public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
		Object value = dataModelResolve(pdfKey, tableRow, page, ctx);

		// Only a Boolean equal to the condition matches; null, a missing item or a non-Boolean
		// such as the string "true" all yield the mismatch marker.
		if(condition.equals(value)) {
			return markerMatch;
		} else {
			return markerMismatch;
		}
	}

	public static class CheckboxTrueResolver extends CheckboxResolver {
		public CheckboxTrueResolver(@NonNull String scheme, @NonNull String markerMatch, @NonNull String markerMismatch) {
			super(scheme, true, markerMatch, markerMismatch);
		}

		/**
		 * With these defaults a true value prints "X" and anything else prints an empty string.
		 */
		public CheckboxTrueResolver() {
			this("bool-true", "X", "");
		}
	}

	public static class CheckboxFalseResolver extends CheckboxResolver {
		public CheckboxFalseResolver(@NonNull String scheme, @NonNull String markerMatch, @NonNull String markerMismatch) {
			super(scheme, false, markerMatch, markerMismatch);
		}

		public CheckboxFalseResolver() {
			this("bool-false", "X", "");
		}
	}
}
