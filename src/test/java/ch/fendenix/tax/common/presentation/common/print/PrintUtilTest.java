/*
 * Checks PDF printing of engine sessions built by PrintTestSupport.session. Each test renders into
 * memory and inspects the result, either as text per page through pageTexts or as raw page content
 * through PdfReader. The cases are: a print-all run whose child table overflows onto a second page
 * with its page numbers, a wizard page printed on its background after the expert form, the same
 * pair rendered straight through a FormRenderer, a very long wizard text, and where an imported
 * PDF page lands inside its image box. The print and request helpers share the fixed German TEXTS
 * table, so printed labels come from it unless a test builds its own ConverterContext.
 */
package ch.fendenix.tax.common.presentation.common.print;

import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.NO_IMAGES;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.pageTexts;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.session;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.presentation.common.Mode;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.standin.EngineSession;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class PrintUtilTest {

	private static final LocalizationHelper TEXTS = texts(Locale.GERMAN,
		"label.total", "Steuerbetrag", "label.seite", "Seite @docpage@ von @docpages@", "col.name", "Kind",
		"title.steuer", "Steuerseite", "title.section", "Abschnitt", "label.hinweis", "Hinweis",
		"label.link", "Verweis", "label.button", "Knopf", "label.background", "Hintergrund");

	/**
	 * Collects the whole PDF in memory so that pageTexts or a PdfReader can read it back.
	 */
	private static byte[] print(EngineSession session, PrintRequest request) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintUtil.print(session, request, out, true);
		return out.toByteArray();
	}

	/**
	 * Base request with the German texts, the session's checked data model and no images; each
	 * test adds its keys or listener through the with... methods and prints the request they
	 * return.
	 */
	private static PrintRequest request(EngineSession session) {
		return new PrintRequest(new AbstractConverter.ConverterContext(TEXTS, session.checkedDataModel(), null), NO_IMAGES);
	}

	@Test
	void printAllPrintsComputedValuesAndContinuesTheTableOnAnExtraPage() throws Exception {
		EngineSession session = session("Steuer.Einkommen", new BigDecimal("5000"), "Steuer.Kinder.1.Name", "Anna",
			"Steuer.Kinder.2.Name", "Ben", "Steuer.Kinder.3.Name", "Carl", "Steuer.Kinder.4.Name", "Dora");

		// For this session, print-all yields exactly one key, "Steuer#", and it is of the EXPERT
		// type.
		List<FormKey> keys = PrintUtil.getPrintAllKeys(session);
		assertEquals(List.of("Steuer#"), keys.stream().map(FormKey::getKey).toList());
		assertEquals(Mode.EXPERT, keys.get(0).getType());

		// With four children the table holds Anna, Ben and Carl on page 1, and Dora moves to page
		// 2 under a repeated "Kind" header. The 4900 is the amount the model computes from the
		// 5000 income.
		String[] pages = pageTexts(print(session, request(session).withFormKeys(keys)));
		assertEquals(2, pages.length);
		assertTrue(pages[0].contains("Steuerbetrag") && pages[0].contains("4900"), pages[0]);
		assertTrue(pages[0].contains("Anna") && pages[0].contains("Carl") && !pages[0].contains("Dora"), pages[0]);
		assertTrue(pages[1].contains("Kind") && pages[1].contains("Dora") && !pages[1].contains("Carl"), pages[1]);
		assertTrue(pages[0].contains("Seite 1 von 2") && pages[1].contains("Seite 2 von 2"), pages[0] + pages[1]);
	}

	@Test
	void wizardPagePrintsOnItsBackgroundAfterTheExpertForm() throws Exception {
		EngineSession session = session("Steuer.Einkommen", new BigDecimal("700"));
		List<Integer> rendered = new ArrayList<>();

		// The listener gets one index per rendered form, in order: 0 for the expert form, then 1
		// for the wizard form.
		String[] pages = pageTexts(print(session, request(session).withExpertKeys("Steuer").withWizardKeys("Steuer")
			.withProgressListener(rendered::add)));

		assertEquals(List.of(0, 1), rendered);
		assertEquals(2, pages.length);
		String wizard = pages[1];
		// The wizard page must show its background, title, section, the computed 600 (from the 700
		// income), the hint and the link, but never the button label "Knopf".
		for (String text : new String[] { "Hintergrund", "Steuerseite", "Abschnitt", "Steuerbetrag", "600", "Hinweis", "Verweis" }) {
			assertTrue(wizard.contains(text), text + " missing in " + wizard);
		}
		assertFalse(wizard.contains("Knopf"), wizard);
	}

	@Test
	void aWizardPageWithoutBackgroundStartsANewPageAfterTheExpertForm() throws Exception {
		EngineSession session = session("Steuer.Einkommen", new BigDecimal("700"));
		// Bypasses PrintUtil and hands the expert display in MODE_PRINT and the wizard display to
		// a PDF renderer together. The wizard title "Steuerseite" must then appear only on page 2,
		// not on the expert page.
		FormRenderer renderer = FormRendererFactory.createRenderEngine(new FormRendererConfiguration(), FormRendererFactory.TYPE_PDF,
			new AbstractConverter.ConverterContext(TEXTS, session.checkedDataModel(), null), NO_IMAGES);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		renderer.render(List.of(session.getExpertDisplayInfo("Steuer", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_PRINT), session.getWizardDisplayInfo("Steuer")), out);

		String[] pages = pageTexts(out.toByteArray());
		assertEquals(2, pages.length);
		assertFalse(pages[0].contains("Steuerseite"), pages[0]);
		assertTrue(pages[1].contains("Steuerseite"), pages[1]);
	}

	@Test
	void aLongWizardTextPrints() throws Exception {
		EngineSession session = session("Steuer.Einkommen", new BigDecimal("700"));
		// "Hinweis " repeated 500 times gives a 4000-character hint; it is the only label this
		// context knows.
		LocalizationHelper longText = texts(Locale.GERMAN, "label.hinweis", "Hinweis ".repeat(500));
		PrintRequest request = new PrintRequest(new AbstractConverter.ConverterContext(longText, session.checkedDataModel(), null), NO_IMAGES);

		// Only wizard keys are requested, so page 0 is the wizard page itself.
		String[] pages = pageTexts(print(session, request.withWizardKeys("Steuer")));
		assertTrue(pages[0].contains("Hinweis Hinweis"), pages[0]);
	}

	@Test
	void aPdfPageImageLiesInItsItemBoxMeasuredFromTheTop() throws Exception {
		// The model below has a single A4-sized expert form, 210 by 297, with one image box at x
		// 20, y 20, 50 wide and 30 high, whose file is a PDF.
		TestApplicationConfig.install();
		EngineSession session = new EngineSession(Engine.createEngine("""
			<model-root name="bild">
			  <logic-model><module name="Anhang"><value name="Betrag"/></module></logic-model>
			  <wizard-display-model><w-form name="Anhang"/></wizard-display-model>
			  <expert-display-model>
			    <e-navigation name="Anhang" stateItems="Anhang.Betrag"/>
			    <e-form name="Anhang" width="210" height="297">
			      <e-image x="20" y="20" width="50" height="30" fileName="beilage.pdf"/>
			    </e-form>
			  </expert-display-model>
			</model-root>
			""", null, false));
		ByteArrayOutputStream beilage = new ByteArrayOutputStream();
		Document document = new Document(new Rectangle(100, 60));
		PdfWriter.getInstance(document, beilage);
		document.open();
		document.add(new Paragraph("Beilage"));
		document.close();
		PrintRequest request = new PrintRequest(new AbstractConverter.ConverterContext(TEXTS, session.checkedDataModel(), null),
			name -> beilage.toByteArray());

		PdfReader reader = new PdfReader(print(session, request.withExpertKeys("Anhang")));
		// Finds the first "1 0 0 1 x y cm" translation in page 1's content, which is where the
		// imported page is placed. ISO-8859-1 maps each content byte to exactly one char.
		Matcher placed = Pattern.compile("1 0 0 1 (\\S+) (\\S+) cm").matcher(new String(reader.getPageContent(1), "ISO-8859-1"));
		assertTrue(placed.find());
		// PDF y runs up from the bottom edge, so the box top sits at the page height minus 20 in
		// pixels. The box's lower-left corner is then a further 30 lower: height − toPixel(20) −
		// toPixel(30). Its x is toPixel(20).
		float top = reader.getPageSize(1).getHeight() - ExpertDisplayUtil.toPixel("20");
		assertEquals(ExpertDisplayUtil.toPixel("20"), Float.parseFloat(placed.group(1)), 0.01);
		assertEquals(top - ExpertDisplayUtil.toPixel("30"), Float.parseFloat(placed.group(2)), 0.01);
	}
}
