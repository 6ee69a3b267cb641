package ch.fendenix.tax.common.engine;

import static ch.fendenix.tax.common.engine.EngineTestSupport.dataModel;
import static ch.fendenix.tax.common.engine.EngineTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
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

	private static final String SECOND_MODULE = """
		<module name="n" title="Second"><text name="note" pKey="N"/></module>
		""";
	private static final String SECOND_FORM = """
		<w-form name="n" header="Second">
		  <w-section><w-col-def width="100"/><w-col-def width="100"/>
		    <w-row><w-label name="label.note"/><w-item value="n.note"/></w-row>
		  </w-section>
		</w-form>
		""";

	@Test
	void getWizardDisplayInfoBuildsThePageOfAModule() throws Exception {
		Engine engine = EngineTestSupport.engine("wizard", EngineTestSupport.LOGIC + SECOND_MODULE, EngineTestSupport.WIZARD + SECOND_FORM);
		Map<String, ModelItemDTO> dm = dataModel();
		engine.update(dm, values("m.a", 5L, "m.b", 2L), true);

		WizardDisplayInfoDTO info = engine.getWizardDisplayInfo(dm, null, false, false, false, false).getWizardDisplayInfoDTO();

		assertEquals("m", info.getFormItemDTO().getName());
		assertEquals("Main", info.getFormItemDTO().getHeader());
		assertEquals("m", info.getThisKey());
		assertEquals("n", info.getNextKey());
		assertEquals(List.of("m", "n"), info.getNavigationsItemDTO().stream().map(n -> n.getKey()).collect(Collectors.toList()));
		SectionItemDTO section = (SectionItemDTO) info.getFormItemDTO().getChildren().get(0);
		assertEquals(2, section.getRows().size());
		List<ItemItemDTO> items = section.getRows().stream()
			.flatMap(r -> r.getCols().stream()).filter(ItemItemDTO.class::isInstance).map(ItemItemDTO.class::cast)
			.collect(Collectors.toList());
		assertEquals(List.of("m.a", "m.sum"), items.stream().map(ItemItemDTO::getDataModelKey).collect(Collectors.toList()));
		assertEquals(5L, items.get(0).getValue());
		assertEquals(7.0, ((Number) items.get(1).getValue()).doubleValue());

		WizardDisplayInfoDTO second = engine.getWizardDisplayInfo(dm, "n", false, false, false, false).getWizardDisplayInfoDTO();
		assertEquals("n", second.getFormItemDTO().getName());
		assertEquals("m", second.getPrevKey());
	}

	@Test
	void tableFieldsAreShownOncePerEntryInsideARowIterator() throws Exception {
		String form = """
			<w-form name="m"><w-section><w-col-def width="100"/><w-col-def width="100"/>
			  <w-row-iterator table="m.t"><w-row><w-label name="label.x"/><w-item value="m.t.x"/></w-row></w-row-iterator>
			</w-section></w-form>
			""";
		Engine engine = EngineTestSupport.engine("wizard-table", EngineTestSupport.LOGIC, form);
		Map<String, ModelItemDTO> dm = dataModel();
		engine.update(dm, values("m.t.1.x", 4L, "m.t.2.x", 6L), true);

		SectionItemDTO section = (SectionItemDTO) engine.getWizardDisplayInfo(dm, "m", false, false, false, false)
			.getWizardDisplayInfoDTO().getFormItemDTO().getChildren().get(0);

		List<String> keys = section.getRows().stream().flatMap(r -> r.getCols().stream())
			.filter(ItemItemDTO.class::isInstance).map(i -> ((ItemItemDTO) i).getDataModelKey()).sorted()
			.collect(Collectors.toList());
		assertEquals(List.of("m.t.1.x", "m.t.2.x"), keys);

		String outside = form.replace("<w-row-iterator table=\"m.t\">", "").replace("</w-row-iterator>", "");
		ConstructionException e = assertThrows(ConstructionException.class,
			() -> EngineTestSupport.engine("wizard-table-outside", EngineTestSupport.LOGIC, outside));
		assertTrue(e.getMessage().contains("outside of table m.t"), e.getMessage());
	}

	@Test
	void onlyModuleAndTableEntryKeysHaveAPage() throws Exception {
		Engine engine = EngineTestSupport.engine("wizard-keys");
		InvalidModelItemKeyException e = assertThrows(InvalidModelItemKeyException.class,
			() -> engine.getWizardDisplayInfo(dataModel(), "m.a", false, false, false, false));
		assertTrue(e.getMessage().contains("Not a module"), e.getMessage());
		assertThrows(InvalidModelItemKeyException.class,
			() -> engine.getWizardDisplayInfo(dataModel(), "m.t", false, false, false, false));
	}
}
