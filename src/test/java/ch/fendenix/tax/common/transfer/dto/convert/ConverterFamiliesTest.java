/*
 * Runs each converter family through one parameterized check. The check parses the input, renders
 * the value for screen and for print, optionally parses the screen form back to the same value,
 * and expects bad input to fail with a ConvertException carrying the family's message key.
 * Separate tests cover hiding zero when readonly, the max length that limit errors report, option
 * texts, blank ZPV input, null labels, and label add-ons with an empty fill pattern. All of them
 * share CTX and OPTIONS.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.ResourceBundleManager;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConvertException;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter.ConverterContext;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Each converter family, built as the model's type attribute builds it: parse the input, render it
 * for screen and print, parse the screen form back, reject bad input with its message key.
 */
class ConverterFamiliesTest {

	/**
	 * The context's model holds person.1.jahr = 2019 and its item is person.1.geburt. The
	 * day-month row parses "5.3" to a 2019 date, and 2019 is the value held under person.1.jahr.
	 */
	private static final ConverterContext CTX = context(Map.of("person.1.jahr", new ModelItemDTO(2019L)));

	/**
	 * Option 1 uses keys that the bundle translates, "led." short and "ledig" long; option 2 has
	 * literal texts that stay as they are.
	 */
	private static final OptionItemsDTO OPTIONS = OptionItemsDTO.createPlain(new LinkedHashMap<>(Map.of(
		"1", new OptionItemDTO(1L, "option.kurz", "option.ledig", true),
		"2", new OptionItemDTO(2L, "verh.", "verheiratet", false))));

	/**
	 * The bundle knows only the yes/no labels and option 1's two texts; any other key is left
	 * untranslated.
	 */
	static ConverterContext context(Map<String, ModelItemDTO> model) {
		ResourceBundleManager rbm = new ResourceBundleManager() {
			@Override
			protected ResourceBundle getResourceBundle(Locale locale) {
				return new ListResourceBundle() {
					@Override
					protected Object[][] getContents() {
						return new Object[][] {{"label.ja", "Ja"}, {"label.nein", "Nein"}, {"option.ledig", "ledig"},
							{"option.kurz", "led."}};
					}
				};
			}
		};
		return new ConverterContext(new LocalizationHelper(rbm, new Locale("de", "CH")) {}, model, "person.1.geburt");
	}

	/**
	 * Clears the calendar so the time fields are zero in the application time zone, and shifts the
	 * 1-based month to Calendar's 0-based one. For example date(2015, 3, 5) is 5 March 2015 at
	 * midnight.
	 */
	static Date date(int year, int month, int day) {
		Calendar cal = Calendar.getInstance(ApplicationConfig.TIMEZONE);
		cal.clear();
		cal.set(year, month - 1, day);
		return cal.getTime();
	}

