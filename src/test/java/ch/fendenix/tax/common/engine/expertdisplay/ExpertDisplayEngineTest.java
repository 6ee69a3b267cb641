/*
 * Exercises the engine's expert display calls on the shared model of ExpertDisplayTestModel. These
 * are getExpertDisplayInfo for one form, getExpertNavigationItems for the page tree, expertUpdate
 * for edits made through a form, and generateBarcode for the data of a 2D barcode. One engine is
 * built before all tests, and every test builds its data model afresh with filledDataModel, so
 * edits made in one test do not carry into another. The last test builds its own engine with
 * nested tables.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.CTX;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.engine;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.items;
import static ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayTestModel.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The expert display jobs as the session facades call them on the engine.
 */
class ExpertDisplayEngineTest {

	private static Engine engine;

	@BeforeAll
	static void createEngine() throws Exception {
		engine = engine("expert-jobs");
	}

	/**
	 * Sets m.a = 5, the name "AB12" and table entries 1 and 2 with x = 7 and x = 8; m.b stays
	 * empty.
	 */
	private static Map<String, ModelItemDTO> filledDataModel() {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		engine.update(dm, values("m.a", new BigDecimal("5"), "m.name", "AB12", "m.t.1.x", new BigDecimal("7"), "m.t.2.x", new BigDecimal("8")), true);
		return dm;
	}

	@Test
	void expertDisplayInfoCarriesTheComputedValuesOfTheFirstForm() {
		// A null key gives page1, the first form; its access key ends in "#" with nothing after
		// it, whereas a page under table rows carries indices, as in "r#1.2" below.
		ExpertDisplayInfoDTO form = engine.getExpertDisplayInfo(filledDataModel(), null, Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT).getExpertDisplayInfoDTO();

		assertEquals("page1#", form.getAccessKey());
		// The add-on fills "Summe {0}" with m.sum, which is 5 because m.b is empty.
		assertEquals(List.of("Summe 5"), items(form, ExpertDisplayInfoDTO.LabelDTO.class).stream().map(l -> l.getText(CTX)).collect(Collectors.toList()),
			"the label shows the calc through its add-on; the French label is left out");
		ExpertDisplayInfoDTO.ValueItemDTO a = items(form, ExpertDisplayInfoDTO.ValueItemDTO.class).get(0);
		assertEquals("m.a", a.getDataModelKey());
		assertEquals(new BigDecimal("5"), a.getModelItem().getValue());

		ExpertDisplayInfoDTO.ListDTO list = items(form, ExpertDisplayInfoDTO.ListDTO.class).get(0);
		// The list gives the title row followed by one value row per table entry, 7 and then 8.
		assertEquals(List.of("Einträge", "7", "8"), list.getRows().stream().map(r -> r instanceof ExpertDisplayInfoDTO.ListDTO.LabelRowDTO
			? ((ExpertDisplayInfoDTO.ListDTO.LabelRowDTO) r).getText(CTX)
			: String.valueOf(((ExpertDisplayInfoDTO.ListDTO.ValueRowDTO) r).getModelItem().getValue())).collect(Collectors.toList()));

		ExpertDisplayInfoDTO.LinkItemDTO link = items(form, ExpertDisplayInfoDTO.LinkItemDTO.class).get(0);
		assertEquals("page2", link.getFormularKey());
		ExpertDisplayInfoDTO.ButtonDTO button = items(form, ExpertDisplayInfoDTO.ButtonDTO.class).get(0);
		// The button's command key is the value item n.z that it is bound to.
		assertEquals("n.z", button.getCommandDmk());
		assertEquals("AB12", items(form, ExpertDisplayInfoDTO.Barcode1DDTO.class).get(0).getModelItem().getValue());
		assertEquals(ExpertDisplayInfoDTO.Barcode1DDTO.CODE39, items(form, ExpertDisplayInfoDTO.Barcode1DDTO.class).get(0).getType());
	}

	@Test
	void navigationItemsFormATreeWithTheStatesOfTheirItems() {
		Map<String, ModelItemDTO> dm = filledDataModel();
		// page1 is the single root and page2 its sub-item, as nested in FORMS.
		List<NavigationDTO> nav = engine.getExpertNavigationItems(dm);
		assertEquals(1, nav.size());
		assertEquals("page1#", nav.get(0).getAccessKey());
		// The root takes its state from m.a, its stateItems.
		assertEquals(dm.get("m.a").getState(), nav.get(0).getState());
		assertEquals(List.of("page2#"), nav.get(0).getSubItems().stream().map(NavigationDTO::getAccessKey).collect(Collectors.toList()));

		// The flag disables n.z through disabled-if-true; page2's state item is then disabled, and
		// the sub-item list becomes null rather than empty.
		engine.update(dm, values("m.flag", Boolean.TRUE), true);
		assertEquals(ModelItemDTO.STATE_DISABLED, dm.get("n.z").getState());
		assertNull(engine.getExpertNavigationItems(dm).get(0).getSubItems(), "a disabled page leaves the navigation");
	}

