/*
 * Tests the wizard display of the engine. Each test builds an engine from logic and wizard form
 * XML through EngineTestSupport, fills a data model map with update, then asks
 * getWizardDisplayInfo for one page and checks the form, rows, item values and navigation it
 * returns. The map is the state that links the calls, so update has to run first or the computed
 * items hold no values. Errors in a model show up as a ConstructionException while the engine is
 * built, and keys without a page show up as an InvalidModelItemKeyException when the page is
 * requested.
 */
package ch.fendenix.tax.common.engine;

import static ch.fendenix.tax.common.engine.EngineTestSupport.dataModel;
import static ch.fendenix.tax.common.engine.EngineTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.SectionItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EngineWizardDisplayTest {

	/**
	 * A second module "n" with one text item, appended to the shared logic so that the wizard has
	 * a page after "m".
	 */
	private static final String SECOND_MODULE = """
		<module name="n" title="Second"><text name="note" pKey="N"/></module>
		""";
	/**
	 * Wizard form for module n with one section of two columns holding a label and the note item;
	 * the test reads it back under the name "n" when it asks for key "n".
	 */
	private static final String SECOND_FORM = """
		<w-form name="n" header="Second">
		  <w-section><w-col-def width="100"/><w-col-def width="100"/>
		    <w-row><w-label name="label.note"/><w-item value="n.note"/></w-row>
		  </w-section>
		</w-form>
		""";

	@Test
	void getWizardDisplayInfoBuildsThePageOfAModule() throws Exception {
		// Shared LOGIC plus SECOND_MODULE, and shared WIZARD plus SECOND_FORM, give a model with
		// two pages, m and then n.
		Engine engine = EngineTestSupport.engine("wizard", EngineTestSupport.LOGIC + SECOND_MODULE, EngineTestSupport.WIZARD + SECOND_FORM);
		Map<String, ModelItemDTO> dm = dataModel();
		// With m.a = 5 and m.b = 2 the calc m.sum becomes 7, which is checked below.
		engine.update(dm, values("m.a", 5L, "m.b", 2L), true);

		// A null key shows module m, the first page, as getThisKey confirms; the next page is n.
		WizardDisplayInfoDTO info = engine.getWizardDisplayInfo(dm, null, false, false, false, false).getWizardDisplayInfoDTO();

		assertEquals("m", info.getFormItemDTO().getName());
		assertEquals("Main", info.getFormItemDTO().getHeader());
		assertEquals("m", info.getThisKey());
		assertEquals("n", info.getNextKey());
		// The navigation lists both modules in model order.
		assertEquals(List.of("m", "n"), info.getNavigationsItemDTO().stream().map(n -> n.getKey()).collect(Collectors.toList()));
		SectionItemDTO section = (SectionItemDTO) info.getFormItemDTO().getChildren().get(0);
		assertEquals(2, section.getRows().size());
		// Keeps only the item cells of all rows, in row and then column order, and drops the
		// labels.
		List<ItemItemDTO> items = section.getRows().stream()
			.flatMap(r -> r.getCols().stream()).filter(ItemItemDTO.class::isInstance).map(ItemItemDTO.class::cast)
			.collect(Collectors.toList());
		assertEquals(List.of("m.a", "m.sum"), items.stream().map(ItemItemDTO::getDataModelKey).collect(Collectors.toList()));
		assertEquals(5L, items.get(0).getValue());
		// The sum is read through Number, so the check fixes only the value 5 + 2 = 7 and not
		// whether it is a Long or a Double.
		assertEquals(7.0, ((Number) items.get(1).getValue()).doubleValue());

		// Asking for n by its key gives n's form, and prevKey points back to m.
		WizardDisplayInfoDTO second = engine.getWizardDisplayInfo(dm, "n", false, false, false, false).getWizardDisplayInfoDTO();
		assertEquals("n", second.getFormItemDTO().getName());
		assertEquals("m", second.getPrevKey());
	}

	@Test
	void tableFieldsAreShownOncePerEntryInsideARowIterator() throws Exception {
		// The only row of m's form sits in a row-iterator over table m.t, so that row is repeated
		// for every table entry.
		String form = """
			<w-form name="m"><w-section><w-col-def width="100"/><w-col-def width="100"/>
			  <w-row-iterator table="m.t"><w-row><w-label name="label.x"/><w-item value="m.t.x"/></w-row></w-row-iterator>
			</w-section></w-form>
			""";
		Engine engine = EngineTestSupport.engine("wizard-table", EngineTestSupport.LOGIC, form);
		Map<String, ModelItemDTO> dm = dataModel();
		// Entries 1 and 2 exist, so the iterator yields rows with the keys m.t.1.x and m.t.2.x.
		engine.update(dm, values("m.t.1.x", 4L, "m.t.2.x", 6L), true);

		SectionItemDTO section = (SectionItemDTO) engine.getWizardDisplayInfo(dm, "m", false, false, false, false)
			.getWizardDisplayInfoDTO().getFormItemDTO().getChildren().get(0);

		// The keys are sorted, so the check does not depend on the order in which the rows are
		// emitted.
		List<String> keys = section.getRows().stream().flatMap(r -> r.getCols().stream())
			.filter(ItemItemDTO.class::isInstance).map(i -> ((ItemItemDTO) i).getDataModelKey()).sorted()
			.collect(Collectors.toList());
		assertEquals(List.of("m.t.1.x", "m.t.2.x"), keys);

		// Removing the iterator tags leaves the table field m.t.x in a plain row, and construction
		// must then fail with a message that names the table.
		String outside = form.replace("<w-row-iterator table=\"m.t\">", "").replace("</w-row-iterator>", "");
		ConstructionException e = assertThrows(ConstructionException.class,
			() -> EngineTestSupport.engine("wizard-table-outside", EngineTestSupport.LOGIC, outside));
		assertTrue(e.getMessage().contains("outside of table m.t"), e.getMessage());
	}

	@Test
	void onlyModuleAndTableEntryKeysHaveAPage() throws Exception {
		Engine engine = EngineTestSupport.engine("wizard-keys");
		// m.a is a value, not a module, and the error says so.
		InvalidModelItemKeyException e = assertThrows(InvalidModelItemKeyException.class,
			() -> engine.getWizardDisplayInfo(dataModel(), "m.a", false, false, false, false));
		assertTrue(e.getMessage().contains("Not a module"), e.getMessage());
		// A bare table key without an entry index has no page either; here only the exception type
		// is checked.
		assertThrows(InvalidModelItemKeyException.class,
			() -> engine.getWizardDisplayInfo(dataModel(), "m.t", false, false, false, false));
	}

	@Test
	void aTableEntryFormReadsItsPrintStateFromItsOwnRow() throws Exception {
		// Inserts a module e right after the value x of table t, so every entry n gets a module
		// m.t.n.e whose item v is disabled while m.flag is true.
		String logic = EngineTestSupport.LOGIC.replace("<value name=\"x\" pKey=\"T#X\"/>", "<value name=\"x\" pKey=\"T#X\"/>"
			+ "<module name=\"e\" title=\"Entry\"><value name=\"v\" pKey=\"T#V\"><disabled-if-true><abs-ref name=\"m.flag\"/></disabled-if-true></value></module>");
		// The entry form takes its print state from the generic key m.t.e.v, which has to resolve
		// to the row of the entry being shown.
		String entryForm = """
			<w-form name="m.t.e" header="Entry" printStateItems="m.t.e.v">
			  <w-section><w-col-def width="100"/><w-row><w-item value="m.t.e.v"/></w-row></w-section>
			</w-form>
			""";
		Engine engine = EngineTestSupport.engine("wizard-print-state", logic, EngineTestSupport.WIZARD + entryForm);
		Map<String, ModelItemDTO> dm = dataModel();
		// Creates entry 1 and sets the flag, so m.t.1.e.v becomes disabled.
		engine.update(dm, values("m.t.1.x", 4L, "m.flag", Boolean.TRUE), true);
		// The key m.t.1.e names the module of one table entry, and its print state is the disabled
		// state of v in that same row.
		assertEquals(ModelItemDTO.STATE_DISABLED, engine.getWizardDisplayInfo(dm, "m.t.1.e", false, false, false, false)
			.getWizardDisplayInfoDTO().getFormItemDTO().getPrintState());
	}

	@Test
	void helpOnARowWithoutColumnsAndInATableMergeIsAccepted() throws Exception {
		// Puts a row that has only a help attribute and no columns before the first row of the
		// main form, and adds a form for m.t with a help element inside a table merge; building
		// the engine must still succeed.
		Engine engine = EngineTestSupport.engine("wizard-help", EngineTestSupport.LOGIC,
			EngineTestSupport.WIZARD.replaceFirst("<w-row>", "<w-row help=\"help.a\"/><w-row>") + """
			<w-form name="m.t"><w-table-merge name="merge"><w-help id="help.t"/>
			  <w-table name="m.t"><w-col-def width="50"/><w-col value="m.t.x"/></w-table>
			</w-table-merge></w-form>
			""");
		SectionItemDTO section = (SectionItemDTO) engine.getWizardDisplayInfo(dataModel(), "m", false, false, false, false)
			.getWizardDisplayInfoDTO().getFormItemDTO().getChildren().get(0);
		// Three rows: the help-only row plus the two rows of the shared form, which the first test
		// counts as 2.
		assertEquals(3, section.getRows().size());
	}

	@Test
	void aModuleWhoseNameIsATextPrefixOfTheShownOneIsNeitherExpandedNorExempt() throws Exception {
		// Before every closing module tag of LOGIC a sub-module "sub" is inserted, and a module
		// "mx" is added whose name starts with the text "m" without being inside m.
		Engine engine = EngineTestSupport.engine("wizard-prefix", EngineTestSupport.LOGIC.replace("</module>",
			"<module name=\"sub\" title=\"Sub\"><value name=\"s\" pKey=\"SUB\"/></module></module>")
			+ SECOND_MODULE.replace("\"n\"", "\"mx\""), EngineTestSupport.WIZARD + SECOND_FORM.replace("\"n\"", "\"mx\"").replace("n.note", "mx.note"));
		// Shows page mx, where m is only a text prefix of the key being shown.
		WizardDisplayInfoDTO info = engine.getWizardDisplayInfo(dataModel(), "mx", false, false, false, false).getWizardDisplayInfoDTO();

		assertEquals(List.of("m", "mx"), info.getNavigationsItemDTO().stream().map(n -> n.getKey()).collect(Collectors.toList()));
		// m's navigation entry gets no children, and m's items do not make
		// allNavigationItemsTouched true.
		assertNull(info.getNavigationsItemDTO().get(0).getChildren(), "m is not expanded");
		assertFalse(info.getFormItemDTO().getAllNavigationItemsTouched());
	}
}