	static Stream<Arguments> families() {
		// type, converter, input, parsed value, screen, print, screen form parses back, bad input, message key
		return Stream.of(
			Arguments.of("int", new IntConverter(11, false), "1'234", 1234L, "1’234", "1’234", true, "12x", "error.format.int"),
			Arguments.of("float-2", new Float2Converter(14, false), "1'234.5", 1234.5, "1’234.50", "1’234.50", true, "1.234", "error.format.float-2"),
			Arguments.of("float-3 dynamic", new Float3Converter(15, true), "-0.25", -0.25, "-0.25", "-0.25", true, "1.2345", "error.format.float-3"),
			Arguments.of("currency", new CurrencyConverter(14), "99.95", 99.95, "99.95", "99.95", true, "99.93", "error.format.currency"),
			Arguments.of("date", new DateConverter(), "5.3.2015", date(2015, 3, 5), "05.03.2015", "05.03.2015", true, "31.2.2015", "error.format.date"),
			Arguments.of("day-month", new DayMonthConverter(null, "person.jahr"), "5.3", date(2019, 3, 5), "05.03", "05.03", true, "32.1", "error.format.daymonth"),
			Arguments.of("month-year", new MonthYearConverter(), "3.2024", date(2024, 3, 1), "03.2024", "03.2024", true, "13.2024", "error.format.monthyear"),
			Arguments.of("boolean", new BooleanConverter(), "true", Boolean.TRUE, "Ja", "X", false, null, null),
			Arguments.of("radio", new RadioConverter(), "1", 1L, "ledig", "ledig", false, null, null),
			Arguments.of("combobox-short", new ComboboxConverter(true), "2", 2L, "verh.", "verh.", false, null, null),
			Arguments.of("text", new TextConverter(10), "Biel\u4e2d", "Biel", "Biel", "Biel", true, "Biel/Bienne", "error.format.text"),
			Arguments.of("IBAN", new IBANConverter(), "93 0076 2011 6238 5295 7", "CH9300762011623852957", "CH93 0076 2011 6238 5295 7", "CH93 0076 2011 6238 5295 7", true, "CH93 0076 2011 6238 5295 8", "error.false.noIBAN"),
			Arguments.of("mail", new MailConverter(), "anna.muster@example.ch", "anna.muster@example.ch", "anna.muster@example.ch", "anna.muster@example.ch", true, "anna@muster", "error.format.mail"),
			Arguments.of("tel", new TelConverter(), "+41 31 123 45 67", "+41 31 123 45 67", "+41 31 123 45 67", "+41 31 123 45 67", true, "123 45", "error.format.tel"),
			Arguments.of("AHV", new AhvNeuConverter(), "7561234567897", "756.1234.5678.97", "756.1234.5678.97", "756.1234.5678.97", true, "756.1234.5678", "error.format.ahv.neu"),
			Arguments.of("AHV (old)", new AhvConverter(), "12345678901", "12345678901", "123.45.678.901", "123.45.678.901", false, "123.45.678", "error.format.ahv"),
			Arguments.of("ZPV", new ZpvConverter(), "12'345'674", 12345674L, "12345674", "12345674", true, "12345675", "error.format.zpv"),
			Arguments.of("ZPV or zero", new ZpvOrZeroConverter(), "0", 0L, "0", "0", true, "1234567", "error.format.zpv"),
			Arguments.of("Grundstueck", new GrundstueckNummerConverter(), "1234567890123456789", "1234-56-789012-345-678-9", "1234-56-789012-345-678-9", "1234-56-789012-345-678-9", true, "1234-56-7890", "error.format.grundstuecknr"));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("families")
	void rendersParsesBackAndRejects(String type, AbstractConverter<?> converter, String input, Object parsed, String screen,
		String print, boolean screenParsesBack, String badInput, String messageKey) throws ConvertException {
		Object value = converter.getObject(input, OPTIONS, CTX);
		assertEquals(parsed, value);
		assertEquals(screen, converter.getRenderedValue(value, false, OPTIONS, CTX));
		assertEquals(print, converter.getRenderedValueToPrint(value, false, OPTIONS, CTX));
		// Only families whose screen text is also valid input get the round trip.
		if (screenParsesBack) {
			assertEquals(value, converter.getObject(screen, OPTIONS, CTX));
		}
		if (badInput != null) {
			ConvertException e = assertThrows(ConvertException.class, () -> converter.getObject(badInput, OPTIONS, CTX));
			assertEquals(messageKey, e.getMessage());
		}
	}

	@Test
	void zeroIsHiddenWhenReadonlyUnlessPrintZeroAsks() {
		// The second getRenderedValue argument marks the value readonly. A readonly zero renders
		// empty unless the converter was built with true; a zero that is not readonly always
		// shows.
		assertEquals("", new IntConverter(11, false).getRenderedValue(0L, true, null, CTX));
		assertEquals("0", new IntConverter(11, true).getRenderedValue(0L, true, null, CTX));
		assertEquals("0", new IntConverter(11, false).getRenderedValue(0L, false, null, CTX));
		// Wrapping in PrintZeroConverter overrides both cases: with true even null renders "0.00"
		// when readonly, and with false even a zero that is not readonly renders empty.
		assertEquals("0.00", new PrintZeroConverter<>(new Float2Converter(14, false), true).getRenderedValue(null, true, null, CTX));
		assertEquals("", new PrintZeroConverter<>(new Float2Converter(14, false), false).getRenderedValue(0.0, false, null, CTX));
	}

	@Test
	void limitsAreReportedWithTheirMessageKey() {
		// Twelve digits exceed the 11 the int converter allows, and the exception reports that 11
		// as its max length.
		ConvertException tooLong = assertThrows(ConvertException.class, () -> new IntConverter(11, false).getObject("123'456'789'012", null, CTX));
		assertEquals(11, tooLong.getMaxLength());
		// The float-2 converter reports the same max length of 11 for a 12-digit integer part,
		// under its format key.
		ConvertException tooManyDigits = assertThrows(ConvertException.class, () -> new Float2Converter(14, false).getObject("123456789012.5", null, CTX));
		assertEquals("error.format.float-2", tooManyDigits.getMessage());
		assertEquals(11, tooManyDigits.getMaxLength());
		// Dates before 1800 fail with the minimum-date key, not the format key.
		assertEquals("error.date.min", assertThrows(ConvertException.class, () -> new DateConverter().getObject("1.1.1799", null, CTX)).getMessage());
	}

	@Test
	void shortOptionTextsBlankZpvInputAndNullLabelsRender() throws ConvertException {
		// FirstLetterConverter renders option 2 with its long text.
		assertEquals("verheiratet", new FirstLetterConverter(20).getRenderedValue(2L, false, OPTIONS, CTX));
		// Blank input gives null instead of a format error.
		assertNull(new ZpvConverter().getObject("  ", null, CTX));
		assertEquals("", new TranslatedLabelConverter().getRenderedValue(null, false, null, CTX));
	}

	@Test
	void anEmptyFillPatternLeavesALabelAddOnValueAsItIs() {
		List<WizardDisplayInfoDTO.LabelAddOnDTO> addOns =
			List.of(new WizardDisplayInfoDTO.LabelAddOnDTO("7", new TextConverter(10), null, 4, ""));
		// An empty fill pattern must return "7" unchanged within five seconds; the preemptive
		// timeout ends the test if the helper never returns.
		assertArrayEquals(new String[] {"7"}, assertTimeoutPreemptively(Duration.ofSeconds(5),
			() -> WizardLabelAddOnHelper.getReplacements(addOns, CTX)));
	}
}
