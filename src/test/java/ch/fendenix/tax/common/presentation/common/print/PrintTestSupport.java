package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.presentation.common.util.ImageSource;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;
import ch.fendenix.tax.standin.EngineSession;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * A small tax model and what the print tests share. Steuer.Total = Einkommen - Abzug (default 100);
 * the expert form Steuer shows the total, a page label on all pages and the table Kinder with 3 rows
 * on its first page; the form Beleg (not in the complete print) lies on the background beleg.pdf;
 * the wizard page Steuer has a section, a line break, a label, a link and a button. The image
 * variant is "belege".
 */
public final class PrintTestSupport {

	public static final String MODEL = """
		<model-root name="print">
		  <logic-model>
		    <module name="Steuer">
		      <value name="Einkommen"/>
		      <value name="Abzug" default="100"/>
		      <calc name="Total"><rel-ref name="Einkommen"/><rel-ref name="Abzug"/><minus/></calc>
		      <bool name="Ledig"/>
		      <table name="Kinder"><text name="Name"/></table>
		    </module>
		    <module name="Stammdaten"><text name="ImageVariant" default="belege"/></module>
		  </logic-model>
		  <wizard-display-model>
		    <w-form name="Steuer" header="title.steuer">
		      <w-section header="title.section"><w-col-def width="200"/><w-col-def width="200"/>
		        <w-row><w-label name="label.total"/><w-item value="Steuer.Total"/></w-row>
		      </w-section>
		      <w-br/>
		      <w-label name="label.hinweis"/>
		      <w-link name="label.link" URI="http://localhost/"/>
		      <w-button name="label.button" URI="next"/>
		    </w-form>
		  </wizard-display-model>
		  <expert-display-model>
		    <e-navigation name="Steuer" descKey="nav.steuer" stateItems="Steuer.Einkommen"/>
		    <e-navigation name="Beleg" stateItems="Steuer.Einkommen" printGesamtausdruck="false"/>
		    <e-form name="Steuer" width="210" height="297">
		      <e-font name="Helvetica" size="10"/>
		      <e-label x="150" y="285" width="50" height="6" key="label.seite" printItem="allpages"/>
		      <e-label x="10" y="10" width="60" height="6" key="label.total"/>
		      <e-value x="80" y="10" width="40" height="6" value="Steuer.Total"/>
		      <e-table x="10" y="30" width="100" height="30" headerHeight="6" rows="3" extraPagesRows="10"
		          rowHeight="6" value="Steuer.Kinder" readonly="true">
		        <e-table-col title="col.name" width="60" value="Steuer.Kinder.Name"/>
		      </e-table>
		    </e-form>
		    <e-form name="Beleg" width="210" height="297" pdf="beleg.pdf" pdfPage="1">
		      <e-font name="Helvetica" size="10"/>
		      <e-value x="80" y="10" width="40" height="6" value="Steuer.Total"/>
		    </e-form>
		    <e-form name="wizardprintbackground" width="210" height="297">
		      <e-font name="Helvetica" size="10"/>
		      <e-label x="10" y="280" width="100" height="6" key="label.background"/>
		    </e-form>
		  </expert-display-model>
		</model-root>
		""";

	/** Image source of a model that names no images. */
	public static final ImageSource NO_IMAGES = name -> {
		throw new FileNotFoundException(name);
	};

	private PrintTestSupport() {
	}

	public static Engine engine() throws Exception {
		TestApplicationConfig.install();
		return Engine.createEngine(MODEL, null, false);
	}

	/** A session on the model with the given values entered (key, value, key, value ...). */
	public static EngineSession session(Object... keysAndValues) throws Exception {
		EngineSession session = new EngineSession(engine());
		session.update(values(keysAndValues), true);
		return session;
	}

	public static Map<String, ModelItemDTO> values(Object... keysAndValues) {
		Map<String, ModelItemDTO> values = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			ModelItemDTO item = new ModelItemDTO(keysAndValues[i + 1]);
			item.setTouched();
			values.put((String) keysAndValues[i], item);
		}
		return values;
	}

	/** Translates the given keys (key, text, key, text ...) for one locale. */
	public static LocalizationHelper texts(Locale locale, String... keysAndTexts) {
		Object[][] contents = new Object[keysAndTexts.length / 2][];
		for (int i = 0; i < contents.length; i++) {
			contents[i] = new Object[] { keysAndTexts[2 * i], keysAndTexts[2 * i + 1] };
		}
		ResourceBundle bundle = new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return contents;
			}
		};
		ResourceBundleManager manager = new ResourceBundleManager() {
			@Override
			protected ResourceBundle getResourceBundle(Locale l) {
				return bundle;
			}
		};
		return new LocalizationHelper(manager, locale) {
		};
	}

	/** The text of every page of a PDF, one string per page. */
	public static String[] pageTexts(byte[] pdf) throws IOException {
		return pageTexts(new PdfReader(pdf));
	}

	/** The text of every page, one string per page; closes the reader. */
	public static String[] pageTexts(PdfReader reader) throws IOException {
		try {
			PdfTextExtractor extractor = new PdfTextExtractor(reader);
			String[] pages = new String[reader.getNumberOfPages()];
			for (int i = 0; i < pages.length; i++) {
				pages[i] = extractor.getTextFromPage(i + 1);
			}
			return pages;
		} finally {
			reader.close();
		}
	}
}
