/*
 * Renders a list of forms into one PDF with com.lowagie. render builds the document, the writer, a
 * shared DocumentContext and an ItemPrinterFactory, then dispatches each form by type. Expert
 * forms print positioned items on a first page, on overflow pages and as repeated headers through
 * a page event. Wizard forms print a title table and flowed item printers. The watermark, reverse
 * flag and outline flag are instance fields set per form before its render call and read by
 * printWatermark and the page event. Collected templates print last, then the document and writer
 * close while the caller's stream stays open.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.print.FormRenderer;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.ItemPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.ItemPrinterFactory;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.expert.Template;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.DisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class PdfFormRenderer extends FormRenderer {

	/**
	 * Point size of the diagonal watermark text.
	 */
	private static final int WATERMARK_FONT_SIZE = 32;

	/**
	 * Both are recreated on each public render call, and the private helpers require them to be
	 * set first.
	 */
	private ItemPrinterFactory printerFactory = null;
	private DocumentContext documentContext = null;

	/**
	 * A null or empty value means no watermark is drawn.
	 */
	private String watermark = null;
	private boolean printOutline;
	/**
	 * Inverts ApplicationConfig's choice of drawing the watermark over or under the content.
	 */
	private boolean reverseWatermarkOverText = false;

	public PdfFormRenderer(FormRendererConfiguration configuration, AbstractConverter.@NonNull ConverterContext converterContext, ImageSource imgSource) {
		super(configuration, converterContext, imgSource);
	}

	@Override
	public void render(List<? extends DisplayInfoDTO> forms, OutputStream os) throws FormRendererException, InterruptedException {
		if (forms == null)
			throw new NullPointerException("Forms list cannot be null.");

		if (os == null)
			throw new NullPointerException("Output stream cannot be null.");

		FormRendererConfiguration configuration = getConfiguration();

		try {
			Document document = new Document();
			PdfWriter writer = PdfWriter.getInstance(document, os);
			if (configuration.isOpenOutlineByDefault()) {
				writer.setViewerPreferences(PdfWriter.PageModeUseOutlines);
			}

			// Leaves os open when the writer closes, so the caller owns the stream.
			writer.setCloseStream(false);

			documentContext = new DocumentContext(document, writer, getConverterContext(), getImageSource(), configuration);
			printerFactory = new ItemPrinterFactory(documentContext);

			// Zero-based index of the form just finished, passed to the progress listeners.
			int i = 0;

			for (DisplayInfoDTO form : forms) {
				// Checked before each form; Thread.interrupted clears the flag before the
				// exception is thrown.
				handleInterrupted();

				if (form instanceof ExpertDisplayInfoDTO) {
					String name = ((ExpertDisplayInfoDTO) form).getName();
					// Only a form named exactly "Barcode" is exempt from the copy watermark.
					boolean isBarcodePage = name.equals("Barcode");
					if (configuration.isCopyWatermark() && !isBarcodePage) {
						this.watermark = getConverterContext().getLocalizationHelper().translate("label.print.kopie");
					} else {
						// With copy watermarking off, or on the Barcode page, the configured
						// watermark is used, which may be null.
						this.watermark = configuration.getWatermark();
					}

					this.reverseWatermarkOverText = ((ExpertDisplayInfoDTO) form).isReverseWatermarkOverText();
					this.printOutline = configuration.isPrintOutline();

					render(document, writer, (ExpertDisplayInfoDTO) form);
				}
				else if (form instanceof WizardDisplayInfoDTO) {
					// Wizard forms never get a watermark or an outline entry.
					this.watermark = null;
					this.printOutline = false;
					WizardDisplayInfoDTO.FormItemDTO formItem = ((WizardDisplayInfoDTO) form).getFormItemDTO();
					ExpertDisplayInfoDTO wizardBackground = configuration.getWizardBackground();
					// The background is printed only while printState is below 10; at exactly 10
					// control drops to the else-if, and above 10 neither branch runs and the
					// wizard render returns at once.
					if (wizardBackground != null && formItem.getPrintState() < 10) {
						render(document, writer, wizardBackground);
					} else if (writer.getPageEvent() != null && formItem.getPrintState() <= 10) {
						// Leaves the previous form's page so its header items do not repeat here.
						writer.setPageEvent(null);
						document.newPage();
					}

					render(document, (WizardDisplayInfoDTO) form);
				}
				else {
					// Any other DisplayInfoDTO subtype aborts the whole document.
					throw new FormRendererException("Invalid form type: " + form.getClass());
				}

				notifyProgressListeners(i++);
			}

			// Templates print only after every form, when all pages already exist.
			for (Template templ : documentContext.getTemplates()) {
				printerFactory.getPrinter(templ).print();
			}

			document.close();
			writer.close();
		} catch (DocumentException | LocalizationHelper.LocalizationHelperException e) {
			throw new FormRendererException("pdf printing failed", e);
		}
	}

	private void render(Document document, PdfWriter writer, ExpertDisplayInfoDTO form) throws FormRendererException {
		final ExpertDisplayInfoDTO.PageSettingsDTO page = form.getPageSize();
		// The size is set before open or newPage so the form's first page uses it.
		sizeDocumentNextPages(document, page);

		documentContext.setValuePaddingX(form.getValuePrintPaddingX());
		documentContext.setValuePaddingY(form.getValuePrintPaddingY());

		// Clearing the previous form's page event before newPage stops its onStartPage from
		// printing its header items on this form's first page.
		writer.setPageEvent(null);
		// The first form opens the document, which starts page 1; later forms start a fresh page.
		if (!document.isOpen()) {
			document.open();
		} else {
			document.newPage();
		}

		// Counters restart for this form; formPages is left at 1 here.
		documentContext.setFormPage(1);
		documentContext.setFormPages(1);
		documentContext.setPageSettings(page);

		String accessKey = form.getAccessKey();
		// Outline entries are added only for access keys not yet bookmarked, after locating the
		// matching node in the navigation tree.
		if (printOutline) {
			Map<String, PdfOutline> outlines = documentContext.getOutlines();

			if (!outlines.containsKey(accessKey)) {
				ExpertDisplayInfoDTO.NavigationDTO navigationDTO = retrieveNavigationDTO(form.getNavigationItems(), accessKey);

				if (navigationDTO != null) {
					processOutline(outlines, writer, navigationDTO);
				}
			}
		}

		// Drawn before the background and items, so with under-text drawing they cover it.
		printWatermark(document, writer);

		ExpertDisplayInfoDTO.ImageDTO image = form.getPrintBackground();
		if (image != null) {
			printerFactory.getPrinter(image).print();
		}

		final List<ExpertDisplayInfoDTO.ItemDTO> items = form.getItems();
		// Each page started automatically from here on increments formPage and reprints the
		// watermark, the extra-page background and the items flagged for extra or all pages.
		writer.setPageEvent(new PdfPageEventHelper() {
			@Override
			public void onStartPage(PdfWriter w, Document doc) {
				try {
					documentContext.setFormPage(documentContext.getFormPage() + 1);
					printWatermark(document, writer);

					final ExpertDisplayInfoDTO.ImageDTO extraBackground = form.getExtraPagesBackground();
					if (extraBackground != null) {
						printerFactory.getPrinter(extraBackground).print();
					}

					printItems(items, ExpertDisplayInfoDTO.OUTPUT_EXTRA_PAGES | ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES);
				} catch (FormRendererException e) {
					// Wrapped unchecked because the callback cannot throw checked exceptions.
					throw new RuntimeException("can't print page header", e);
				}
			}

			@Override
			public void onEndPage(PdfWriter w, Document doc) {
			}
		});

		// First-page pass: an item prints if its print mode shares a bit with FIRST_PAGE or
		// ALL_PAGES.
		printItems(items, ExpertDisplayInfoDTO.OUTPUT_FIRST_PAGE | ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES);

		final ExpertDisplayInfoDTO.PageSettingsDTO extraPage = form.getExtraPagesSize();
		// The extra page size applies only to pages started after this point.
		sizeDocumentNextPages(document, extraPage);

		// Each pass copies, then clears the queue before printing, so items queued during printing
		// go onto the next page; the loop ends once a pass queues nothing.
		while (!documentContext.getExtraItems().isEmpty()) {
			document.newPage();

			Collection<ExpertDisplayInfoDTO.ItemDTO> toPrint = new ArrayList<>();
			toPrint.addAll(documentContext.getExtraItems());
			documentContext.getExtraItems().clear();

			// A mode of -1 prints every item regardless of its print mode.
			printItems(toPrint, -1);
		}

		// Last-page items land on whichever page is current after the overflow pages.
		printItems(form.getItems(), ExpertDisplayInfoDTO.OUTPUT_LAST_PAGE);
	}

	private void sizeDocumentNextPages(Document document, final ExpertDisplayInfoDTO.PageSettingsDTO page) {
		document.setPageSize(new Rectangle(page.getWidth(), page.getHeight()));

		// A non-positive margin keeps the document's current value; for example, marginLeft 0
		// keeps the previous left margin.
		document.setMargins(
				page.getMarginLeft() > 0 ? page.getMarginLeft() : document.leftMargin(),
				page.getMarginRight() > 0 ? page.getMarginRight() : document.rightMargin(),
				page.getMarginTop() > 0 ? page.getMarginTop() : document.topMargin(),
				page.getMarginBottom() > 0 ? page.getMarginBottom() : document.bottomMargin());
	}

	/**
	 * Returns a cached outline when present; otherwise it builds the parent chain first, up to the
	 * root outline. A node without a description key reuses its parent's outline, and every result
	 * is cached under its access key.
	 */
	private PdfOutline processOutline(Map<String, PdfOutline> outlines, PdfWriter writer, ExpertDisplayInfoDTO.NavigationDTO navigationDTO) throws FormRendererException {
		String accessKey = navigationDTO.getAccessKey();

		PdfOutline outline = outlines.get(accessKey);
		if (outline != null) {
			return outline;
		}

		ExpertDisplayInfoDTO.NavigationDTO parentNavigationDTO = navigationDTO.getParent();
		PdfOutline parentOutline;
		PdfContentByte cb = writer.getDirectContent();
		if (parentNavigationDTO == null) {
			parentOutline = cb.getRootOutline();
		} else {
			parentOutline = processOutline(outlines, writer, parentNavigationDTO);
		}

		String descriptionKey = navigationDTO.getDescriptionKey();
		if (descriptionKey == null) {
			outline = parentOutline;
		} else {
			String description;
			try {
				List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> addOns = navigationDTO.getDesciptionAddOns();
				description = getConverterContext().getLocalizationHelper().translate(navigationDTO.getDescriptionKey(), addOns != null ? addOns.toArray() : null);
			} catch (LocalizationHelper.LocalizationHelperException e) {
				throw new FormRendererException("Failed to translate form description.", e);
			}

			// Since this runs after open or newPage, the bookmark points to the page where the
			// form starts.
			int crtPage = writer.getCurrentPageNumber();

			outline = new PdfOutline(parentOutline,
				PdfAction.gotoLocalPage(crtPage, new PdfDestination(crtPage), writer), description);
		}

		outlines.put(accessKey, outline);

		return outline;
	}

	/**
	 * Depth-first search where the first match wins; the asserts run only when assertions are
	 * enabled.
	 */
	private ExpertDisplayInfoDTO.@Nullable NavigationDTO retrieveNavigationDTO(@NonNull List<ExpertDisplayInfoDTO.NavigationDTO> navigationItems, @NonNull String accessKey) {
		assert accessKey != null;
		assert navigationItems != null;

		for (ExpertDisplayInfoDTO.NavigationDTO item : navigationItems) {
			if (item.getAccessKey().equals(accessKey)) {
				return item;
			}

			List<ExpertDisplayInfoDTO.NavigationDTO> subItems = item.getSubItems();

			if (subItems != null) {
				ExpertDisplayInfoDTO.NavigationDTO result = retrieveNavigationDTO(subItems, accessKey);
				if (result != null) {
					return result;
				}
			}
		}

		return null;
	}

	private void render(Document document, WizardDisplayInfoDTO form) throws FormRendererException {
		WizardDisplayInfoDTO.FormItemDTO formItem = form.getFormItemDTO();

		// Forms with printState above 10 print nothing.
		if (formItem.getPrintState() > 10)
			return;

		printTitle(document, formItem);

		List<?> items = formItem.getChildren();
		if (items == null) {
			return;
		}

		for (Object obj : items) {
			// Children are cast unchecked, so every child must be an AbstractItemDTO.
			WizardDisplayInfoDTO.AbstractItemDTO item = (WizardDisplayInfoDTO.AbstractItemDTO) obj;

			// Items with state 12 are skipped.
			if (12 != item.getState()) {
				ItemPrinter<WizardDisplayInfoDTO.AbstractItemDTO> printer = printerFactory.getPrinter(item);
				printer.print(0, 0);
			}
		}
	}

	private void printTitle(Document document, WizardDisplayInfoDTO.FormItemDTO formItem) throws FormRendererException {
		try {
			String titleKey = formItem.getHeader();
			if (titleKey != null) {
				Object[] args = WizardLabelAddOnHelper.getReplacements(formItem.getLabelAddOns(), getConverterContext());
				String title = getConverterContext().getLocalizationHelper().translate(titleKey, args);

				// Bold 14-point Helvetica, placed in a full-width single-cell table with a light
				// gray background and 12 points of spacing after it.
				BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
				Font f = new Font(bf, 14, Font.BOLD);
				Paragraph p = new Paragraph(title, f);
				PdfPCell cell = new PdfPCell(p);
				cell.setPaddingBottom(5);
				cell.setBackgroundColor(Color.LIGHT_GRAY);

				PdfPTable table = new PdfPTable(1);
				table.setWidthPercentage(100);
				table.addCell(cell);
				table.setSpacingAfter(12);

				// A wizard form can be the first form, so the document may not be open yet.
				if (!document.isOpen())
					document.open();

				document.add(table);
			}
		} catch (LocalizationHelper.LocalizationHelperException e) {
			throw new FormRendererException("can't translate title", e);
		} catch (IOException e) {
			throw new FormRendererException("title printing failed", e);
		}
	}

	private void printItems(Collection<ExpertDisplayInfoDTO.ItemDTO> items, final int mode) throws FormRendererException {
		for (ExpertDisplayInfoDTO.ItemDTO item : items) {
			// For example, an item flagged only for the last page shares no bit with FIRST_PAGE or
			// ALL_PAGES and is skipped.
			if (mode < 0 || (item.getPrintMode() & mode) != 0) {
				ItemPrinter<ExpertDisplayInfoDTO.ItemDTO> printer = printerFactory.getPrinter(item);
				printer.print(0, 0);
			}
		}
	}

	/**
	 * Draws the text at 0.7 gray, centered on the current page size and rotated 45 degrees.
	 */
	private void printWatermark(Document document, PdfWriter writer) throws FormRendererException {
		if (watermark == null || watermark.length() < 1) {
			return;
		}

		try {
			BaseFont bf = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);

			// the application configuration decides whether the watermark is printed over or under the text content,
			// the form can reverse that setting
			Boolean isWatermarkOverText = ApplicationConfig.getInstance().isPrintWatermarkOverText();
			if (reverseWatermarkOverText) {
				isWatermarkOverText = !isWatermarkOverText;
			}

			PdfContentByte content;
			// Direct content draws over the page's text, while the under-content layer draws
			// beneath it.
			if (isWatermarkOverText) {
				content = writer.getDirectContent();
			} else {
				content = writer.getDirectContentUnder();
			}

			content.saveState();

			// gray level (0.0 = black; 1.0 = white)
			content.setGrayFill(0.7f);
			content.beginText();
			content.setFontAndSize(bf, WATERMARK_FONT_SIZE);

			Rectangle pageSize = document.getPageSize();
			content.showTextAligned(Element.ALIGN_CENTER, watermark, pageSize.getWidth() / 2, pageSize.getHeight() / 2, 45);

			content.endText();
			content.restoreState();
		} catch (DocumentException | IOException e) {
			throw new FormRendererException("can't print watermark", e);
		}
	}

	private void handleInterrupted() throws InterruptedException {
		if (Thread.interrupted()) {
			throw new InterruptedException("Current thread interrupted.");
		}
	}
}
