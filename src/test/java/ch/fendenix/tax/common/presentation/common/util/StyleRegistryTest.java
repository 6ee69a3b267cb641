/*
 * Builds an engine whose wizard form has one date item, fetches that item's DTO from the wizard
 * display, and checks the class string StyleRegistry.getTextStyle composes for it. The expected
 * string ends with "datePicker", the class configured under dvbtax.styles.inputDate, after the
 * type, error, state, width and alignment classes.
 */
package ch.fendenix.tax.common.presentation.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.SectionItemDTO;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class StyleRegistryTest {

	@Test
	void aDateItemsStyleTakesTheConfiguredClassOfItsConverter() throws Exception {
		// StyleRegistry reads the configuration once, when it is first used; no other test uses it.
		TestApplicationConfig.install().setProperty("dvbtax.styles.inputDate", "datePicker");
		Engine engine = Engine.createEngine("""
			<model-root name="styles"><logic-model><module name="s"><value name="d"/></module></logic-model>
			<wizard-display-model><w-form name="s"><w-section><w-col-def width="100"/>
			  <w-row><w-item value="s.d" type="date" width="100"/></w-row>
			</w-section></w-form></wizard-display-model><expert-display-model/></model-root>
			""", null, false);
		// The form's first child is its only section, and row 0, col 0 of that section is the date
		// item.
		SectionItemDTO section = (SectionItemDTO) engine.getWizardDisplayInfo(new HashMap<>(), "s", false, false, false, false)
			.getWizardDisplayInfoDTO().getFormItemDTO().getChildren().get(0);
		ItemItemDTO item = (ItemItemDTO) section.getRows().get(0).getCols().get(0);

		assertEquals("typeInput inputErrorSmall stateError widthSmall alignLeft datePicker", StyleRegistry.getTextStyle(item, 4, false));
	}
}
