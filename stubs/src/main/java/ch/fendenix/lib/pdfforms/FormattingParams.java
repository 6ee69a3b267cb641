/*
 * Stand-in for the maker's PDF form filling library (ch.fendenix.lib.pdfforms), which cannot be had.
 * Working replacement on OpenPDF with the members the project calls.
 */
package ch.fendenix.lib.pdfforms;

import ch.fendenix.lib.pdfforms.pagenumbering.PageNumberingAlgo;
import ch.fendenix.lib.pdfforms.processing.ProcessorOperation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * What a page is filled from: the template PDF, the page numbering and the post-processing.
 * Immutable; made through {@link #newBuilder(URL, Locale)}, whose locale the stand-in does not use.
 */
public final class FormattingParams {

	private final URL pdfTemplate;
	private final PageNumberingAlgo pageNumberingAlgo;
	private final List<ProcessorOperation> postProcessors;

	private FormattingParams(Builder builder) {
		this.pdfTemplate = builder.pdfTemplate;
		this.pageNumberingAlgo = builder.pageNumberingAlgo;
		this.postProcessors = Collections.unmodifiableList(new ArrayList<>(builder.postProcessors));
	}

	public static Builder newBuilder(URL pdfTemplate, Locale locale) {
		return new Builder(pdfTemplate, locale);
	}

	public URL getPdfTemplate() {
		return pdfTemplate;
	}

	public PageNumberingAlgo getPageNumberingAlgo() {
		return pageNumberingAlgo;
	}

	public List<ProcessorOperation> getPostProcessors() {
		return postProcessors;
	}

	public static final class Builder {
		private final URL pdfTemplate;
		private PageNumberingAlgo pageNumberingAlgo;
		private final List<ProcessorOperation> postProcessors = new ArrayList<>();

		private Builder(URL pdfTemplate, Locale locale) {
			this.pdfTemplate = Objects.requireNonNull(pdfTemplate, "pdfTemplate");
		}

		public Builder withPageNumberingAlgo(PageNumberingAlgo pageNumberingAlgo) {
			this.pageNumberingAlgo = pageNumberingAlgo;
			return this;
		}

		public Builder withPostProcessors(List<ProcessorOperation> postProcessors) {
			this.postProcessors.addAll(postProcessors);
			return this;
		}

		public FormattingParams build() {
			return new FormattingParams(this);
		}
	}
}
