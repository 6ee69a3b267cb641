package ch.fendenix.tax.common.engine;

import ch.fendenix.lib.resource.construct.ConstructionException;
import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small tax models for the engine tests, written in the engine's XML language as the model merger
 * produces it, and the calls the tests share.
 */
final class EngineTestSupport {

	/** A module with values, a calc, a table with a table sum, a bool, a select and validators. */
	static final String LOGIC = """
		<module name="m" title="Main">
		  <value name="a" pKey="A" mandatory="true"/>
		  <value name="b" pKey="B" not-negative="true" max="100"/>
		  <calc name="sum" pKey="S"><abs-ref name="m.a"/><abs-ref name="m.b"/><plus/></calc>
		  <bool name="flag" pKey="F" default="false"/>
		  <text name="ort" pKey="ORT" default="Zürich"/>
		  <value name="c" pKey="C"><disabled-if-true><abs-ref name="m.flag"/></disabled-if-true></value>
		  <select name="s" pKey="SEL" default="2">
		    <option-item value="1" text="one"/>
		    <option-item value="2" text="two"/>
		  </select>
		  <table name="t">
		    <value name="x" pKey="T#X"/>
		  </table>
		  <table-sum name="tsum" pKey="TS" ref="t.x"/>
		</module>
		""";

	/** One wizard page for module m. */
	static final String WIZARD = """
		<w-form name="m" header="Main">
		  <w-section>
		    <w-col-def width="200"/><w-col-def width="200"/>
		    <w-row><w-label name="label.a"/><w-item value="m.a"/></w-row>
		    <w-row><w-label name="label.sum"/><w-item value="m.sum"/></w-row>
		  </w-section>
		</w-form>
		""";

	private EngineTestSupport() {
	}

	static String model(String name, String logic, String wizard) {
		return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<!DOCTYPE EngineDTO.dtd>\n<model-root name=\"" + name + "\">\n"
			+ "<logic-model>\n" + logic + "</logic-model>\n"
			+ "<wizard-display-model>\n" + wizard + "</wizard-display-model>\n"
			+ "<expert-display-model>\n</expert-display-model>\n</model-root>\n";
	}

	static Engine engine(String name, String logic, String wizard) throws ConstructionException {
		TestApplicationConfig.install();
		return Engine.createEngine(model(name, logic, wizard), null, false);
	}

	static Engine engine(String name) throws ConstructionException {
		return engine(name, LOGIC, WIZARD);
	}

	/** A touched user input, as the web tier sends it. */
	static ModelItemDTO input(Object value) {
		ModelItemDTO dto = new ModelItemDTO(value);
		dto.setTouched();
		return dto;
	}

	static Map<String, ModelItemDTO> values(Object... keysAndValues) {
		Map<String, ModelItemDTO> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], input(keysAndValues[i + 1]));
		}
		return map;
	}

	static Map<String, ModelItemDTO> dataModel() {
		return new HashMap<>();
	}
}
