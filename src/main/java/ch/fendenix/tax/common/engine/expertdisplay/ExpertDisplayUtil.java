package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.dto.convert.BooleanConverter;
import ch.fendenix.tax.common.transfer.dto.convert.ComboboxConverter;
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
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;
import ch.fendenix.tax.common.transfer.util.ColorConstants;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang3.Validate;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Contains helping methods of the property configuration
 */
public final class ExpertDisplayUtil {

	private static long uiidIncrementer = 0;

	private ExpertDisplayUtil() {
	}

	private static final Map<String, ColorDTO> COLORS = ColorConstants.getColors();
    private static final OptionItemDTO BLANK_ITEM =  new OptionItemDTO(null, "", "", false);
    private static final String MAXLENGTH = "maxlength";

	/**
	 * Keys are lowercased so parseColor finds them in any case. Re-registering a name, including a
	 * built-in one, replaces it.
	 */
	public static void registerColor(String name, ColorDTO color) {
		COLORS.put(name.toLowerCase(), color);

	}

	static private final float DPI = 72.0f;
	static private final float PIXEL_TO_MM = 25.4f;

	/**
	 * conversion from millimeter to pixel
	 * 
	 * @param mm
	 *            "millimeter" as String
	 * @return pixels as int
	 */
	public static int toPixel(String mm) {
		if (mm == null || mm.isEmpty()) {
			return 0;
		}
		// Non-numeric text throws NumberFormatException; only null or empty gives 0.
		return toPixel(Float.parseFloat(mm));
	}

	/**
	 * conversion from millimeter to pixel
	 * 
	 * @param mm
	 *            "millimeter" as String
	 * @return pixels as float
	 */
	public static float toPixelFloat(String mm) {
		if (mm == null || mm.isEmpty()) {
			return 0.0f;
		}
		return toPixelFloat(Float.parseFloat(mm));
	}

	/**
	 * conversion from millimeter to pixel
	 * 
	 * @param mm
	 *            "millimeter" as float
	 * @return pixels as int
	 */
	public static int toPixel(float mm) {
		// Rounds to the nearest pixel, so 10 mm gives 28.
		return Math.round(toPixelFloat(mm));
	}

	/**
	 * conversion from millimeter to pixel
	 * 
	 * @param mm
	 *            "millimeter"
	 * @return pixels as float
	 */
	public static float toPixelFloat(float mm) {
		// At 72 pixels per inch, 25.4 mm gives 72 px and 10 mm about 28.35 px.
		return mm / PIXEL_TO_MM * DPI;
	}

	public static float toMMFloat(float pixel) {
        // Inverse of toPixelFloat, so 72 px gives 25.4 mm.
        return (pixel * PIXEL_TO_MM) / DPI;
    }

	/**
	 * parses the color in XML
	 * 
	 * @param color
	 *            color as String ("#rrggbb" or a registered color name)
	 * @param def
	 *            default value if the color is null or empty
	 * @return color as ColorDTO
	 */
	public static ColorDTO parseColor(String color, ColorDTO def) {
		// The default applies only to null or empty input; an unknown name throws instead.
		if (color != null && !color.isEmpty()) {
			ColorDTO cv = null;
			// Example: "#FF8000" gives (255, 128, 0). Characters after the seventh are ignored,
			// and fewer than seven throw.
			if (color.startsWith("#")) {
					int r = Integer.parseInt(color.substring(1, 3), 16);
					int g = Integer.parseInt(color.substring(3, 5), 16);
					int b = Integer.parseInt(color.substring(5, 7), 16);
					cv = new ColorDTO(r, g, b);
			} else {
				// Lowercased to match the keys stored by registerColor.
				color = color.toLowerCase();
				cv = COLORS.get(color);

				if (cv == null) {
					throw new RuntimeException("invalid color: '" + color + "'");
				}
			}
			return cv;
		}
		return def;
	}

	public static ColorDTO parseColor(String color) {
		return parseColor(color, null);
	}

