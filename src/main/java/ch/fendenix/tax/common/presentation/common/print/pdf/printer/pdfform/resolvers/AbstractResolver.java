/*
 * Base for resolvers identified by a scheme string: it checks the scheme at construction, answers
 * supports by exact scheme equality with a PdfKey, keeps an unmodifiable copy of the font URIs and
 * gives a default text form of resolved values. Subclasses add resolution on top.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfValue;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class AbstractResolver implements Resolver {

	/**
	 * A scheme must be non-empty and contain only ASCII letters, digits, hyphen, plus and dot;
	 * "model" and "bool-true" pass, while "a b" throws.
	 */
	private static final Pattern SCHEME_PATTERN = Pattern.compile("^[a-zA-Z0-9\\-+.]+$");

	private final @NonNull String scheme;
	private final @NonNull Set<URI> fonts;

	protected AbstractResolver(@NonNull String scheme) {
		this(scheme, Collections.emptySet());
	}

	protected AbstractResolver(@NonNull String scheme, @NonNull Set<URI> fonts) {
		Objects.requireNonNull(scheme);
		Objects.requireNonNull(fonts);
		if(!SCHEME_PATTERN.matcher(scheme).matches()) {
			throw new IllegalArgumentException("Invalid scheme pattern: " + scheme);
		}
		this.scheme = Objects.requireNonNull(scheme);
		// The set is copied before wrapping, so later changes to the caller's set do not show
		// here.
		this.fonts = Collections.unmodifiableSet(new HashSet<>(fonts));
	}

	@Override
	public @NonNull String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(scheme)
				.toString();
	}

	@Override
	public boolean supports(@NonNull PdfKey pdfKey) {
		return pdfKey.getScheme().equals(scheme);
	}

	@Override
	public final @NonNull String getScheme() {
		return scheme;
	}

	@Override
	public @NonNull Set<URI> getFonts() {
		return fonts;
	}

	@Override
	public @Nullable String formatValue(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfValue resolvedValue, @NonNull RunContext ctx) {
		final Object value = resolvedValue.getValue();
		// A null value becomes an empty string rather than the text "null".
		if (value == null) {
			return "";
		}
		return String.valueOf(value);
	}
}
