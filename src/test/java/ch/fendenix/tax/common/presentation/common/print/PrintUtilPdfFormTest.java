/*
 * Prints filled PDF form templates through PrintUtil. createPdfFromForms fills a template, built
 * on the fly, from a session's data model. printMixed puts such forms before the engine's expert
 * forms in one file. The session, translated texts and resolvers are rebuilt before each test, and
 * templates and output go to a temporary directory.
 */
package ch.fendenix.tax.common.presentation.common.print;

import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.NO_IMAGES;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.pageTexts;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.session;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.pdfforms.pagenumbering.PageNumberingAlgo;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfFormException;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfPrinterInput;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.CheckboxResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.DataModelResolver;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.LabelResolver;
import ch.fendenix.tax.common.printing.PrintEntry;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.standin.EngineSession;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintUtilPdfFormTest {

	private static final LocalizationHelper TEXTS = texts(Locale.GERMAN,
		"label.total", "Steuerbetrag", "label.seite", "Seite @docpage@ von @docpages@", "col.name", "Kind");

	@TempDir
	Path dir;

	private EngineSession session;

	private PdfPrinterInput input;

	@BeforeEach
	void setUp() throws Exception {
		// Einkommen 5000 with the model's Abzug of 100 gives Total 4900; the three children fill a
		// template that has only two row slots.
		session = session("Steuer.Einkommen", new BigDecimal("5000"), "Steuer.Ledig", Boolean.TRUE,
			"Steuer.Kinder.1.Name", "Anna", "Steuer.Kinder.2.Name", "Ben", "Steuer.Kinder.3.Name", "Carl");
		// The resolvers are expected to fill the template's model:, label: and bool-true: fields.
		input = new PdfPrinterInput(session.checkedDataModel(), session.getLogicModel(), List.of(), TEXTS,
			new PageNumberingAlgo() {
			}, List.of(new DataModelResolver(DataModelResolver.Localization.LOCALIZED_TEXT), new LabelResolver(),
				new CheckboxResolver.CheckboxTrueResolver()), new FormRendererConfiguration());
	}

	/** A one-page template with a text field per name; two row slots of Steuer.Kinder. */
	private URL template() throws Exception {
		File file = dir.resolve("template.pdf").toFile();
		Document document = new Document();
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
		document.open();
		document.add(new Paragraph("Formular"));
		String[] fields = { "label:label.total", "model:Steuer.Total", "bool-true:Steuer.Ledig",
			"model:Steuer.Kinder.Name.1", "model:Steuer.Kinder.Name.2" };
		for (int i = 0; i < fields.length; i++) {
			// Each field sits 30 points below the one before, so y is 700, 670, 640, 610 and 580
			// for the five fields; each is 300 wide and 20 high.
			float y = 700 - 30 * i;
			writer.addAnnotation(new TextField(writer, new Rectangle(100, y, 400, y + 20), fields[i]).getTextField());
		}
		document.close();
		return file.toURI().toURL();
	}

	private PrintEntry formEntry(URL template) {
		// An enabled entry printed from the form alone, without a form key; the engine entry of
		// the mixed test is the other way round.
		return new PrintEntry("title.formular", true, List.of(PdfForm.newBuilder(template).build()), null);
	}

	@Test
	void fillsTheTemplateAndContinuesTheRowsOnAnotherCopy() throws Exception {
		String[] pages = pageTexts(PrintUtil.createPdfFromForms(input, List.of(formEntry(template()))));

		// Carl has no third slot, so the rows continue on a second copy of the template.
		assertEquals(2, pages.length);
		for (String page : pages) {
			// Each copy repeats the fixed fields: the title text, the label, the total and the X
			// of the true checkbox.
			assertTrue(page.contains("Formular") && page.contains("Steuerbetrag") && page.contains("900.00")
				&& page.contains("X"), page);
		}
		assertTrue(pages[0].contains("Anna") && pages[0].contains("Ben") && !pages[0].contains("Carl"), pages[0]);
		assertTrue(pages[1].contains("Carl") && !pages[1].contains("Anna"), pages[1]);
	}

	@Test
	void printMixedPutsTheFilledFormsBeforeTheEngineForms() throws Exception {
		PrintEntry engineEntry = new PrintEntry("title.steuer", true, null, new FormKey("Steuer#", Mode.EXPERT));

		File pdf = PrintUtil.printMixed(session, input, List.of(formEntry(template()), engineEntry), NO_IMAGES, TEXTS,
			new FormRendererConfiguration(), dir.toFile());

		// printMixed writes its file into the given directory.
		assertEquals(dir.toFile(), pdf.getParentFile());
		String[] pages = pageTexts(Files.readAllBytes(pdf.toPath()));
		// The two form copies come first, then the one-page Steuer expert form, whose page label
		// counts only its own page.
		assertEquals(3, pages.length);
		assertTrue(pages[0].contains("Formular") && pages[1].contains("Carl"), pages[0] + pages[1]);
		assertTrue(pages[2].contains("Seite 1 von 1") && pages[2].contains("4900"), pages[2]);
	}

	@Test
	void aMissingTemplateFailsNamingTheForm() throws Exception {
		URL missing = dir.resolve("missing.pdf").toUri().toURL();

		PdfFormException e = assertThrows(PdfFormException.class,
			() -> PrintUtil.createPdfFromForms(input, List.of(formEntry(missing))));
		// The failure names the template file that could not be read.
		assertTrue(e.getMessage().contains("missing.pdf"), e.getMessage());
	}

	@Test
	void printMixedWithNothingEnabledGivesOneBlankPage() throws Exception {
		// A disabled entry prints nothing.
		PrintEntry off = new PrintEntry("title.steuer", false, null, new FormKey("Steuer#", Mode.EXPERT));
		File pdf = PrintUtil.printMixed(session, input, List.of(off), NO_IMAGES, TEXTS, new FormRendererConfiguration(), dir.toFile());
		// With nothing enabled, the file still holds exactly one page.
		assertEquals(1, new PdfReader(Files.readAllBytes(pdf.toPath())).getNumberOfPages());
	}
}