	/**
	 * parses a horizontal alignment in XML
	 * 
	 * @param alignment
	 *            alignment as String
	 * @return alignment as integer
	 */
	public static int parseHAlignment(String alignment) {
		// Matching is case-insensitive; left (0) is the default.
		if (alignment == null || alignment.isEmpty()) {
			return 0;
		}
		alignment = alignment.toLowerCase();

		if (alignment.equals("left")) {
			return 0;
		} else if (alignment.equals("center")) {
			return 1;
		} else if (alignment.equals("right")) {
			return 2;
		} else {
			throw new RuntimeException("invalid alignment: '" + alignment + "'");
		}
	}

	/**
	 * parses output mode in XML
	 * 
	 * @param mode
	 *            output mode as String
	 * @return output mode as integer
	 */
	public static int parseOutputMode(String mode) {
		// The default is 1, the same value as "firstpage".
		return parseOutputMode(mode, 1);
	}

	/**
	 * parses output mode in XML
	 * 
	 * @param mode
	 *            output mode as String
	 * @param def
	 *            default value
	 * @return output mode as integer
	 */
	public static int parseOutputMode(String mode, int def) {
		if (mode == null || mode.isEmpty()) {
			return def;
		}
		mode = mode.toLowerCase();

		// "false" and "nopage" both map to 0.
		if (mode.equals("false") || mode.equals("nopage")) {
			return 0;
		} else if (mode.equals("firstpage")) {
			return 1;
		} else if (mode.equals("lastpage")) {
			return 2;
		} else if (mode.equals("extrapages")) {
			return 4;
		} else if (mode.equals("allpages")) {
			return 8;
		}

		throw new RuntimeException("invalid output mode: '" + mode + "'");

	}

	/**
	 * type is 0 for text-like input, 1 radio, 2 combobox, 3 boolean, 4 textarea.
	 */
	public static class TypeAndConverter {

		public int type;

		public AbstractConverter<?> converter;

	}

