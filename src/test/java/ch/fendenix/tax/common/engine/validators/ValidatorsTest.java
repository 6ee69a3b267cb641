/*
 * Tests the built-in validator elements of one module: max with autocorrect, min-strict as
 * warning, a regex match, max bound to another item, a generic-validator expression,
 * transparent-if-false and delete-if-false. The engine is built once; each test starts with an
 * empty data model map and keeps passing it to update, so results of earlier calls carry into
 * later ones. Message type 4 goes with error state and type 2 with warnings and info.
 */
package ch.fendenix.tax.common.engine.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ValidatorsTest {

	private static final String LOGIC = """
		<module name="v" title="Validators">
		  <value name="age" pKey="AGE"><max value="120" autocorrect="true"/></value>
		  <value name="count" pKey="CNT"><min-strict value="0" warning="true"/></value>
		  <text name="code" pKey="CODE"><matches-regex regex="[0-9]{4}" message="error.code"/></text>
		  <value name="limit" pKey="LIM"/>
		  <value name="amount" pKey="AMT"><max><abs-ref name="v.limit"/></max></value>
		  <value name="g" pKey="G"><generic-validator message="error.g"><abs-ref name="v.g"/><greater than="100"/></generic-validator></value>
		  <bool name="has" pKey="HAS"/>
		  <value name="detail" pKey="DET"><transparent-if-false apply-if-null="true"><abs-ref name="v.has"/></transparent-if-false></value>
		  <value name="extra" pKey="EXT"><delete-if-false message="warning.deleted"><abs-ref name="v.has"/></delete-if-false></value>
		</module>
		""";

	private static Engine engine;

	@BeforeAll
	static void createEngine() throws Exception {
		TestApplicationConfig.install();
		// The module is wrapped in a bare model-root with empty display models, which is enough
		// for the engine.
		engine = Engine.createEngine("<model-root name=\"validators\"><logic-model>" + LOGIC
			+ "</logic-model><wizard-display-model/><expert-display-model/></model-root>", null, false);
	}

	@Test
	void compareValidatorsCorrectWarnOrFail() {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// Traced: age 150 exceeds 120 and is set to 120 with an info; count 0 fails min-strict 0
		// and only warns; amount 50 exceeds limit 40 and is an error.
		update(dm, "v.age", 150L, "v.count", 0L, "v.limit", 40L, "v.amount", 50L);

		assertEquals(120L, dm.get("v.age").getValue(), "autocorrect takes the limit");
		assertMessage(dm.get("v.age"), "info.value.max.default", 2);
		assertEquals(ModelItemDTO.STATE_WARNING, dm.get("v.count").getState(), "min-strict rejects the limit itself");
		assertMessage(dm.get("v.count"), "warning.value.min.default", 2);
		assertEquals(ModelItemDTO.STATE_ERROR, dm.get("v.amount").getState());
		assertMessage(dm.get("v.amount"), "error.value.max.default", 4);
		// The error message carries the bound 40 taken from v.limit.
		assertEquals(40L, dm.get("v.amount").getMessages().iterator().next().getValue());

		// Only the limit is sent; amount 50 is now under 60 and is rechecked without being
		// touched.
		update(dm, "v.limit", 60L);
		assertEquals(ModelItemDTO.STATE_OK, dm.get("v.amount").getState(), "a change of the limit revalidates the amount");
	}

	@Test
	void expressionValidatorsFlagTheValue() {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// "12a" fails [0-9]{4}, and 101 makes the greater-than-100 expression true, which raises
		// error.g.
		update(dm, "v.code", "12a", "v.g", 101L);
		assertMessage(dm.get("v.code"), "error.code", 4);
		assertEquals(ModelItemDTO.STATE_ERROR, dm.get("v.code").getState());
		assertMessage(dm.get("v.g"), "error.g", 4);

		// "1234" matches and 100 is not greater than 100, so both return to OK.
		update(dm, "v.code", "1234", "v.g", 100L);
		assertEquals(ModelItemDTO.STATE_OK, dm.get("v.code").getState());
		assertEquals(ModelItemDTO.STATE_OK, dm.get("v.g").getState());
	}

	@Test
	void transparentAndDeleteFollowTheCondition() {
		Map<String, ModelItemDTO> dm = new HashMap<>();
		// v.has has no value yet, and apply-if-null makes the detail transparent even then.
		update(dm, "v.detail", 3L);
		assertEquals(ModelItemDTO.STATE_TRANSPARENT, dm.get("v.detail").getState(), "apply-if-null: no answer yet");

		// With v.has true the detail becomes OK and the extra value is kept.
		update(dm, "v.has", true, "v.extra", 5L);
		assertEquals(ModelItemDTO.STATE_OK, dm.get("v.detail").getState());
		assertEquals(5L, dm.get("v.extra").getValue());

		// Setting v.has to false hides the detail, clears extra, and reports the deletion message
		// in the update result.
		UpdateResultDTO result = update(dm, "v.has", false);
		assertEquals(ModelItemDTO.STATE_TRANSPARENT, dm.get("v.detail").getState());
		assertNull(dm.get("v.extra").getValue());
		assertEquals(List.of("warning.deleted"),
			result.getDeleteWarnings().stream().map(MessageItemDTO::getKey).collect(Collectors.toList()));
	}

	/**
	 * Requires exactly one message; the debug string is shown when that fails.
	 */
	private static void assertMessage(ModelItemDTO dto, String key, int type) {
		assertTrue(dto.getMessages() != null && dto.getMessages().size() == 1, dto.toDebugString());
		MessageItemDTO message = dto.getMessages().iterator().next();
		assertEquals(key, message.getKey());
		assertEquals(type, message.getType());
	}

	/**
	 * Arguments alternate key and value, keys must be Strings, and a repeated key keeps its last
	 * value; an odd count runs past the array end at i + 1.
	 */
	private static UpdateResultDTO update(Map<String, ModelItemDTO> dm, Object... keysAndValues) {
		Map<String, ModelItemDTO> values = new HashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			ModelItemDTO dto = new ModelItemDTO(keysAndValues[i + 1]);
			dto.setTouched();
			values.put((String) keysAndValues[i], dto);
		}
		return engine.update(dm, values, true);
	}
}
