/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms;

import java.util.Objects;

/**
 * One AcroForm field of a template, known by its fully qualified name. Equal and ordered by name.
 */
public final class PdfField implements Comparable<PdfField> {

	private final String name;

	public PdfField(String name) {
		this.name = Objects.requireNonNull(name, "name");
	}

	public String getName() {
		return name;
	}

	@Override
	public int compareTo(PdfField other) {
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PdfField && name.equals(((PdfField) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
