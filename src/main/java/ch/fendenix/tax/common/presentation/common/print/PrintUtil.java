package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.lib.pdfforms.Page;
import ch.fendenix.lib.pdfforms.PdfFormFiller;
import ch.fendenix.tax.common.presentation.bd.DvbTaxSession;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DokumentId;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.DvbTaxPdfFormPrinter;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfFormException;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.dto.DisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.failure.FormRendererException;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless helper for collecting form keys and for rendering and merging PDFs.
 */
@SuppressWarnings("PMD")
public final class PrintUtil {
	private static final Logger LOG = LoggerFactory.getLogger(PrintUtil.class);

	public static final String PDF_PREFIX = "tax_";
	public static final String PDF_SUFFIX = ".pdf";


	public static final String WIZARD_PRINT_BACKGROUND_FORM_KEY = "wizardprintbackground";
	private final static DokumentId[] EMPTY_DOKUMENTIDS = new DokumentId[0];
	/**
	 * Utility class.
	 */
	private PrintUtil() {
	}

	/**
	 * Iterates over all navigation elements and fetches all accessKeys of all leaf elements and returns them.
	 *
	 *
	 * @param session
	 *            A valid Tax user session.
	 *
	 * @return A valid list of FormKeys or an empty list if nothing applied.
	 */
	public static @NonNull List<FormKey> getPrintAllKeys(final @NonNull DvbTaxSession session) {
		if (session == null) {
			throw new NullPointerException("User session cannot be null.");
		}

		// iterates over top-level navigation entries
		final List<ExpertDisplayInfoDTO.NavigationDTO> navigationItems = session.getExpertNavigationItems();

		final List<FormKey> allKeys = new ArrayList<>();
		// Only entries with state 1 or 2, a print state other than 12 and the complete-print flag
		// contribute keys. The print state 12 rule is applied again at every nested level.
		for (final ExpertDisplayInfoDTO.NavigationDTO navigationDTO : navigationItems) {
			// only entries in state 1 or 2, not in print state 12 and marked for the complete print
			if (navigationDTO.getState() == 1
				|| navigationDTO.getState() == 2) {
				if (navigationDTO.getPrintState() != 12) {
					if (navigationDTO.isPrintGesamtausdruck()) {
						addSubItems(navigationDTO, allKeys);
					}
				}
			}
		}

		return allKeys;
	}

	/**
	 * Walks the navigation tree depth first and collects only leaves, meaning items whose sub-item
	 * list is null. An item with an empty, non-null list adds nothing.
	 */
	private static void addSubItems(final ExpertDisplayInfoDTO.NavigationDTO navigationDTO, final List<FormKey> items) {
		assert navigationDTO != null && items != null;

		if (navigationDTO.getSubItems() != null) {
			for (final ExpertDisplayInfoDTO.NavigationDTO item : navigationDTO.getSubItems()) {
				if (item.getPrintState() != 12) {
					addSubItems(item, items);
				}
			}
		} else {
			final FormKey key = new FormKey(navigationDTO.getAccessKey(), Mode.EXPERT);
			items.add(key);
		}
	}

	/**
	 * Preprocesses forms that will be fed to the rendering engine later.
	 *
	 * @param session A valid Tax session.
	 * @param formKeys The given list of selected FormKeys.
	 * @param locale The locale for processing.
	 * @param configuration A preliminary configuration that will be merged with new values generated during renderer
	 *                      preprocessing.
	 */
	public static List<? extends DisplayInfoDTO> prepareForms(final @NonNull DvbTaxSession session,
			final @NonNull List<FormKey> formKeys, final @NonNull Locale locale,
			final @NonNull FormRendererConfiguration configuration) {

		if (session == null) {
			throw new NullPointerException("Session cannot be null.");
		}
		if (formKeys == null) {
			throw new NullPointerException("Forms cannot be null.");
		}

		if (configuration == null) {
			throw new NullPointerException("Form rendering configuration cannot be null.");
		}

		// The wizard background is fetched at most once per call, and only when at least one
		// wizard key is present.
		boolean wizardForms = false;
		// The returned list has one entry per key, in the same order as formKeys.
		final List<DisplayInfoDTO> displayForms = new ArrayList<>(formKeys.size());

		for (final FormKey formKey : formKeys) {

			if (formKey.getType() == Mode.EXPERT) {
				final ExpertDisplayInfoDTO expertDisplayInfo = session.getExpertDisplayInfo(formKey.getKey(), locale,
						ExpertDisplayInfoDTO.MODE_PRINT);
				displayForms.add(expertDisplayInfo);

			} else {
				assert formKey.getType() == Mode.WIZARD;

				wizardForms = true;

				final WizardDisplayInfoDTO wizardDisplayInfo = session.getWizardDisplayInfo(formKey.getKey());

				displayForms.add(wizardDisplayInfo);

			}
		}

		if (wizardForms) {
			// Retrieve wizard print background
			final ExpertDisplayInfoDTO wizardBackground = session.getExpertDisplayInfo(WIZARD_PRINT_BACKGROUND_FORM_KEY, locale,
					ExpertDisplayInfoDTO.MODE_PRINT);
			// Mutates the caller's configuration, so the renderer created from it afterwards sees
			// the background.
			configuration.withWizardBackground(wizardBackground);

		}
		return displayForms;
	}