	/**
	 * parses input type in XML
	 * 
	 * @param element
	 *            element object of XML parser
	 * @param converter
	 *            converter to use instead of the default one, may be null
	 * @return input type as Object (TypeAndConverter)
	 * @throws ElementParserException
	 *             if the 'printZero' attribute is invalid
	 */
	public static TypeAndConverter parseInputType(Element element, AbstractConverter<?> converter)
		throws ElementParserException
	{
		String inputType = element.getAttributeValue("type");
		TypeAndConverter result = new TypeAndConverter();

		// A missing or empty type is handled like "text".
		if (inputType == null || inputType.isEmpty()) {
			// Used when no maxlength attribute is given; a non-numeric value throws
			// NumberFormatException.
			int maxlength = 100;
			if(element.getAttribute(MAXLENGTH) != null) {
				maxlength = Integer.parseInt(element.getAttributeValue(MAXLENGTH));
				}
			 result.type = 0;
			// A caller-supplied converter replaces the default, but type still comes from the
			// attribute.
			result.converter = converter != null?converter:new TextConverter(maxlength);
			return result;
		}
		inputType = inputType.toLowerCase();

		if (inputType.equals("text")) {
			int maxlength = 100;
			if(element.getAttribute(MAXLENGTH) != null) {
				maxlength = Integer.parseInt(element.getAttributeValue(MAXLENGTH));
				}
			 result.type = 0;

			result.converter = converter != null?converter:new TextConverter(maxlength);
		} else if (inputType.equals("textarea")) {
			int maxlength = 100;
			if(element.getAttribute(MAXLENGTH) != null) {
				maxlength = Integer.parseInt(element.getAttributeValue(MAXLENGTH));
				}
			 String style = "";
			if(element.getAttribute("style") != null) {
				style = element.getAttribute("style");
				}

			result.type = 4;
			result.converter = converter != null?converter:new TextareaConverter(maxlength, style);
		} else if (inputType.equals("int")) {
			result.type = 0;
			boolean printZeroIfReadonly = Boolean.valueOf(element.getAttributeValue("printZeroIfReadonly"));
			result.converter = converter != null?converter:new IntConverter(11, printZeroIfReadonly);
		} else if (inputType.equals("float-1")) {
			// Boolean.valueOf gives false for a missing attribute, so dynamicFP is off unless set
			// to "true".
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float1Converter(14, dynamicFP);
		} else if (inputType.equals("float-2")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float2Converter(14, dynamicFP);
		} else if (inputType.equals("float-3")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter =  converter != null?converter:new Float3Converter(15, dynamicFP);
		} else if (inputType.equals("float-4")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float4Converter(16, dynamicFP);
		} else if (inputType.equals("float-5")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float5Converter(17, dynamicFP);
		} else if (inputType.equals("float-6")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float6Converter(18, dynamicFP);
		} else if (inputType.equals("float-7")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter !=null? converter:new Float7Converter(19, dynamicFP);
		} else if (inputType.equals("float-8")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float8Converter(20, dynamicFP);
		} else if (inputType.equals("float-9")) {
			boolean dynamicFP = Boolean.valueOf(element.getAttributeValue("dynamicFP"));
			result.type = 0;

			result.converter = converter != null?converter:new Float9Converter(21, dynamicFP);
		} else if (inputType.equals("date")) {
			result.type = 0;

			result.converter = converter != null?converter:new DateConverter();
		} else if (inputType.equals("boolean")) {
			result.type = 3;
			result.converter = converter != null?converter:new BooleanConverter();
		} else if (inputType.equals("radio")) {
			result.type = 1;

			result.converter = converter != null?converter:new RadioConverter();
		} else if (inputType.equals("combobox")) {
			result.type = 2;

			result.converter = converter != null?converter:new ComboboxConverter(false);
		} else if (inputType.equals("combobox-short")) {
			result.type = 2;

			result.converter = converter != null?converter:new ComboboxConverter(true);
		} else if (inputType.equals("int-simple")) {
			result.type = 0;

			result.converter = converter != null?converter:new IntSimpleConverter(11);
		} else if (inputType.equals("day-month")) {
			result.type = 0;

			result.converter = converter != null?converter
					:new DayMonthConverter(
					element.getAttributeValue("year"),
					element.getAttributeValue("year-abs-ref"));
		} else if (inputType.equals("month-year")) {
			result.type = 0;

			result.converter = converter != null?converter:new MonthYearConverter();
		} else if (inputType.equals("first-letter")) {
			result.type = 0;
			String s = element.getAttributeValue("chars");
			// Defaults to one character when the attribute is absent or empty.
			int chars = 1;
			if (s != null && !s.isEmpty()) {
				chars = Integer.parseInt(s);
			}

			result.converter = converter != null?converter:new FirstLetterConverter(chars);
		} else {
			// Unknown types throw RuntimeException rather than ElementParserException.
			throw new RuntimeException("invalid alignment: '" + inputType + "'");
		}

		// wrap converter if printZero is given
		String printZero = element.getAttributeValue("printZero");
		if (printZero != null) {
			if (!(result.converter instanceof NumberConverter))
				throw new ElementParserException(
					"Attribute 'printZero' may only be used with instances of NumberConverter.");
			boolean pz;
			// Only "true" or "false", in any case, are accepted; other text throws
			// ElementParserException.
			if (printZero.equalsIgnoreCase("true"))
				pz = true;
			else if (printZero.equalsIgnoreCase("false"))
				pz = false;
			else
				throw new ElementParserException("Attribute 'printZero' must be either true or false.");
			@SuppressWarnings("unchecked")
			NumberConverter<Number> nc = (NumberConverter<Number>) result.converter;
			result.converter = new PrintZeroConverter<Number>(nc, pz);
		}

		return result;
	}

	/**
	 * returns the number of table indices (#) i.e. the number of levels of tables.
	 * 
	 * @param s
	 *            modelAccessKey as String
	 * @return number of tables in the model access key
	 */
	public static int getShapeCount(String s) {
		int result = 0;
		// Example: "tab#.sub#.f" gives 2. A null key throws.
		for (int i = s.indexOf('#'); i >= 0; i = s.indexOf('#', i + 1)) {
			result++;
		}
		return result;
	}

