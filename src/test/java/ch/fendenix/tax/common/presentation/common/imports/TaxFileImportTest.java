/*
 * Imports a saved tax file, a Java-serialized map of keys to ModelItemDTOs, through ImportUtil
 * with TaxFileImporter. The settings rename old keys to the model's keys, and the model's import
 * marks decide which values come over. With a session, the imported values are calculated. Without
 * one, the test instead reads the map returned when the model's item info is passed.
 */
package ch.fendenix.tax.common.presentation.common.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.standin.EngineSession;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * ImportUtil with TaxFileImporter as main importer: an earlier tax file (a saved data model) into an
 * engine-backed session.
 */
class TaxFileImportTest {

	/**
	 * einkommen, abzug and konto.betrag are marked import=true. kinder, marked emptycase, comes
	 * over into the session but not into a pre-initialized file, and neu has no mark and stays
	 * empty.
	 */
	private static final String MODEL = """
		<?xml version="1.0" encoding="ISO-8859-1"?>
		<!DOCTYPE EngineDTO.dtd>
		<model-root name="taxfileimport">
		<logic-model>
		  <module name="p" title="Person">
		    <value name="einkommen" pKey="E" import="true"/>
		    <value name="abzug" pKey="A" import="true"/>
		    <value name="kinder" pKey="K" import="emptycase"/>
		    <value name="neu" pKey="N"/>
		    <calc name="netto" pKey="NE"><abs-ref name="p.einkommen"/><abs-ref name="p.abzug"/><minus/></calc>
		    <table name="konto">
		      <value name="betrag" pKey="KB#" import="true"/>
		    </table>
		    <table-sum name="total" pKey="T" ref="konto.betrag"/>
		  </module>
		</logic-model>
		<wizard-display-model>
		</wizard-display-model>
		<expert-display-model>
		</expert-display-model>
		</model-root>
		""";

	/**
	 * p.lohn becomes p.einkommen, and saldo in any konto row becomes betrag.
	 */
	private static final String SETTINGS = """
		p.lohn=p.einkommen
		p.konto.saldo=p.konto.betrag
		""";

	private static EngineSession session() throws Exception {
		TestApplicationConfig.install();
		return new EngineSession(Engine.createEngine(MODEL, null, false));
	}

	private static ImportUtil importUtil() throws IOException {
		Properties settings = new Properties();
		settings.load(new StringReader(SETTINGS));
		return new ImportUtil(new ImportConfig(settings, TaxFileImporter.class));
	}

	private static ByteArrayInputStream taxFile(Object... keysAndValues) throws IOException {
		Map<String, ModelItemDTO> saved = new HashMap<>();
		// Takes pairs of key and value; a null value is saved as an item holding null.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			saved.put((String) keysAndValues[i], new ModelItemDTO(keysAndValues[i + 1]));
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(saved);
		}
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	@Test
	void taxFileValuesLandInTheSessionUnderTheirNewKeysAndAreCalculated() throws Exception {
		EngineSession session = session();
		importUtil().doImport(taxFile(
			"p.lohn", new BigDecimal("80000"),
			"p.abzug", new BigDecimal("5000"),
			"p.kinder", new BigDecimal("2"),
			"p.neu", new BigDecimal("1"),
			"p.konto.3.saldo", new BigDecimal("100"),
			"p.konto.4.saldo", null), session, null, false);

		assertEquals(new BigDecimal("80000"), session.getModelItem("p.einkommen").getValue());
		// The old key itself is not kept.
		assertNull(session.getModelItem("p.lohn"));
		assertEquals(new BigDecimal("2"), session.getModelItem("p.kinder").getValue());
		// netto = einkommen - abzug = 80000 - 5000 = 75000, so the import was calculated.
		assertEquals(75000.0, ((Number) session.getModelItem("p.netto").getValue()).doubleValue());
		assertEquals(new BigDecimal("100"), session.getModelItem("p.konto.3.betrag").getValue());
		// Row 4 saved null and yields no item.
		assertNull(session.getModelItem("p.konto.4.betrag"));
		// total sums konto.betrag over the rows, here only row 3 with 100.
		assertEquals(100.0, ((Number) session.getModelItem("p.total").getValue()).doubleValue());
		ModelItemDTO neu = session.getModelItem("p.neu");
		// neu has no import mark, so its value from the file is not taken over.
		assertTrue(neu == null || neu.getValue() == null);
	}

	@Test
	void aPreInitializedFileKeepsOnlyWhatIsImportedInAllCases() throws Exception {
		Map<String, ModelItemDTO> imported = importUtil().doImport(
			taxFile("p.abzug", new BigDecimal("5000"), "p.kinder", new BigDecimal("2")),
			null, session().getLogicModelItemsInfo(), null, true);
		assertEquals(new BigDecimal("5000"), imported.get("p.abzug").getValue());
		// kinder, which the first test imports into the session, is dropped here.
		assertEquals(1, imported.size());
	}

	@Test
	void aSavedCalendarValuePassesTheClassFilter() throws Exception {
		Map<String, ModelItemDTO> imported = importUtil().doImport(taxFile("p.abzug", Calendar.getInstance()),
			null, session().getLogicModelItemsInfo(), null, true);
		// A saved Calendar is read back as a Calendar.
		assertTrue(imported.get("p.abzug").getValue() instanceof Calendar);
	}

	@Test
	void aStreamThatIsNoTaxFileIsRefusedAndClosed() throws Exception {
		EngineSession session = session();
		boolean[] closed = {false};
		// A plain text stream that records whether the importer closes it.
		ByteArrayInputStream in = new ByteArrayInputStream("p.abzug=5000".getBytes()) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		ImportException e = assertThrows(ImportException.class, () -> importUtil().doImport(in, session, null, false));
		// The refusal carries the message key error.import.taxfile, and the stream is closed even
		// on failure.
		assertEquals("error.import.taxfile", e.getMessageKey());
		assertTrue(closed[0]);
	}
}