	@Test
	void expertUpdateSetsValuesThroughTheFormAndUndoesErrors() {
		Map<String, ModelItemDTO> dm = filledDataModel();
		// The result carries the form rebuilt with the new value and the persistence writes keyed
		// by data model key, here pKey "A" for m.a.
		UpdateResultDTO result = engine.expertUpdate(dm, values("m.a", new BigDecimal("9")), false, false, "page1#", Locale.GERMAN, false);

		assertEquals("Summe 9", items(result.getExpertDisplayInfoDTO(), ExpertDisplayInfoDTO.LabelDTO.class).get(0).getText(CTX));
		assertEquals("A", result.getPersistenceWriteDTOs().get("m.a").get(0).getPersistenceKey());

		// 300 exceeds the max of 100 on m.a, so the value goes back to 9; with the first flag true
		// the error is forced and 300 stays.
		engine.expertUpdate(dm, values("m.a", new BigDecimal("300")), false, false, "page1#", Locale.GERMAN, false);
		assertEquals(new BigDecimal("9"), dm.get("m.a").getValue(), "a value over max is undone");
		engine.expertUpdate(dm, values("m.a", new BigDecimal("300")), true, false, "page1#", Locale.GERMAN, false);
		assertEquals(new BigDecimal("300"), dm.get("m.a").getValue(), "unless the error is forced");
	}

	@Test
	void generateBarcodeGivesTheDataTheContainerPrints() {
		Map<String, ModelItemDTO> dm = filledDataModel();
		// With one line the data is the name, a newline, then "line1"; the id and content type
		// come unchanged from NameBarcode.
		Barcode2DDataDTO generated = engine.generateBarcode(dm, new ExpertDisplayTestModel.NameBarcode(), List.of("line1"));

		assertArrayEquals("AB12\nline1".getBytes(StandardCharsets.UTF_8), generated.getData());
		assertArrayEquals(new byte[] {0, 0, 1, 42}, generated.getId());
		assertEquals(7, generated.getContentType());

		// In print mode the container on page2 runs the generator without lines, so its data is
		// the name alone; it has no key and holds the two symbols declared in FORMS.
		ExpertDisplayInfoDTO page2 = engine.getExpertDisplayInfo(dm, "page2#", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_PRINT).getExpertDisplayInfoDTO();
		ExpertDisplayInfoDTO.Barcode2DContainerDTO container = items(page2, ExpertDisplayInfoDTO.Barcode2DContainerDTO.class).get(0);
		assertArrayEquals("AB12".getBytes(StandardCharsets.UTF_8), container.getData().getData(), "the container runs its generator without lines");
		assertNull(container.getKey());
		assertEquals(2, container.getBarcodes().size());
	}

	@Test
	void aNavigationBelowTwoTableLevelsGetsBothRowIndices() throws Exception {
		// Table u lies inside table t; navigation p follows m.t, q follows m.t.u, and r sits below
		// q.
		Engine nested = engine("expert-nested-navigation", """
			<module name="m" title="Main"><value name="a" pKey="A"/>
			  <table name="t"><value name="x" pKey="T#X"/>
			    <table name="u"><value name="y" pKey="T#U#Y"/></table></table>
			</module>
			""", """
			<e-navigation name="p" stateItems="m.a" table="m.t">
			  <e-navigation name="q" stateItems="m.t.x" table="m.t.u">
			    <e-navigation name="r" stateItems="m.t.u.y"/>
			  </e-navigation>
			</e-navigation>
			<e-form name="p" width="210" height="297"/>
			""");
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// Entry 1 of t, holding entry 2 of its own table u.
		nested.update(dm, values("m.t.1.x", new BigDecimal("1"), "m.t.1.u.2.y", new BigDecimal("5")), true);
		// The sub-item of p for entry 1 of t, then q, then q's item for entry 2 of u; r below it
		// carries both indices as "r#1.2".
		NavigationDTO row1 = nested.getExpertNavigationItems(dm).get(0).getSubItems().get(0);
		NavigationDTO row2 = row1.getSubItems().get(0).getSubItems().get(0);
		assertEquals("r#1.2", row2.getSubItems().get(0).getAccessKey());
	}
}
