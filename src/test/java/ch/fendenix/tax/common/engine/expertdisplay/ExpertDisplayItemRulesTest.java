/*
 * Pins the rules of single expert display items on the shared model of ExpertDisplayTestModel. One
 * engine, built before all tests, serves most checks through page1. Tests that need other forms
 * build their own engines from LOGIC plus their own form XML. These cover readonly from the
 * attribute or the logic item, rows in table index order, what print mode and language keep, the
 * pages a 2D barcode fills in a rendered document, and references that must stop construction.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.CTX;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.LOGIC;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.engine;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.items;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.presentation.common.print.FormRendererConfiguration;
import ch.fendenix.tax.common.presentation.common.print.FormRendererFactory;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.TableDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Rules of the expert display items that a form depends on: readonly, rows per table entry, what
 * is shown in which mode and language, and the pages a 2D barcode needs.
 */
class ExpertDisplayItemRulesTest {

	private static Engine engine;

	@BeforeAll
	static void createEngine() throws Exception {
		engine = engine("expert-rules");
	}

	/**
	 * page1 with an empty row part, in the given locale and mode.
	 */
	private static ExpertDisplayInfoDTO page1(Map<String, ModelItemDTO> dm, Locale locale, int mode) {
		return engine.getExpertDisplayInfo(dm, "page1#", locale, mode).getExpertDisplayInfoDTO();
	}

	@Test
	void readonlyComesFromTheAttributeOrTheLogicItemAndDropsTheNewRow() throws Exception {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// The value items come in form order: m.a and then m.b.
		List<ExpertDisplayInfoDTO.ValueItemDTO> values = items(page1(dm, Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT), ExpertDisplayInfoDTO.ValueItemDTO.class);
		assertFalse(values.get(0).isReadonly(), "m.a");
		assertTrue(values.get(1).isReadonly(), "m.b is readonly in the logic model");
		TableDTO table = items(page1(dm, Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT), TableDTO.class).get(0);
		assertFalse(table.isReadonly());
		// With no entries, the only input row is the empty one for a new entry.
		assertEquals(1, table.getInputRows().size(), "an editable table offers a row for a new entry");
		assertTrue(table.getInputRows().get(0).isEmptyRow());

		// Same logic, but the value and the table carry readonly="true"; a readonly table offers
		// no empty row, so it has zero input rows.
		Engine readonly = engine("expert-readonly", LOGIC, """
			<e-navigation name="p" stateItems="m.a"/>
			<e-form name="p" width="210" height="297">
			  <e-value x="70" y="10" width="30" height="5" value="m.a" readonly="true"/>
			  <e-table x="10" y="40" width="100" height="30" rows="3" value="m.t" readonly="true">
			    <e-table-col title="x" width="50" value="m.t.x" type="int"/>
			  </e-table>
			</e-form>
			""");
		ExpertDisplayInfoDTO form = readonly.getExpertDisplayInfo(dm, "p#", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT).getExpertDisplayInfoDTO();
		assertTrue(items(form, ExpertDisplayInfoDTO.ValueItemDTO.class).get(0).isReadonly());
		assertEquals(0, items(form, TableDTO.class).get(0).getInputRows().size());
	}

	@Test
	void tableAndListGiveOneRowPerEntryInIndexOrder() {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// Entries are created out of order as 16, 9 and 3, and entry 3 exists with a null x.
		engine.update(dm, values("m.t.16.x", new BigDecimal("7"), "m.t.9.x", new BigDecimal("8"), "m.t.3.x", null), true);
		ExpertDisplayInfoDTO form = page1(dm, Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT);

		List<TableDTO.RowDTO> rows = items(form, TableDTO.class).get(0).getInputRows();
		// Rows are in numeric index order, whereas as text "16" would come before "3"; the empty
		// new row comes last with key "".
		assertEquals(List.of("m.t.3", "m.t.9", "m.t.16", ""), rows.stream().map(TableDTO.RowDTO::getDataModelKey).collect(Collectors.toList()));
		// Index 2 is entry 16, whose x is 7.
		TableDTO.ValueCellDTO cell = (TableDTO.ValueCellDTO) rows.get(2).getValues().get(0);
		assertEquals("m.t.16.x", cell.getDataModelKey());
		assertEquals(new BigDecimal("7"), cell.getModelItem().getValue());

		List<ExpertDisplayInfoDTO.ListDTO.RowDTO> listRows = items(form, ExpertDisplayInfoDTO.ListDTO.class).get(0).getRows();
		// The list keeps the same order, 8 for entry 9 and 7 for entry 16; entry 3 is skipped
		// because its x is null.
		assertEquals(List.of("Einträge", "8", "7"), listRows.stream().map(r -> r instanceof ExpertDisplayInfoDTO.ListDTO.LabelRowDTO
			? ((ExpertDisplayInfoDTO.ListDTO.LabelRowDTO) r).getText(CTX)
			: String.valueOf(((ExpertDisplayInfoDTO.ListDTO.ValueRowDTO) r).getModelItem().getValue())).collect(Collectors.toList()),
			"an entry without a value gives no list row");
	}