	/**
	 *
	 * @param session
	 *            A valid Tax session (must not be null).
	 * @param request
	 *            A valid Print Request (must not be null).
	 * @param out
	 *            An OutputStream for rendering.
	 */
	public static void print(final @NonNull DvbTaxSession session, final @NonNull PrintRequest request,
							 final @NonNull OutputStream out, final boolean printSyncronized) throws FormRendererException, InterruptedException {
		// Logs the elapsed milliseconds for whichever path ran.
		Calendar beforePrint = Calendar.getInstance();
		if (printSyncronized) {
			printsyncronized(session, request, out);
			Calendar afterPrint = Calendar.getInstance();
			LOG.info("SyncronizedPrint in:"+ (afterPrint.getTimeInMillis()-beforePrint.getTimeInMillis()) + " ms");
		} else {
			print(session, request, out);
			Calendar afterPrint = Calendar.getInstance();
			LOG.info("StandardPrint in:"+ (afterPrint.getTimeInMillis()-beforePrint.getTimeInMillis()) + " ms");
		}
	}

	/**
	 *
	 * @param session
	 *            A valid Tax session (must not be null).
	 * @param request
	 *            A valid Print Request (must not be null).
	 * @param out
	 *            An OutputStream for rendering.
	 */
	private static void print(final @NonNull DvbTaxSession session, final @NonNull PrintRequest request,
							final @NonNull OutputStream out) throws FormRendererException, InterruptedException {
		Objects.requireNonNull(session, "User session cannot be null.");
		Objects.requireNonNull(request, "Print request cannot be null.");
		Objects.requireNonNull(out, "Output stream cannot be null.");

		// Must run before the renderer is created, because prepareForms may add the wizard
		// background to this configuration.
		final FormRendererConfiguration configuration = request.getConfiguration();
		final List<? extends DisplayInfoDTO> displayForms = prepareForms(session, request.getFormKeys(),
				request.getConverterContext().getLocalizationHelper().getCurrentLocale(), configuration);

		final FormRenderer r = FormRendererFactory.createRenderEngine(configuration, 0,
				request.getConverterContext(), request.getImageSource());

		final ProgressListener progressListener = request.getProgressListener();
		if (progressListener != null) {
			r.addProgressListener(progressListener);
		}
		r.render(displayForms, out);

		try {
			out.flush();
		} catch (java.io.IOException e) {
			throw new FormRendererException("Error flushing output", e);
		}
	}

	/**
	 *
	 * @param session
	 *            A valid Tax session (must not be null).
	 * @param request
	 *            A valid Print Request (must not be null).
	 * @param out
	 *            An OutputStream for rendering.
	 */
	private synchronized static void printsyncronized(final @NonNull DvbTaxSession session, final @NonNull PrintRequest request,
							 final @NonNull OutputStream out) throws FormRendererException, InterruptedException {
		Objects.requireNonNull(session, "User session cannot be null.");
		Objects.requireNonNull(request, "Print request cannot be null.");
		Objects.requireNonNull(out, "Output stream cannot be null.");

		final FormRendererConfiguration configuration = request.getConfiguration();
		final List<? extends DisplayInfoDTO> displayForms = prepareForms(session, request.getFormKeys(),
				request.getConverterContext().getLocalizationHelper().getCurrentLocale(), configuration);

		final FormRenderer r = FormRendererFactory.createRenderEngine(configuration, 0,
				request.getConverterContext(), request.getImageSource());

		final ProgressListener progressListener = request.getProgressListener();
		if (progressListener != null) {
			r.addProgressListener(progressListener);
		}
		r.render(displayForms, out);

		try {
			out.flush();
		} catch (java.io.IOException e) {
			throw new FormRendererException("Error flushing output", e);
		}
	}

