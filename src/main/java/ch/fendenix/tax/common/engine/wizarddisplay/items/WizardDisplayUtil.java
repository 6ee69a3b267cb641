/*
 * Shared parsing helpers for wizard display items. parseInputType maps the "type" attribute of an
 * input element to a numeric input type code, a value converter and a default alignment. It then
 * applies the optional align and printZero attributes on top of that choice and returns all three
 * in a TypeAndConverter. The getBoolean, getString and getInt attribute helpers delegate to
 * ExpertDisplayUtil, and rowSpanToPixel converts a row span to a pixel height.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.BooleanConverter;
import ch.fendenix.tax.common.transfer.dto.convert.ComboboxConverter;
import ch.fendenix.tax.common.transfer.dto.convert.CurrencyConverter;
import ch.fendenix.tax.common.transfer.dto.convert.DateConverter;
import ch.fendenix.tax.common.transfer.dto.convert.DayMonthConverter;
import ch.fendenix.tax.common.transfer.dto.convert.FirstLetterConverter;
import ch.fendenix.tax.common.transfer.dto.convert.Float1Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float2Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float3Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float4Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float5Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float6Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float7Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float8Converter;
import ch.fendenix.tax.common.transfer.dto.convert.Float9Converter;
import ch.fendenix.tax.common.transfer.dto.convert.IntConverter;
import ch.fendenix.tax.common.transfer.dto.convert.IntSimpleConverter;
import ch.fendenix.tax.common.transfer.dto.convert.MonthYearConverter;
import ch.fendenix.tax.common.transfer.dto.convert.NumberConverter;
import ch.fendenix.tax.common.transfer.dto.convert.PrintZeroConverter;
import ch.fendenix.tax.common.transfer.dto.convert.RadioConverter;
import ch.fendenix.tax.common.transfer.dto.convert.TextConverter;
import ch.fendenix.tax.common.transfer.dto.convert.TextareaConverter;

/**
 * Static utility class holding a set of common parsing methods for WizardDisplay components.
 */
public final class WizardDisplayUtil {
	/**
	 * Default alignments set by parseInputType: text-like types and int-simple are left-aligned,
	 * while int, the float types and currency are right-aligned.
	 */
	public static final String ALIGNMENT_LEFT = "left";
	public static final String ALIGNMENT_CENTER = "center";
	public static final String ALIGNMENT_RIGHT = "right";

	/**
	 * Private constructor; the class is used only through its static members.
	 */
	private WizardDisplayUtil() {
		// empty
	}