	/**
	 * returns the model item key for the item and the formKey.<br>
	 * Each '#' in the name of the logic model item (with table index shapes) is replaced,<br>
	 * in order, by the dot-separated indices that follow the first '#' in the formKey.<br>
	 * <br>
	 * for example, the item name 'someTableName#.field' and the formKey 'someForm#3' lead to<br>
	 * 'someTableName3.field'.<br>
	 * <br>
	 * getFormKeyWithoutTableIndizes and isTableEntrySelected use the same conventions.<br>
	 * 
	 * @param lmi
	 *            logic model item
	 * @param formKey
	 *            form key
	 * @return the model item key
	 */
	public static String getModelItemKey(LogicModelItem lmi, String formKey) {
		// Every failure, including a null lmi or formKey and the checks below, is rethrown as
		// InvalidModelItemKeyException with the cause attached.
		try {
			StringBuilder result = new StringBuilder(lmi.getNameWithTableIndexShapes());
			int i = result.indexOf("#");
			StringTokenizer st = null;

			// check number of shapes in model key and in the formKey
			if (i >= 0) {
				int sharpPos = formKey.indexOf('#');
				if (sharpPos < 0) {
					throw new InvalidModelItemKeyException("insufficient table indices in formKey");
				}
				// Empty tokens are skipped, so "f#3..1" yields 3 then 1. Indices beyond the number
				// of shapes are ignored.
				st = new StringTokenizer(formKey.substring(sharpPos + 1), ".");
			}

			if (st != null) {

				// if necessary, substitute the shapes in the model key using the formKey
				while (i >= 0) {
					if (!st.hasMoreTokens()) {
						throw new InvalidModelItemKeyException("insufficient table indices in formKey. formKey="
							+ formKey);
					}
					// Example: 'tab#.sub#.f' with formKey 'form#3.1' gives 'tab3.sub1.f'.
					result.replace(i, i + 1, st.nextToken());
					i = result.indexOf("#");
				}
			}

			return result.toString();

        }
        catch (Exception e) {
            throw new InvalidModelItemKeyException("Unexpected Exception on " + lmi + "/" + formKey, e);
        }
	}

	/**
	 * Returns the part of the formKey before the first '#'.
	 * 
	 * @param formKey
	 *            form key
	 * @return the form key without table indices
	 */
	public static String getFormKeyWithoutTableIndizes(String formKey) {
		int i = formKey.indexOf('#');
		if (i >= 0) {
			// Example: 'someForm#3.1' gives 'someForm'.
			return formKey.substring(0, i);
		} else {
			return formKey;
		}
	}

	/**
	 * isTableEntrySelected is relying on the same conventions as getModelItemKey.
	 * 
	 * @param hierarchyLevel
	 *            number of the current table object - so start at 0
	 * @param currentTableEntryIndex
	 *            table entry number of the current table entry - so start at 0
	 * @param formAccessKey
	 *            form access key
	 * @return true if the index at the given level of the formAccessKey matches the current table entry
	 */
	public static boolean isTableEntrySelected(int hierarchyLevel,
		Object currentTableEntryIndex, String formAccessKey)
	{
		boolean result = false;

		int pos = formAccessKey.indexOf('#');
		if (pos >= 0) {
			String indices = formAccessKey.substring(pos + 1);
			StringTokenizer st = new StringTokenizer(indices, ".");
			// A level past the last index returns false. Example: "f#2.5", level 1, entry 5 gives
			// true. The entry is compared by toString, so Integer 5 matches "5".
			if (hierarchyLevel < st.countTokens()) {
				for (int i = 0; i < hierarchyLevel; i++) {
					st.nextToken();
				}
				result = currentTableEntryIndex.toString().equals(st.nextToken());
			}
		}

		return result;
	}

	/**
	 * Return the boolean representation of the value, <em>or</em> the default if the value is <code>null</code> or
	 * empty.
	 * 
	 * @param value
	 *            the value
	 * @param defaultValue
	 *            the default
	 * @return the boolean value
	 */
	public static boolean getBoolean(String value, boolean defaultValue) {
		if (value == null || value.isEmpty())
			return defaultValue;
		// Any text other than "true", ignoring case, gives false.
		return Boolean.valueOf(value);
	}

	/**
	 * Return the integer representation of the value, <em>or</em> the default if the value is <code>null</code> or
	 * empty.
	 * 
	 * @param value
	 *            the value
	 * @param defaultValue
	 *            the default
	 * @return the int value
	 */
	public static int getInt(String value, int defaultValue) {
		if (value == null || value.isEmpty())
			return defaultValue;
		// Non-numeric text throws NumberFormatException instead of falling back to the default.
		return Integer.parseInt(value);
	}

