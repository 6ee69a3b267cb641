/*
 * Builds one engine from MODEL and fills its table m.t with three rows in @BeforeAll, writing them
 * into the shared dataModel. Each test then fetches a fresh wizard or expert display and sorts it
 * in place with TableSortHelper.sortTables, keyed by the table name and a TableSort of column
 * index and direction. As the tests show, true sorts ascending and false descending. Names sort
 * without regard to case: Zora, anna and Bert become anna, Bert, Zora, although "anna" would come
 * last in plain character order. Amounts 5, 30 and 12 sort descending to 30, 12, 5.
 */
package ch.fendenix.tax.common.presentation.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sorting the rows of a wizard and an expert table by a column, as the web tier does after it got
 * the display from the engine.
 */
class TableSortHelperTest {

	private static final String MODEL = """
		<?xml version="1.0" encoding="ISO-8859-1"?>
		<!DOCTYPE EngineDTO.dtd>
		<model-root name="table-sort-test">
		<logic-model>
		  <module name="m" title="Main">
		    <table name="t">
		      <text name="name" pKey="T#N"/>
		      <value name="betrag" pKey="T#B"/>
		    </table>
		  </module>
		</logic-model>
		<wizard-display-model>
		  <w-form name="m" header="Main">
		    <w-table name="m.t" header="label.t">
		      <w-col-def header="label.name"/><w-col-def header="label.betrag"/>
		      <w-col value="m.t.name"/><w-col value="m.t.betrag" type="int"/>
		    </w-table>
		  </w-form>
		</wizard-display-model>
		<expert-display-model>
		  <e-navigation name="m" descKey="label.m" stateItems="m"/>
		  <e-form name="m" width="210" height="297">
		    <e-table value="m.t" rows="5" x="10" y="10" width="190" height="60" headerHeight="8" readonly="true">
		      <e-table-col value="m.t.name" title="label.name" width="100"/>
		      <e-table-col value="m.t.betrag" title="label.betrag" width="90" type="int"/>
		    </e-table>
		  </e-form>
		</expert-display-model>
		</model-root>
		""";

	/**
	 * The context's bundle is empty and its data model map is empty; the sort reads values from
	 * the display rows it is given.
	 */
	private static final ConverterContext CTX = new ConverterContext(new LocalizationHelper(new ResourceBundleManager() {
		@Override
		protected ResourceBundle getResourceBundle(Locale locale) {
			return new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[0][];
				}
			};
		}
	}, new Locale("de", "CH")) {}, Map.of(), null);

	private static Engine engine;
	/**
	 * Filled by engine.update in fillTable and read by both tests; neither test writes to it.
	 */
	private static final Map<String, ModelItemDTO> dataModel = new HashMap<>();

	@BeforeAll
	static void fillTable() throws Exception {
		TestApplicationConfig.install();
		engine = Engine.createEngine(MODEL, null, false);
		// Keys are m.t.<row>.<column> with 1-based rows. The LinkedHashMap keeps the unsorted
		// start order Zora, anna, Bert for rows 1 to 3.
		Map<String, ModelItemDTO> rows = new LinkedHashMap<>();
		Object[][] values = {{"Zora", 5L}, {"anna", 30L}, {"Bert", 12L}};
		for (int i = 0; i < values.length; i++) {
			// cloneTouched marks each value as entered, as if the web tier had sent it.
			rows.put("m.t." + (i + 1) + ".name", new ModelItemDTO(values[i][0]).cloneTouched());
			rows.put("m.t." + (i + 1) + ".betrag", new ModelItemDTO(values[i][1]).cloneTouched());
		}
		engine.update(dataModel, rows, true);
	}

	@Test
	void sortsAWizardTableByAColumnBothWays() {
		WizardDisplayInfoDTO display = engine.getWizardDisplayInfo(dataModel, "m", false, false, false, false).getWizardDisplayInfoDTO();
		WizardDisplayInfoDTO.TableItemDTO table = (WizardDisplayInfoDTO.TableItemDTO) display.getFormItemDTO().getChildren().get(0);

		// A table row's first col is its state item, so the name is col 1 and the amount col 2.
		TableSortHelper.sortTables(Map.of("m.t", new TableSort(1, true)), display, CTX);
		assertEquals(List.of("anna", "Bert", "Zora"), column(table, 1));
		TableSortHelper.sortTables(Map.of("m.t", new TableSort(2, false)), display, CTX);
		assertEquals(List.of(30L, 12L, 5L), column(table, 2));
	}

	@Test
	void sortsAnExpertTableByAColumnBothWays() {
		ExpertDisplayInfoDTO display = engine.getExpertDisplayInfo(dataModel, "m", Locale.GERMAN, ExpertDisplayInfoDTO.MODE_INPUT).getExpertDisplayInfoDTO();
		ExpertDisplayInfoDTO.TableDTO table = (ExpertDisplayInfoDTO.TableDTO) display.getItems().get(0);

		// Expert rows have no state column, so the name is col 0 and the amount col 1, one less
		// than in the wizard test.
		TableSortHelper.sortTables(Map.of("m.t", new TableSort(0, true)), display, CTX);
		assertEquals(List.of("anna", "Bert", "Zora"), column(table.getInputRows(), 0));
		// One sort must reorder both the input rows and the print rows of the expert table.
		assertEquals(List.of("anna", "Bert", "Zora"), column(table.getPrintRows(), 0));
		TableSortHelper.sortTables(Map.of("m.t", new TableSort(1, false)), display, CTX);
		assertEquals(List.of(30L, 12L, 5L), column(table.getAllRows(), 1));
	}

	/**
	 * Reads column col from each wizard row, in its current order.
	 */
	private static List<Object> column(WizardDisplayInfoDTO.TableItemDTO table, int col) {
		return table.getRows().stream().map(row -> ((WizardDisplayInfoDTO.ItemItemDTO) row.getCols().get(col)).getValue()).toList();
	}

	/**
	 * Reads the model value in column col of each expert row, in its current order.
	 */
	private static List<Object> column(List<ExpertDisplayInfoDTO.TableDTO.RowDTO> rows, int col) {
		return rows.stream().map(row -> ((ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) row.getValues().get(col)).getModelItem().getValue()).toList();
	}
}