	/**
	 * Resolves the input type of element. The type attribute is compared in lower case, so
	 * "Float-2" matches float-2, and a missing or empty attribute behaves like text. A non-null
	 * converter argument takes precedence over every branch's default converter, but the type code
	 * and alignment still come from the type attribute. An unknown type raises a RuntimeException
	 * rather than ElementParserException. Example: type="float-3" without maxlength gives type 0,
	 * a Float3Converter with max length 15 and right alignment.
	 */
	public static TypeAndConverter parseInputType(Element element, AbstractConverter<?> converter) throws ElementParserException {
		String inputType = element.getAttributeValue("type");
		if (inputType != null) {
			inputType = inputType.toLowerCase();
		}

		TypeAndConverter result = new TypeAndConverter();
		if (inputType == null || inputType.isEmpty()) {
			result.type = 0;
			// Default text length is 100, overridable through the maxlength attribute.
			result.converter = converter != null ? converter : new TextConverter(getTextMaxLength(element, 100));
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("text")) {
			result.type = 0;
			result.converter = converter != null ? converter : new TextConverter(getTextMaxLength(element, 100));
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("textarea")) {
			// Textareas get their own type code 4 and a much larger default length of 3680.
			result.type = 4;
			result.converter = converter != null ? converter : new TextareaConverter(getTextMaxLength(element, 3680));
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("int")) {
			result.type = 0;
			// Boolean.valueOf yields true only for "true" in any letter case; a missing or any
			// other value gives false.
			boolean printZeroIfReadonly = Boolean.valueOf(element.getAttributeValue("printZeroIfReadonly"));
			result.converter = converter != null ? converter : new IntConverter(getTextMaxLength(element, 11), printZeroIfReadonly);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-1")) {
			// Default lengths for the float types are 14 for float-1 and float-2, then grow by one
			// per step up to 21 for float-9. dynamicFP is read with the same Boolean.valueOf rule
			// as printZeroIfReadonly.
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float1Converter(getTextMaxLength(element, 14), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-2")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float2Converter(getTextMaxLength(element, 14), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-3")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float3Converter(getTextMaxLength(element, 15), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-4")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float4Converter(getTextMaxLength(element, 16), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-5")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float5Converter(getTextMaxLength(element, 17), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-6")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float6Converter(getTextMaxLength(element, 18), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-7")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float7Converter(getTextMaxLength(element, 19), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-8")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float8Converter(getTextMaxLength(element, 20), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("float-9")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;
			result.converter = converter != null ? converter : new Float9Converter(getTextMaxLength(element, 21), dynamicFP);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("currency")) {
			result.type = 0;
			// Currency ignores maxlength and always uses length 14.
			result.converter = converter != null ? converter : new CurrencyConverter(14);
			result.alignment = ALIGNMENT_RIGHT;
		} else if (inputType.equals("date")) {
			result.type = 0;
			result.converter = converter != null ? converter : new DateConverter();
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("boolean")) {
			// Boolean, radio and both combobox variants get their own type codes (3, 1, 2 and 2).
			// combobox-short differs from combobox only in the flag passed to ComboboxConverter.
			result.type = 3;
			result.converter = converter != null ? converter : new BooleanConverter();
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("radio")) {
			result.type = 1;
			result.converter = converter != null ? converter : new RadioConverter();
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("combobox")) {
			result.type = 2;
			result.converter = converter != null ? converter : new ComboboxConverter(false);
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("combobox-short")) {
			result.type = 2;
			result.converter = converter != null ? converter : new ComboboxConverter(true);
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("int-simple")) {
			result.type = 0;
			result.converter = converter != null ? converter : new IntSimpleConverter(getTextMaxLength(element, 11));
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("day-month")) {
			result.type = 0;
			// The year and year-abs-ref attribute values are passed on as read, null when absent.
			result.converter = converter != null ? converter : new DayMonthConverter(element.getAttributeValue("year"), element.getAttributeValue("year-abs-ref"));
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("month-year")) {
			result.type = 0;
			result.converter = converter != null ? converter : new MonthYearConverter();
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("first-letter")) {
			result.type = 0;
			// chars defaults to 1 when absent or empty; a non-numeric value makes Integer.parseInt
			// throw NumberFormatException.
			String s = element.getAttributeValue("chars");
			int chars = 1;
			if (s != null && !s.isEmpty()) {
				chars = Integer.parseInt(s);
			}
			result.converter = converter != null ? converter : new FirstLetterConverter(chars);
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("hidden")) {
			// Hidden and suggestions inputs convert like plain text but carry the type codes 100
			// and 5.
			result.type = 100;
			result.converter = converter != null ? converter : new TextConverter(getTextMaxLength(element, 100));
			result.alignment = ALIGNMENT_LEFT;
		} else if (inputType.equals("suggestions")) {
			result.type = 5;
			result.converter = converter != null ? converter : new TextConverter(getTextMaxLength(element, 100));
			result.alignment = ALIGNMENT_LEFT;
		} else {
			throw new RuntimeException("invalid inputType: '" + inputType + "'");
		}

		// Applied after the type branches, so an explicit align attribute overrides the type's
		// default alignment with whatever string it holds.
		if (element.getAttributeValue("align") != null) {
			result.alignment = element.getAttributeValue("align");
		}

		// printZero wraps the chosen converter in a PrintZeroConverter. The check runs against the
		// final converter, including one supplied by the caller. A converter that is not a
		// NumberConverter, or a value other than true or false (any letter case), fails with
		// ElementParserException.
		String printZero = element.getAttributeValue("printZero");
		if (printZero != null) {
			if (!(result.converter instanceof NumberConverter<?>)) {
				throw new ElementParserException("Attribute 'printZero' may only be used with instances of NumberConverter.");
			}
			boolean b;
			if (printZero.equalsIgnoreCase("true")) {
				b = true;
			} else if (printZero.equalsIgnoreCase("false")) {
				b = false;
			} else {
				throw new ElementParserException("Attribute 'printZero' must be either true or false.");
			}
			@SuppressWarnings("unchecked")
			NumberConverter<Number> numberConverter = (NumberConverter<Number>) result.converter;
			PrintZeroConverter<Number> printZeroConverter = new PrintZeroConverter<>(numberConverter, b);
			result.converter = printZeroConverter;
		}

		return result;
	}

	/**
	 * Get maxlength attribute of the supplied input type element if it's defined, otherwise return the default width.
	 */
	private static int getTextMaxLength(Element element, int defaultMaxLength) {
		// Presence is tested with getAttribute and the value parsed with Integer.parseInt, so a
		// non-numeric maxlength throws NumberFormatException. Example: maxlength="8" on an int
		// input gives an IntConverter of length 8 instead of 11.
		if (element.getAttribute("maxlength") != null) {
			defaultMaxLength = Integer.parseInt(element.getAttributeValue("maxlength"));
		}
		return defaultMaxLength;
	}

	/**
	 * Just a simple value class to encapsulate the result type of parseInputType.
	 */
	public static class TypeAndConverter {
		/**
		 * Numeric input type code chosen by parseInputType, e.g. 0 for text and number fields, 4
		 * for textarea, 100 for hidden.
		 */
		public int type;
		public String alignment;
		public AbstractConverter<?> converter;
	}

	/**
	 * Delegates to ExpertDisplayUtil, so wizard and expert displays read attribute defaults the
	 * same way.
	 */
	public static boolean getBoolean(String attrib, boolean defaultValue) {
		return ExpertDisplayUtil.getBoolean(attrib, defaultValue);
	}

	public static String getString(String attrib, String defaultValue) {
		return ExpertDisplayUtil.getString(attrib, defaultValue);
	}

	public static int getInt(String attrib, int defaultValue) {
		return ExpertDisplayUtil.getInt(attrib, defaultValue);
	}

	/**
	 * Ten pixels per row: a rowspan of 3 gives 30.
	 */
	public static int rowSpanToPixel(int rowspan) {
		return rowspan * 10;
	}
}