	/**
	 * Return the float representation of the value, <em>or</em> the default if the value is <code>null</code> or empty.
	 * 
	 * @param value
	 *            the value
	 * @param defaultValue
	 *            the default
	 * @return the float value
	 */
	public static float getFloat(String value, float defaultValue) {
		if (value == null || value.isEmpty())
			return defaultValue;
		return Float.parseFloat(value);
	}

	/**
	 * Return the String representation of the value, <em>or</em> the default if the value is <code>null</code> or
	 * empty.
	 * 
	 * @param value
	 *            the value
	 * @param defaultValue
	 *            the default
	 * @return the string
	 */
	public static String getString(String value, String defaultValue) {
		if (value == null || value.isEmpty())
			return defaultValue;
		return value;
	}

	/**
	 * Parse the set of languages from the given string.
	 * 
	 * @param languages
	 *            the string.
	 * @return the set of languages.
	 */
	public static Set<String> parseLanguages(String languages) {
		// Returns null, not an empty set, for no input. Tokens are lowercased but not trimmed, so
		// "de, fr" yields " fr".
		if (languages == null || languages.isEmpty())
			return null;
		HashSet<String> langSet = new HashSet<String>();
		StringTokenizer st = new StringTokenizer(languages, ",");
		while (st.hasMoreTokens()) {
			langSet.add(st.nextToken().toLowerCase());
		}
		return langSet;
	}

    public static void handleBlankItem(OptionItemsDTO optionItems, boolean blankItem) {
        if (optionItems == null) {
            return;
        }
        if (optionItems.isLocalized()) {
            for (String langcode : optionItems.getLanguageCodes()) {
                LinkedHashMap<Object, OptionItemDTO> opts = optionItems.getOptionItems(langcode);
                handleBlankItem(opts, blankItem);
            }
        }
        else {
            LinkedHashMap<Object, OptionItemDTO> options = optionItems.getOptionItems(null);
            handleBlankItem(options, blankItem);
        }
    }

    /**
     * A LinkedHashMap keeps insertion order, so the map is rebuilt to put the blank entry (key
     * null) first. Any old null-key entry is removed first, so with blankItem false the map ends
     * up with no blank entry. All maps share the same BLANK_ITEM instance.
     */
    private static void handleBlankItem(LinkedHashMap<Object, OptionItemDTO> m, boolean blankItem) {
        m.remove(null);
        if (blankItem) {
            Map<Object, OptionItemDTO> newMap = new LinkedHashMap<>();
            newMap.put(null, BLANK_ITEM);
            newMap.putAll(m);
            m.clear();
            m.putAll(newMap);
        }
    }

    /**
     * Walks every ancestor, looking each one up under its own name merged with dmk; ancestors with
     * no data-model entry are skipped. Returns 12 if any ancestor has state 12, otherwise 11 if
     * any has state 11, otherwise null. A 12 higher up outranks a nearer 11.
     */
    public static Integer getDisabledOrTransparentParentState(LogicModelItem lmi,
            ExpertDisplayModel.ProtectedMap dataModel, String dmk)
    {
        final LogicModelItem parentLMI = lmi.getParent();
        if (parentLMI != null) {
            final String s = EngineUtil.mergeModelKey(parentLMI.getName(), dmk);
            final ModelItemDTO miDTO = dataModel.get(s);
            if (miDTO != null) {
                if (miDTO.getState() == 12) {
                    return 12;
                } else if (miDTO.getState() == 11) {
                    final Integer parentState = getDisabledOrTransparentParentState(parentLMI, dataModel, dmk);
                    if (parentState != null && parentState == 12) {
                        return 12;
                    } else {
                        return 11;
                    }
                } else {
                    return getDisabledOrTransparentParentState(parentLMI, dataModel, dmk);
                }
            } else {
                return getDisabledOrTransparentParentState(parentLMI, dataModel, dmk);
            }
        } else {
            return null;
        }
    }

    /**
     * Uses one counter shared by all forms and never reset, so the first id is "1" and ids never
     * repeat within a run. Validate.notEmpty rejects a null or empty formName before the counter
     * moves.
     */
    public static DisplayItemUniqueID generateUniqueItemIdentifier(@NonNull String formName) {
        Validate.notEmpty(formName);
        return new DisplayItemUniqueID(formName, Long.toString(++uiidIncrementer));
    }
}
