/*
 * Identifies a document by two numbers plus a prefix and suffix sort key, and defines one total
 * order over them: prefix, then dokument, then lnDokument, then suffix. Instances are immutable;
 * the with-methods return new copies, and equality and hashing use the same four fields as the
 * ordering.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;

public class DokumentId implements Serializable, Comparable<DokumentId> {

	private static final long serialVersionUID = 3679451942473455066L;

	@NonNull
	private final String sortKeyPrefix;

	private final int dokument;

	private final int lnDokument;

	@NonNull
	private final String sortKeySuffix;

	public DokumentId(int dokument, int lnDokument) {
		this("", dokument, lnDokument, "");
	}

	public DokumentId(@NonNull String sortKeyPrefix, int dokument, int lnDokument, @NonNull String sortKeySuffix) {
		// Null keys are rejected here with a NullPointerException, so compareTo and hashCode can
		// rely on both strings being present.
		this.sortKeyPrefix = Objects.requireNonNull(sortKeyPrefix);
		this.dokument = dokument;
		this.lnDokument = lnDokument;
		this.sortKeySuffix = Objects.requireNonNull(sortKeySuffix);
	}

	@NonNull
	public DokumentId withSortKeyPrefix(@NonNull String sortKeyPrefix) {
		Objects.requireNonNull(sortKeyPrefix);
		return new DokumentId(sortKeyPrefix, getDokument(), getLnDokument(), getSortKeySuffix());
	}

	@NonNull
	public DokumentId withSortKeySuffix(@NonNull String sortKeySuffix) {
		Objects.requireNonNull(sortKeySuffix);
		return new DokumentId(getSortKeyPrefix(), getDokument(), getLnDokument(), sortKeySuffix);
	}

	@Override
	public int compareTo(@NonNull DokumentId o) {
		// Fields compare in this order, so the prefix outranks the numbers: an id with prefix "a"
		// and dokument 9 sorts before one with prefix "b" and dokument 1.
		return new CompareToBuilder()
			.append(getSortKeyPrefix(), o.getSortKeyPrefix())
			.append(getDokument(), o.getDokument())
			.append(getLnDokument(), o.getLnDokument())
			.append(getSortKeySuffix(), o.getSortKeySuffix())
			.build();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof DokumentId)) {
			return false;
		}

		// Equality follows compareTo, keeping equals consistent with the ordering for sorted
		// collections; hashCode covers the same four fields.
		return this.compareTo((DokumentId) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getSortKeyPrefix(), getDokument(), getLnDokument(), getSortKeySuffix());
	}

	@Override
	public String toString() {
		// Values are appended without field names.
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append(sortKeyPrefix)
			.append(dokument)
			.append(lnDokument)
			.append(sortKeySuffix)
			.build();
	}

	@NonNull
	public String getSortKeyPrefix() {
		return sortKeyPrefix;
	}

	public int getDokument() {
		return dokument;
	}

	public int getLnDokument() {
		return lnDokument;
	}

	@NonNull
	public String getSortKeySuffix() {
		return sortKeySuffix;
	}
}