	@Test
	void modeAndLanguageChooseTheItemsAndADisabledCommandHidesItsButton() {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// In French print mode label.fr, marked lang="fr", is kept along with label.sum, which has
		// no lang; the German form earlier left label.fr out.
		ExpertDisplayInfoDTO print = page1(dm, Locale.FRENCH, ExpertDisplayInfoDTO.MODE_PRINT);
		assertEquals(List.of("label.sum", "label.fr"), items(print, ExpertDisplayInfoDTO.LabelDTO.class).stream()
			.map(ExpertDisplayInfoDTO.LabelDTO::getKey).collect(Collectors.toList()));
		assertTrue(items(print, ExpertDisplayInfoDTO.ButtonDTO.class).isEmpty(), "buttons are not printed");
		assertTrue(items(print, ExpertDisplayInfoDTO.LinkItemDTO.class).isEmpty(), "links are not printed");
		// The 1D barcode is still printed.
		assertEquals(1, items(print, ExpertDisplayInfoDTO.Barcode1DDTO.class).size());

		assertEquals(1, items(page1(dm, Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT), ExpertDisplayInfoDTO.ButtonDTO.class).size());
		// The flag disables n.z, and the button bound to n.z disappears.
		engine.update(dm, values("m.flag", Boolean.TRUE), true);
		assertTrue(items(page1(dm, Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT), ExpertDisplayInfoDTO.ButtonDTO.class).isEmpty());
	}

	@Test
	void aTwoDBarcodeSpreadsItsSymbolsOverAsManyPagesAsItNeeds() throws Exception {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// The name is 250 bytes, so a container of length 100 needs 3 symbols, and with 2 symbol
		// positions per page that makes 2 pages.
		engine.update(dm, values("m.name", "x".repeat(250)), true);
		ExpertDisplayInfoDTO page2 = engine.getExpertDisplayInfo(dm, "page2#", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_PRINT).getExpertDisplayInfoDTO();

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		// Renders page2 to a PDF, with a resource lookup that returns an empty array for every
		// name.
		FormRendererFactory.createRenderEngine(new FormRendererConfiguration(), FormRendererFactory.TYPE_PDF, CTX, name -> new byte[0])
			.render(page2, pdf);
		assertEquals(2, new PdfReader(pdf.toByteArray()).getNumberOfPages(), "3 symbols of 100 bytes, 2 per page");
	}

	@Test
	void invalidReferencesFailTheModel() {
		// Form template with one %s slot for the item under test.
		String form = """
			<e-navigation name="p" stateItems="m.a"/>
			<e-form name="p" width="210" height="297">%s</e-form>
			""";
		// A link to a form that does not exist.
		assertThrows(ConstructionException.class, () -> engine("expert-bad-link", LOGIC,
			form.formatted("<e-link x=\"1\" y=\"1\" width=\"9\" height=\"5\" key=\"k\" form=\"nowhere\"/>")));
		// A list iterator over m.a, which is a value and not a table.
		assertThrows(ConstructionException.class, () -> engine("expert-bad-list", LOGIC,
			form.formatted("<e-list x=\"1\" y=\"1\" width=\"9\" height=\"5\"><e-list-iterator table=\"m.a\"><e-list-value value=\"m.a\"/></e-list-iterator></e-list>")));
		// A 2D barcode container written without the position and size attributes that the one in
		// FORMS has.
		assertThrows(ConstructionException.class, () -> engine("expert-bad-barcode", LOGIC,
			form.formatted("<e-barcode2d-container length=\"10\" key=\"k\" generator=\"" + ExpertDisplayTestModel.NameBarcode.class.getName()
				+ "\"><e-barcode2d x=\"0\" y=\"0\"/></e-barcode2d-container>")));
	}

	@Test
	void aTableWithoutValueReferenceKeepsItsColumns() throws Exception {
		// A single-row table without a value attribute, whose column is bound directly to m.a.
		Engine singleton = engine("expert-singleton-table", LOGIC, """
			<e-navigation name="p" stateItems="m.a"/>
			<e-form name="p" width="210" height="297">
			  <e-table x="10" y="40" width="100" height="30" rows="1">
			    <e-table-col title="a" width="50" value="m.a" type="int"/>
			  </e-table>
			</e-form>
			""");
		TableDTO table = items(singleton.getExpertDisplayInfo(new HashMap<>(), "p#", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_PRINT).getExpertDisplayInfoDTO(), TableDTO.class).get(0);
		// The print columns still hold the column "a".
		assertEquals(List.of("a"), table.getPrintColumns().stream().map(TableDTO.ColumnDTO::getTitle).collect(Collectors.toList()));
	}
}
