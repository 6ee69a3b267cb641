/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * One filled copy of a template: the field values and the font files they need. Filled into the
 * template by {@link PdfFormFiller}.
 */
public class Page {

	private final FormattingParams formattingParams;
	private final Map<String, String> fields = new LinkedHashMap<>();
	private final Set<URI> fonts = new LinkedHashSet<>();

	public Page(FormattingParams formattingParams) {
		this.formattingParams = Objects.requireNonNull(formattingParams, "formattingParams");
	}

	public FormattingParams getFormattingParams() {
		return formattingParams;
	}

	/**
	 * Adds font files the field values need; a font given again is kept once.
	 */
	public void embedFontFiles(Set<URI> fontFiles) {
		fonts.addAll(fontFiles);
	}

	/**
	 * Sets a field's value; a later value for the same field replaces the earlier one.
	 */
	public void putField(String fieldName, String value) {
		fields.put(fieldName, value);
	}

	public Map<String, String> getFields() {
		return Collections.unmodifiableMap(fields);
	}

	public Set<URI> getFonts() {
		return Collections.unmodifiableSet(fonts);
	}
}
