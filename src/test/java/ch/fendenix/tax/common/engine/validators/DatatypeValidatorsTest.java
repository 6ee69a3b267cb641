/*
 * Registers two additional XML parsers on the installed configuration, then builds one engine
 * whose text items ahv and pc carry the neue-versichertennummer and postkontonummer elements,
 * which those parsers turn into Validator objects. The parameterized test sends one touched value
 * per run and checks the item's state and message. The previous parser map is saved before the
 * engine is built and put back after all runs, since the configuration is shared.
 */
package ch.fendenix.tax.common.engine.validators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.tax.common.TestApplicationConfig;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The AHV and postal account validators in a model, reached through the application's additional
 * parsers as Engine has no element for them.
 */
class DatatypeValidatorsTest {

	private static final String MODEL = """
		<?xml version="1.0" encoding="ISO-8859-1"?>
		<!DOCTYPE EngineDTO.dtd>
		<model-root name="datatype-validators-test">
		<logic-model>
			<text name="ahv"><neue-versichertennummer/></text>
			<text name="pc"><postkontonummer/></text>
		</logic-model>
		<wizard-display-model/>
		<expert-display-model/>
		</model-root>
		""";

	private static Engine engine;
	private static Map<String, ElementParser> parsersBefore;

	@BeforeAll
	static void createEngine() throws Exception {
		ApplicationConfig config = TestApplicationConfig.install();
		// Saved so restoreParsers can hand the shared configuration back as it was for later
		// tests.
		parsersBefore = config.getAdditionalXmlParsers();
		// Each parser ignores the element and the factory and returns a new validator paired with
		// the Validator type.
		config.setAdditionalXmlParsers(Map.of(
			"neue-versichertennummer", (element, factory) -> new ClassObjectPair(Validator.class, new NeueVersichertennummerValidator()),
			"postkontonummer", (element, factory) -> new ClassObjectPair(Validator.class, new PostkontoNummerValidator())));
		// Built after the parsers are set, since the model's two custom elements are resolved
		// through them.
		engine = Engine.createEngine(MODEL, null, false);
	}

	@AfterAll
	static void restoreParsers() {
		ApplicationConfig.getInstance().setAdditionalXmlParsers(parsersBefore);
	}

	/**
	 * An empty third column arrives as a null errorKey and means the value must pass; each failing
	 * row differs from the passing one only in its last digit.
	 */
	@ParameterizedTest
	@CsvSource({
		"ahv, 756.1234.5678.97, ",
		"ahv, 756.1234.5678.98, error.validator.neue.versichertennummer",
		"pc, 30-9700-0, ",
		"pc, 30-9700-1, error.validator.postkontonummer"})
	void acceptsValidNumbersAndFlagsWrongCheckDigits(String key, String value, String errorKey) {
		Map<String, ModelItemDTO> dataModel = new HashMap<>();
		// cloneTouched supplies the touched copy that update takes as changed input.
		engine.update(dataModel, Map.of(key, new ModelItemDTO(value).cloneTouched()), false);

		ModelItemDTO item = dataModel.get(key);
		assertEquals(value, item.getValue());
		if (errorKey == null) {
			assertEquals(ModelItemDTO.STATE_OK, item.getState());
			assertTrue(item.getMessages() == null || item.getMessages().isEmpty());
		} else {
			assertEquals(ModelItemDTO.STATE_ERROR, item.getState());
			// Exactly one message, with the validator's key, no value and type 4, the type used
			// with error state in these tests.
			assertEquals(List.of(new MessageItemDTO(errorKey, null, 4)), List.copyOf(item.getMessages()));
		}
	}
}
