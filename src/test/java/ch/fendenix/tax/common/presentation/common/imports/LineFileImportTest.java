package ch.fendenix.tax.common.presentation.common.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * The line importers (AbstractImporter family) reading line files through a main importer as an
 * application writes one: it hands each module to its sub-importer.
 */
class LineFileImportTest {

	/** The application's main importer: module 100001 as a module, 100002 and 100004 as tables. */
	public static class LineFileImporter extends AbstractImporter {

		private final SimpleModuleImporter person;
		private final SimpleTableContentImporter konto;
		private final SimpleSubsystemTableContentImporter beleg;

		public LineFileImporter(ImportContext ctx) {
			super(ctx);
			person = new SimpleModuleImporter(ctx);
			konto = new SimpleTableContentImporter(ctx);
			beleg = new SimpleSubsystemTableContentImporter(ctx);
			// Fills the first # of Beleg.#.Zeile.#.Betrag, giving keys under Beleg.7.
			beleg.setDokumentIndex(7);
		}

		@Override
		protected void importField(int key, String line) {
			doImport(key, line);
		}

		@Override
		protected void importModule(int key) throws ImportException, IOException {
			switch (key) {
				case 100001 -> person.importSubsystem();
				case 100002 -> konto.importSubsystem();
				case 100004 -> beleg.importSubsystem();
				// Any other top-level module is skipped whole; 100009 in the first test lands
				// here, so its Name line is dropped.
				default -> overReadNext();
			}
		}
	}

	private static Map<String, ModelItemDTO> importLines(String lines) throws Exception {
		Properties settings = new Properties();
		// Type numbers, as the tests show them: 1 is text, 12 a date, 3 an amount in cents, 2 a
		// whole number, 13 is left out and 99 is refused.
		settings.load(new StringReader("""
			100001;150=Person.Name=1
			100001;151=Person.Geburtstag=12
			100001;152=Person.Einkommen=3
			100001;153=Person.Kuerzel=13
			100001;154=Person.Code=99
			100002;200=Konto.#.Saldo=3
			100002;201=Konto.#.Bank=1
			100004;300=Beleg.#.Zeile.#.Betrag=2
			"""));
		ImportContext ctx = new ImportContext(new HashMap<>(), new HashMap<>(),
			new ImportConfig(settings, LineFileImporter.class), new HashMap<>(), null, false);
		ctx.setYear(2024);
		ctx.setReader(new BufferedReader(new StringReader(lines)));
		// The importer reads from the context's reader, and the results collect in the context's
		// new data model.
		new LineFileImporter(ctx).doImport(null);
		return ctx.getNewDataModel();
	}

	@Test
	void simpleModuleImporterImportsFieldsOfItsModuleAndSkipsNestedModules() throws Exception {
		Map<String, ModelItemDTO> model = importLines("""
			1
			100001
			150;0;M\\u00fcller
			151;0;1226
			1
			100003
			150;0;Nested
			2
			152;0;1'234'50
			2
			1
			100009
			150;0;Unknown
			2
			""");
		assertEquals("Müller", model.get("Person.Name").getValue());
		assertTrue(model.get("Person.Name").isTouched());
		// 1226 with context year 2024 gives 26 December 2024, read in the application's time zone.
		assertEquals(LocalDate.of(2024, 12, 26),
			((Date) model.get("Person.Geburtstag").getValue()).toInstant().atZone(ApplicationConfig.TIMEZONE.toZoneId()).toLocalDate());
		// 1'234'50 drops its apostrophes to 123450 and, as type 3, counts cents, giving 1234.5.
		assertEquals(1234.5, model.get("Person.Einkommen").getValue());
		// The nested 100003 and the unknown 100009 added nothing, leaving only Name, Geburtstag
		// and Einkommen.
		assertEquals(3, model.size());
	}

	@Test
	void simpleTableContentImporterGivesEachSubsystemTheNextCell() throws Exception {
		Map<String, ModelItemDTO> model = importLines("""
			1
			100002
			200;0;12345
			201;0;UBS
			2
			1
			100002
			200;0;500
			2
			""");
		// Each 100002 module fills the next row, counted from 90000; 12345 cents is 123.45.
		assertEquals(123.45, model.get("Konto.90000.Saldo").getValue());
		assertEquals("UBS", model.get("Konto.90000.Bank").getValue());
		assertEquals(5.0, model.get("Konto.90001.Saldo").getValue());
		// The second row had no Bank line, so it has no Bank item.
		assertNull(model.get("Konto.90001.Bank"));
	}

	@Test
	void simpleSubsystemTableContentImporterFillsDocumentAndCellIndex() throws Exception {
		Map<String, ModelItemDTO> model = importLines("""
			1
			100004
			300;0;1'500
			2
			1
			100004
			300;0;20
			2
			""");
		// Type 2 gives a Long, with 1'500 read as 1500; rows count from 90000, as in the table
		// test.
		assertEquals(1500L, model.get("Beleg.7.Zeile.90000.Betrag").getValue());
		assertEquals(20L, model.get("Beleg.7.Zeile.90001.Betrag").getValue());
	}

	@Test
	void skippedFieldTypesAreLeftOutAndUnknownTypesRefused() throws Exception {
		Map<String, ModelItemDTO> model = importLines("1\n100001\n153;0;A\n150;0;Meier\n2\n");
		assertNull(model.get("Person.Kuerzel"));
		assertEquals("Meier", model.get("Person.Name").getValue());
		RuntimeException unknownType = assertThrows(RuntimeException.class,
			() -> importLines("1\n100001\n154;0;A\n2\n"));
		// The refusal names the type taken from the settings.
		assertEquals("type not supported: 99", unknownType.getMessage());
	}
}
