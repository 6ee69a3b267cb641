/*
 * Holds the state that the PDF printers share while one document is rendered: the document,
 * writer, converter context, image source and configuration, plus mutable collections and per-form
 * settings. The constructor fixes the hyphenation language and the timestamp once. The renderer
 * updates the page counters, value padding and page settings before each form is printed. Items
 * queued with addExtraItem are drained by the renderer onto further pages, and templates collected
 * here are printed after all forms. The collections are returned live, so callers change this
 * shared state directly.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf;

import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.Template;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.HyphenationAuto;
import com.lowagie.text.pdf.HyphenationEvent;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;

public class DocumentContext {

	@NonNull
	private final Document document;
	@NonNull
	private final PdfWriter writer;
	private final AbstractConverter.@NonNull ConverterContext globalConverterContext;
	@NonNull
	private final ImageSource imgSource;

	/**
	 * Overflow queue, returned as-is by getExtraItems; PdfFormRenderer copies it and clears it on
	 * each pass.
	 */
	@NonNull
	private final Collection<ExpertDisplayInfoDTO.ItemDTO> extraItems = new ArrayList<>();
	private final HyphenationAuto hypenation;
	@NonNull
	private final Collection<Template> templates = new ArrayList<>();
	/**
	 * Keyed by navigation access key, so each bookmark is created at most once per document.
	 */
	@NonNull
	private final Map<String, PdfOutline> outlines = new HashMap<>();
	/**
	 * Unmodifiable view of the configuration's map, so writes through getProperties fail.
	 */
	@NonNull
	private final Map<String, Object> properties;
	/**
	 * Fixed at construction, so repeated calls to getTimestamp return the same value.
	 */
	private final long timestamp;

	@NonNull
	private final FormRendererConfiguration configuration;

	private ExpertDisplayInfoDTO.PageSettingsDTO pageSettings = null;

	private float valuePaddingHorizontal;
	private float valuePaddingVertical;

	/**
	 * Page number within the current form; the renderer resets it to 1 and increments it for each
	 * page started automatically.
	 */
	private int formPage;
	private int formPages;

	@SuppressWarnings("ConstantConditions")
	public DocumentContext(Document document, PdfWriter writer, AbstractConverter.@NonNull ConverterContext globalConverterContext, ImageSource imgSource, FormRendererConfiguration configuration) {
		this.document = Objects.requireNonNull(document);
		this.writer = Objects.requireNonNull(writer);
		this.globalConverterContext = Objects.requireNonNull(globalConverterContext);
		this.imgSource = Objects.requireNonNull(imgSource);
		this.configuration = Objects.requireNonNull(configuration);
		// Collections.unmodifiableMap wraps the map rather than copying it, so later changes to
		// the configuration's map show through this view.
		this.properties = Collections.unmodifiableMap(configuration.getProperties());

		try {
			// Language comes from the current locale; HyphenationAuto takes a null country here
			// and requires at least 2 characters before and after a break.
			String lang = globalConverterContext.getLocalizationHelper().getCurrentLocale().getLanguage();
			hypenation = new HyphenationAuto(lang, null, 2, 2);
		} catch (LocalizationHelper.LocalizationHelperException e) {
			// Wrapped unchecked because the constructor declares no checked exceptions.
			throw new RuntimeException("hyphenation initialization failed", e);
		}

		Long timestampProvided = configuration.getTimestamp();
		// A null configured timestamp falls back to the current clock time.
		timestamp = (timestampProvided != null ? timestampProvided : System.currentTimeMillis());
	}

	@NonNull
	public Document getDocument() {
		return document;
	}

	@NonNull
	public PdfWriter getWriter() {
		return writer;
	}

	public AbstractConverter.@NonNull ConverterContext getGlobalConverterContext() {
		return globalConverterContext;
	}

	public ImageSource getImageSource() {
		return imgSource;
	}

	public @NonNull
	Collection<ExpertDisplayInfoDTO.ItemDTO> getExtraItems() {
		return extraItems;
	}

	public void addExtraItem(ExpertDisplayInfoDTO.ItemDTO item) {
		// Rejecting null here keeps the queue free of nulls, which printItems would otherwise
		// dereference.
		if (item == null)
			throw new NullPointerException("item must not be null");

		this.extraItems.add(item);
	}

	public int getFormPage() {
		return formPage;
	}

	public void setFormPage(int formPage) {
		this.formPage = formPage;
	}

	public int getFormPages() {
		return formPages;
	}

	public void setFormPages(int formPages) {
		this.formPages = formPages;
	}

	public HyphenationEvent getHyphenation() {
		return hypenation;
	}

	@NonNull
	public Collection<Template> getTemplates() {
		return templates;
	}

	/**
	 * Unlike addExtraItem, this accepts null without a check.
	 */
	public void addTemplate(Template temp) {
		templates.add(temp);
	}

	public boolean isUseBoldFonts() {
		return configuration.isUseBoldFonts();
	}

	/**
	 * Replaced by the renderer from each expert form's print padding.
	 */
	public void setValuePaddingX(float valuePaddingX) {
		valuePaddingHorizontal = valuePaddingX;
	}

	public void setValuePaddingY(float valuePaddingY) {
		valuePaddingVertical = valuePaddingY;
	}

	public float getValuePaddingX() {
		return valuePaddingHorizontal;
	}

	public float getValuePaddingY() {
		return valuePaddingVertical;
	}

	public void setPageSettings(ExpertDisplayInfoDTO.PageSettingsDTO pageSettings) {
		this.pageSettings = pageSettings;
	}

	public ExpertDisplayInfoDTO.PageSettingsDTO getPageSettings() {
		return pageSettings;
	}

	public @NonNull
	Map<String, PdfOutline> getOutlines() {
		return outlines;
	}

	public @NonNull Map<String, Object> getProperties() {
		return properties;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
