/*
 * Prints the "Beleg" receipt form followed by the "Steuer" wizard page through
 * BatchPrintHelper.printForms. The receipt's background PDF is found through the thread's context
 * class loader under the configured print class path, and the receipt texts come from a resource
 * set stored through TmoAdmin on a started application server. The result must be two pages: the
 * receipt, carrying its background, the computed 4900 and the copy mark "Kopie", and then the
 * wizard page carrying the hint without the copy mark. The context class loader is restored in a
 * finally block so later tests run with their own loader.
 */
package ch.fendenix.tax.common.presentation.common.util;

import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.pageTexts;
import static ch.fendenix.tax.common.presentation.common.print.PrintTestSupport.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.ApplicationServerTestSupport;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.bd.TmoAdmin;
import ch.fendenix.tax.common.presentation.common.print.PrintFormItem;
import ch.fendenix.tax.standin.EngineSession;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchPrintHelperTest {

	@TempDir
	Path dir;

	/** The receipt background, in the German folder below the print class path "print". */
	private ClassLoader printClasspath() throws Exception {
		// Writes the background as print/de/beleg.pdf inside the temporary folder and points
		// KEY_PRINT_CLASSPATH at "print". The returned loader's root is that folder, with the
		// test's loader as parent, so a lookup of print/de/beleg.pdf resolves to the new file.
		Path file = Files.createDirectories(dir.resolve("print/de")).resolve("beleg.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file.toFile()));
		document.open();
		document.add(new Paragraph("Belegvorlage"));
		document.close();
		ApplicationConfig.getInstance().setProperty(ApplicationConfig.KEY_PRINT_CLASSPATH, "print");
		return new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader());
	}

	@Test
	void printsTheReceiptAndTheWizardPagesAsACopy() throws Exception {
		EngineSession session = session("Steuer.Einkommen", new BigDecimal("5000"));
		ApplicationServerTestSupport.startServer();
		Properties texts = new Properties();
		texts.setProperty("label.print.kopie", "Kopie");
		texts.setProperty("label.hinweis", "Hinweis");
		// Stores the copy mark and hint texts as the belege_de resource set, under a versioned
		// file name.
		ConfigHelper.createImplementation(TmoAdmin.class).setResources("belege_de", texts, "belege_de-1.0.0.properties");

		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// The swap must come before printForms, because that is when the background is looked
			// up through the context loader.
			thread.setContextClassLoader(printClasspath());
			BatchPrintHelper.printForms(session, new PrintFormItem("Beleg"), List.of("Steuer"), Locale.GERMAN, true, false, out);
		} finally {
			thread.setContextClassLoader(previous);
		}

		String[] pages = pageTexts(out.toByteArray());
		assertEquals(2, pages.length);
		assertTrue(pages[0].contains("Belegvorlage") && pages[0].contains("4900") && pages[0].contains("Kopie"), pages[0]);
		assertTrue(pages[1].contains("Hinweis") && !pages[1].contains("Kopie"), pages[1]);
	}
}