	public static File mergeIntoTempFile(final @Nullable PdfReader pdfFormReader, final
										 @Nullable PdfReader engineFormReader) throws IOException, FileNotFoundException {
		// Created in the default temp directory. A null reader is skipped, so either input may be
		// absent.
		final File mergedFile = File.createTempFile(PDF_PREFIX, PDF_SUFFIX);
		final Document copyDoc = new Document();
		try {
			final PdfCopy copy = new PdfCopy(copyDoc, new FileOutputStream(mergedFile));

			copyDoc.open();
			if (pdfFormReader != null) {
				append(pdfFormReader, copy);
			}
			if (engineFormReader != null) {
				append(engineFormReader, copy);
			}
			if (pdfFormReader == null && engineFormReader == null) {
				// A PDF needs at least one page, so an empty input yields a single blank page.
				copy.addPage(copyDoc.getPageSize(), 0);
			}

		} finally {
			// Closing the document also finishes the PDF written to the temp file.
			copyDoc.close();
		}
		return mergedFile;
	}

	private static void append(final @NonNull PdfReader reader, final @NonNull PdfCopy copy) throws IOException {
		final int pages = reader.getNumberOfPages();
		// PDF page numbers start at 1.
		for (int page = 1; page <= pages; page++) {
			copy.addPage(copy.getImportedPage(reader, page));
		}
		// Releases the copy's hold on this reader before closing it. Each reader can be appended
		// only once.
		copy.freeReader(reader);
		reader.close();
	}

	public static @NonNull
	File printMixed(
		final DvbTaxSession session,
		final PdfPrinterInput input,
		final List<PrintEntry> printEntries,
		final ImageSource imageSource,
		final LocalizationHelper localizationHelper,
		final FormRendererConfiguration rendererConfiguration,
		final File targetDirectory
	) throws PdfFormException, IOException, MalformedURLException, InterruptedException, FileNotFoundException {

		// The page order of the result is all PDF-form pages first, then all engine-rendered
		// pages. Either part may be null when it has nothing to print.
		final PdfReader pdfFormReader = createPdfFromForms(input, printEntries);

		final PdfReader engineFormReader =
			createPdfFromEngine(session, localizationHelper, imageSource, printEntries, rendererConfiguration);

		final File mergedTempFile = mergeIntoTempFile(pdfFormReader, engineFormReader);

		tryClose(pdfFormReader);
		tryClose(engineFormReader);

		final File pdfFile = File.createTempFile(PDF_PREFIX, PDF_SUFFIX, targetDirectory);
		// createTempFile has already created an empty file at the target, so the move has to
		// replace it.
		Files.move(mergedTempFile.toPath(), pdfFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

		return pdfFile;
	}

	private static void tryClose(final @Nullable PdfReader reader) {
		if (reader != null) {
			reader.close();
		}
	}

	/**
	 * Renders Engine Forms to PDF.
	 *
	 * @param session
	 *            Session with relation to the business data model.
	 * @param localizationHelper
	 *            A localization helper as the basis for translations.
	 * @param imageSource
	 *            Will deliver image data to the renderer.
	 * @param printEntries
	 *            The parts to print.
	 * @return A PDF representation of all forms (or null if there is no valid forms to print).
	 */
	public static @Nullable
	PdfReader createPdfFromEngine(
		final DvbTaxSession session,
		final LocalizationHelper localizationHelper,
		final ImageSource imageSource,
		final List<PrintEntry> printEntries,
		final @NonNull FormRendererConfiguration rendererConfig
	) throws InterruptedException, IOException {
		// Only entries that are enabled and have a form key are rendered. If none qualify, null is
		// returned so the caller can skip this part.
		final List<FormKey> keys = new ArrayList<>(printEntries.size());
		for (final PrintEntry printEntry : printEntries) {
			if (printEntry.isFormularEnabled() && printEntry.getFormKey() != null) {
				keys.add(printEntry.getFormKey());
			}
		}
		if (keys.isEmpty()) {
			return null;
		}

		final AbstractConverter.ConverterContext ctx = new AbstractConverter.ConverterContext(
			localizationHelper,
			Objects.requireNonNull(session.getDataModel()),
			null
		);
		final PrintRequest printRequest = new PrintRequest(ctx, imageSource)
			.withFormKeys(keys)
			.withConfiguration(rendererConfig);

		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			print(session, printRequest, os);
		} catch (final FormRendererException e) {
			// Rethrown unchecked so that this method only declares IO and interruption failures.
			throw new IllegalStateException("Error printing " + Arrays.toString(printEntries.toArray()), e);
		}

		os.flush();
		final byte[] bytes = os.toByteArray();
		return new PdfReader(bytes);
	}

