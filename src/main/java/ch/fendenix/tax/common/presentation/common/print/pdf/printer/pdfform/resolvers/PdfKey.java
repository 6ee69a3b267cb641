/*
 * Turns a form-field name from a PDF template into a URI of the form scheme:/path?args#row and
 * exposes its parts to the resolvers. parseSimpleUri is the usual entry point: it strips trailing
 * "_n" suffixes, defaults the scheme to model, and moves a trailing numeric path segment into the
 * fragment as the table row. The constructors read that fragment into pdfRow, so a non-numeric
 * fragment fails at construction. Equality and hashing use only the URI, never the source string.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PdfKey implements Serializable {

    /** Default is Model */
    public static final String MODEL_SCHEME = "model";
    /**
     * Rows parsed from templates start at 1, so 0 marks a key outside any table.
     */
    public static final int NOT_A_ROW = 0;
    private static final long serialVersionUID = 3408625917118445832L;
    private static final Logger LOG = LoggerFactory.getLogger(PdfKey.class);

    private static final char SCHEME_SEPARATOR_CHAR = ':';
    /**
     * The greedy first group keeps everything up to the last "." that is followed only by digits,
     * so "/a.b.12" splits into "/a.b" and "12".
     */
    private static final Pattern ROWNUM_FRAGMENT_EXTRACTOR = Pattern.compile("^(.*)\\.(\\d+)$");

    private final @NonNull URI uri;

    /**
     * Original string this key was parsed from, if any.
     */
    private final @Nullable String sourceString;

    /**
     * Row number parsed from the uri fragment, or {@link #NOT_A_ROW} if there is no fragment.
     */
    private final int pdfRow;


    public PdfKey(@NonNull URI uri) {
        this(uri, null);
    }

    public PdfKey(@NonNull URI uri, @Nullable String sourceString) {
        this.uri = Objects.requireNonNull(uri);
        this.pdfRow = parseFragmentAsRowNum(uri);
        this.sourceString = sourceString;
    }


    public static @NonNull PdfKey parseSimpleUri(
        @NonNull String simpleUri) {
        Objects.requireNonNull(simpleUri);

        // trailing table index numbers in the PDF template are stripped
        String cleanUri = simpleUri.replaceAll("(_\\d+)*$", "");
        // For "x.y_1_2" the whole "_1_2" run is removed, giving "x.y". Any change is logged as a
        // warning, but the cleaned name is what gets used.
        if (! cleanUri.equals(simpleUri)) {
            LOG.warn("Naming bug: {}", simpleUri);
        }

        URI uri = null;
        try {
            // Only the first ":" separates the scheme, and a "/" is inserted so the URI is
            // hierarchical. "select:foo?1" becomes "select:/foo?1", with path "/foo" and query
            // "1".
            int schemeSeparatorIdx = cleanUri.indexOf(SCHEME_SEPARATOR_CHAR);

            if (schemeSeparatorIdx == -1) {
                uri = URI.create("model:/" + cleanUri);
            } else {
                String scheme = cleanUri.substring(0, schemeSeparatorIdx);
                String path = cleanUri.substring(schemeSeparatorIdx + 1);
                uri = URI.create(scheme + ":/" + path);
            }
        } catch (IllegalArgumentException ignored) {
            // URI.create reports bad syntax with an IllegalArgumentException; the one thrown here
            // carries the raw template name.
            IllegalArgumentException readabilityEx = new IllegalArgumentException("invalid syntax: " + simpleUri);
            throw readabilityEx;
        }

        // Template syntax puts the row before the query. "select:foo.2?1" has the path "/foo.2"
        // and becomes "select:/foo?1#2", which is row 2.
        Matcher matcher = ROWNUM_FRAGMENT_EXTRACTOR.matcher(uri.getPath());
        if (matcher.matches()) {
            String pathWithoutRownum = matcher.group(1);
            String rowNumText = matcher.group(2);
            try {
                int rowNum = Integer.parseInt(rowNumText);
                // A row of 0 or below is rejected. This exception, and a NumberFormatException
                // from an over-long digit run, are both rewrapped by the catch below.
                if (rowNum <= NOT_A_ROW) {
                    throw new IllegalArgumentException("row number must be positive: " + rowNum);
                }

                uri = URI.create(buildUriString(uri.getScheme(), pathWithoutRownum, uri.getQuery(), rowNum));
            } catch (Exception nfe) {
                IllegalArgumentException readabilityEx = new IllegalArgumentException("Not a valid row number in fragment: " + simpleUri, nfe);
                throw readabilityEx;
            }
        }

        return new PdfKey(uri, simpleUri);
    }

    private static @NonNull String buildUriString(@NonNull String scheme, @NonNull String path, @Nullable String resolverArgs, @Nullable Integer rowNum) {
        // The path still begins with "/", so scheme "model", path "/foo.bar" and row 3 give
        // "model:/foo.bar#3".
        String uriString = scheme + ":" + path + (resolverArgs == null ? "" : "?" + resolverArgs) + "#" + rowNum;
        return uriString;
    }

    /**
     * @return row-number as stored in {@link #pdfRow}
     * @see #pdfRow
     */
    private int parseFragmentAsRowNum(@NonNull URI uri) {
        String fragment = uri.getFragment();
        if (fragment == null) {
            return NOT_A_ROW;
        }

        // a fragment is assumed to be a numeric row number; anything else throws

        return Integer.parseInt(fragment);
    }

    public @NonNull URI getUri() {
        return uri;
    }

    public int getPdfRow() {
        return pdfRow;
    }
    public boolean isTableKey() {
        // True for any nonzero row, so a key built directly from a URI that has a numeric fragment
        // also counts as a table key.
        return pdfRow != NOT_A_ROW;
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append(uri)
            .append(getPdfRow())
            .append(sourceString)
            .toString();
    }

    /**
     * Only the uri is compared, see also {@link #hashCode()}
     * - ignores source (unchecked) string match
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PdfKey pdfKey = (PdfKey) o;
        return new EqualsBuilder()
            .append(uri, pdfKey.uri)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(uri)
            .toHashCode();
    }

    public @NonNull String getScheme() {
        return uri.getScheme();
    }

    public @NonNull String getPath() {
        // Drops the single leading "/" that parseSimpleUri adds, so "model:/foo.bar#3" yields
        // "foo.bar".
        return uri.getPath().startsWith("/") ? uri.getPath().substring(1) : uri.getPath();
    }

    public @Nullable String getResolverArgs() {
        return uri.getQuery();
    }

    public @NonNull PdfKey withScheme(@NonNull String scheme) {
        URI newUri = null;
        try {
            // Path, query and fragment carry over, so the row survives. The source string does not
            // carry over, but equals ignores it anyway.
            newUri = new URI(scheme, uri.getUserInfo(), uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Could not change scheme: " + scheme + " in uri " + uri, e);
        }

        return new PdfKey(newUri);
    }
}
