/*
 * Builds one engine from an inline model and checks the reports of DiagnosticModelVisitor on it.
 * In the model, m.a and m.b share pKey A, m.nokey has no pKey, select m.s mixes an untyped option
 * with a String one, and the wizard form shows only m.a. The visitor built with (true, true)
 * reports the shared key and the missing key as errors and the mixed select as a warning, while
 * the default visitor reports no errors and lists the missing key and the unreferenced item among
 * its debugs.
 */
package ch.fendenix.tax.common.engine.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiagnosticModelVisitorTest {

	private static final String MODEL = """
		<?xml version="1.0" encoding="ISO-8859-1"?>
		<!DOCTYPE EngineDTO.dtd>
		<model-root name="diagnostic">
		<logic-model>
		  <module name="m" title="M">
		    <value name="a" pKey="A"/>
		    <value name="b" pKey="A"/>
		    <value name="nokey"/>
		    <calc name="c"><abs-ref name="m.a"/></calc>
		    <select name="s" pKey="S">
		      <option-item value="1" text="one"/>
		      <option-item value="x" class="java.lang.String" text="x"/>
		    </select>
		  </module>
		</logic-model>
		<wizard-display-model>
		  <w-form name="m"><w-section><w-col-def width="100"/><w-col-def width="100"/>
		    <w-row><w-label name="l"/><w-item value="m.a"/></w-row>
		  </w-section></w-form>
		</wizard-display-model>
		<expert-display-model/>
		</model-root>
		""";

	@Test
	void runReportsModelFaults() throws Exception {
		TestApplicationConfig.install();
		Engine engine = Engine.createEngine(MODEL, null, false);

		DiagnosticModelVisitor strict = new DiagnosticModelVisitor(true, true);
		strict.run(engine);
		// Only m.b is named for pKey A, since m.a claimed the key first.
		assertEquals(List.of("Duplicated pKey found A on item m.b", "Missing persistence key template for item: m.nokey."), strict.getErrors());
		assertEquals(List.of("Select item m.s has mixed value type."), strict.getWarnings());

		DiagnosticModelVisitor lenient = new DiagnosticModelVisitor();
		lenient.run(engine);
		assertTrue(lenient.getErrors().isEmpty(), lenient.getErrors().toString());
		assertTrue(lenient.getDebugs().contains("Editable logic model item m.nokey has no pKey defined."), lenient.getDebugs().toString());
		// m.b is unreferenced because the only w-item points at m.a.
		assertTrue(lenient.getDebugs().contains("Logic model item m.b is not referenced by any display item."), lenient.getDebugs().toString());
	}
}