	/**
	 * Assembles the pdf-forms as one PDF per document and returns them.
	 *
	 * @param input the parameter wrapper object
	 * @param printEntries the print entries
	 * @return The PDF bytes per document (or an empty map if there are no pdf-forms).
	 * @throws PdfFormException     Assembling the pdf-form failed
	 * @throws IOException          Could not read a file or write PDF to a ByteStream
	 * @throws MalformedURLException url is malformed
	 */
	public static @NonNull
	Map<DokumentId, byte[]> createPdfFromFormsPerDokument(final @NonNull PdfPrinterInput input,
														  final @NonNull Collection<PrintEntry> printEntries)
			throws PdfFormException, IOException, MalformedURLException {

		final List<PdfForm> pdfForms = new ArrayList<>(printEntries.size());
		for (final PrintEntry printEntry : printEntries) {
			if (printEntry.isFormularEnabled() && printEntry.getPageList() != null) {
				pdfForms.addAll(printEntry.getPageList());
			}
		}

		// No enabled entry with a page list means there is nothing to assemble. The empty map
		// returned is immutable.
		if (pdfForms.isEmpty()) {
			return Collections.emptyMap();
		}

		final DvbTaxPdfFormPrinter printer = new DvbTaxPdfFormPrinter();
		final MultiValuedMap<DokumentId, Page> pages = printer.createPages(input.withPdfForms(pdfForms));

		// Sorting first means that, within each merged group, page collections are added in
		// ascending DokumentId order.
		ArrayList<DokumentId> dokumentIds = new ArrayList<>(pages.keySet());
		Collections.sort(dokumentIds);
		ArrayListValuedHashMap<DokumentId, Page> groupedByDokLN = new ArrayListValuedHashMap<>(pages.size());


		for (DokumentId dokumentId : dokumentIds) {
			Collection<Page> currentPages = pages.get(dokumentId);
			// Regroups by document and LN document only. Ids that differ in any other field end up
			// in one output PDF.
			groupedByDokLN.putAll(new DokumentId(dokumentId.getDokument(), dokumentId.getLnDokument()), currentPages);
		}


		// HashMap, so the iteration order of the documents is not defined.
		Map<DokumentId, byte[]> result = new HashMap<>();
		for (DokumentId dokumentId : groupedByDokLN.keySet()) {
			List<Page> pageList = new ArrayList<>(groupedByDokLN.get(dokumentId));
			PdfFormFiller pdfFormFiller = new PdfFormFiller();
			byte[] pdfFormBytes = pdfFormFiller.createPDF(pageList, true);
			result.put(dokumentId, pdfFormBytes);
		}
		return result;
	}

	/**
	 * Assembles all pdf-forms as a PDF and returns the result.
	 *
	 * @param input        the parameter wrapper object
	 * @param printEntries the print entries
	 * @return A reader to access the contents (or null if there are no pdf-forms).
	 * @throws PdfFormException     Assembling the pdf-form failed
	 * @throws IOException          Could not read a file or write PDF to a ByteStream
	 * @throws MalformedURLException url is malformed
	 */
	public static @Nullable
	PdfReader createPdfFromForms(final @NonNull PdfPrinterInput input, final @NonNull Collection<PrintEntry> printEntries)
			throws PdfFormException, IOException, MalformedURLException {
		final List<PdfForm> pdfForms = new ArrayList<>(printEntries.size());
		for (final PrintEntry printEntry : printEntries) {
			if (printEntry.isFormularEnabled() && printEntry.getPageList() != null) {
				pdfForms.addAll(printEntry.getPageList());
			}
		}

		if (pdfForms.isEmpty()) {
			return null;
		}

		final DvbTaxPdfFormPrinter printer = new DvbTaxPdfFormPrinter();
		final MultiValuedMap<DokumentId, Page> pages = printer.createPages(input.withPdfForms(pdfForms));


		// One combined PDF with the pages in ascending DokumentId order, unlike the per-document
		// variant.
		final List<Page> pageList = flattenPagesSorted(pages);
		final PdfFormFiller pdfFormFiller = new PdfFormFiller();
		final byte[] pdfFormBytes = pdfFormFiller.createPDF(pageList, true);
		return new PdfReader(pdfFormBytes);
	}

	/**
	 * Concatenates the pages of all keys in ascending key order. Within a key, pages keep the
	 * order the map gives them.
	 */
	public static @NonNull
	List<Page> flattenPagesSorted(final @NonNull MultiValuedMap<DokumentId, Page> pages) {
		final List<Page> result = new ArrayList<>(pages.size());
		final List<DokumentId> keys = new ArrayList<>(pages.keySet());
		Collections.sort(keys);
		for (final DokumentId key : keys) {
			result.addAll(pages.get(key));
		}

		return result;
	}
}
