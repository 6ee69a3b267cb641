/*
 * An enum maps each visual role of the wizard UI to one or more CSS class names and builds
 * combined class strings from display DTOs. Each constant reads its class string once, when the
 * enum is initialized, from the application configuration under a fixed prefix and otherwise keeps
 * its built-in default. The static helpers turn numeric state codes, pixel widths, alignment
 * words, help flags and extra style classes from the DTOs into space-separated class lists. Most
 * builders share getStateStyle, getWidthStyle and getAlignmentStyle. The configuration must
 * therefore be available before any constant is first used.
 */
package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.integration.conf.AbstractOnlineApplicationConfig;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public enum StyleRegistry {

	ITEM_TYPE_OUTPUT("typeOutput"),
	ITEM_TYPE_INPUT("typeInput"),
	ITEM_TYPE_COMBO("typeCombo"),
	ITEM_TYPE_RADIO("typeRadio"),
	ITEM_TYPE_CHECKBOX("typeCheck"),
	ITEM_TYPE_LABEL("typeLabel"),
	ITEM_TYPE_BUTTON("typeButton"),
	ITEM_TYPE_IMAGE_BUTTON("typeImageButton"),
	/**
	 * Here the configuration lookup still uses the first argument, while the second becomes the
	 * default, so unless configured otherwise a textarea carries both "typeTextarea" and
	 * "heightTextarea".
	 */
	ITEM_TYPE_TEXTAREA("typeTextarea", "typeTextarea heightTextarea"),
	ITEM_TYPE_LINK("typeLink"),
	ITEM_TYPE_FILE_DETAILS("typeFileDetails"),
	ITEM_TYPE_STATE_INDICATOR("typeStateIndicator"),
	ITEM_TYPE_INPUT_DATE("inputDate"),
	ITEM_TYPE_INPUT_DAYMONTH("inputDayMonth", "inputDayMonth inputDayMonth"),

	ITEM_STATE_ENABLED("stateEnabled"),
	ITEM_STATE_MISSINGVALUE("stateMissing"),
	ITEM_STATE_WARNING("stateWarning"),
	ITEM_STATE_ERROR("stateError"),
	ITEM_STATE_TRANSPARENT("stateTransparent"),
	ITEM_STATE_READONLY("stateReadonly"),
	ITEM_STATE_DISABLED("stateDisabled"),

	ITEM_WIDTH_UNDEFINED("widthUndefined"),
	ITEM_WIDTH_ALL("widthAll"),
	ITEM_WIDTH_NORMAL("widthNormal"),
	ITEM_WIDTH_MEDIUM("widthMedium"),
	ITEM_WIDTH_SMALL("widthSmall"),
	ITEM_WIDTH_TINY("widthTiny"),
	ITEM_WIDTH_NANO("widthNano"),

	ALIGNMENT_RIGHT("alignRight"),
	ALIGNMENT_LEFT("alignLeft"),
	ALIGNMENT_CENTER("alignCenter"),

	ITEM_HEIGHT_TEXTAREA("heightTextarea"),

	INPUT_TEXT_ENABLED("inputText"),
	INPUT_TEXT_DISABLED("inputDisabled"),
	INPUT_TEXT_ERROR("inputError"),
	INPUT_TEXT_WARNING("inputWarning"),

	INPUT_TEXT_MEDIUM_ENABLED("inputTextMedium"),
	INPUT_TEXT_MEDIUM_DISABLED("inputDisabledMedium"),
	INPUT_TEXT_MEDIUM_ERROR("inputErrorMedium"),
	INPUT_TEXT_MEDIUM_WARNING("inputWarningMedium"),

	INPUT_TEXT_SMALL_ENABLED("inputTextSmall"),
	INPUT_TEXT_SMALL_DISABLED("inputDisabledSmall"),
	INPUT_TEXT_SMALL_ERROR("inputErrorSmall"),
	INPUT_TEXT_SMALL_WARNING("inputWarningSmall"),

	INPUT_TEXT_TINY_ENABLED("inputTextTiny"),
	INPUT_TEXT_TINY_DISABLED("inputDisabledTiny"),
	INPUT_TEXT_TINY_ERROR("inputErrorTiny"),
	INPUT_TEXT_TINY_WARNING("inputWarningTiny"),

	INPUT_COMBO_ENABLED("inputComboText"),
	INPUT_COMBO_DISABLED("inputComboDisabled"),
	INPUT_COMBO_ERROR("inputComboError"),
	INPUT_COMBO_WARNING("inputComboWarning"),

	INPUT_COMBO_MEDIUM_ENABLED("inputComboTextMedium"),
	INPUT_COMBO_MEDIUM_DISABLED("inputComboDisabledMedium"),
	INPUT_COMBO_MEDIUM_ERROR("inputComboErrorMedium"),
	INPUT_COMBO_MEDIUM_WARNING("inputComboWarningMedium"),

	INPUT_COMBO_SMALL_ENABLED("inputComboTextSmall"),
	INPUT_COMBO_SMALL_DISABLED("inputComboDisabledSmall"),
	INPUT_COMBO_SMALL_ERROR("inputComboErrorSmall"),
	INPUT_COMBO_SMALL_WARNING("inputComboWarningSmall"),

	INPUT_COMBO_TINY_ENABLED("inputComboTextTiny"),
	INPUT_COMBO_TINY_DISABLED("inputComboDisabledTiny"),
	INPUT_COMBO_TINY_ERROR("inputComboErrorTiny"),
	INPUT_COMBO_TINY_WARNING("inputComboWarningTiny"),

	OUTPUT_TEXT("tdEnabled"),
	OUTPUT_TEXT_DISABLED("tdOutputTransparent"),
	OUTPUT_TEXT_READONLY("tdOutputReadonly"),
	OUTPUT_TITEL("tdTitel"),
	OUTPUT_TITLE_DISABLED("tdTitelDisabled"),
	COMMAND_LINK("link_enabled"),
	BUTTON("button"),
	BUTTON_DISABLED("buttonDisabled"),
	BUTTON_NEW_TABLE_ENTRY("buttonNewTableEntry"),
	BUTTON_ADD_ROW("addTableRow"),
	BUTTON_STATUS_FILTER("statusFilter"),
	SECTION("section"),
	TMO_TABLE("divTmoTable"),
	TABLE_FILTER_INPUT("tableFilterInput"),
	TABLE_RADIOBUTTONS("tableRadiobuttons"),
	TABLE_SECTIONITEM("tableTmoSection"),
	TABLE_SECTIONITEM_SORTICON("tableTmoSectionSortIcon"),
	TABLE_TABLEITEM("tableTmoTable"),
	TABLE_READONLY("tableTmoReadOnly"),
	TABLE_NAVIGATION("tableTmoNavigation"),
	TABLE_WIZARDPRINT("tableTmoPrint"),
	TABLE_HEADER_ICON("cellHeaderTableShorthelp"),
	TABLE_HEADER_ICON_TRANSPARENT("cellHeaderTableShorthelpTransparent"),
	TABLE_HEADER("cellHeaderTable"),
	TABLE_HEADER_TRANSPARENT("cellHeaderTableTransparent"),
	TABLE_COLUMN_50("column_50"),
	TABLE_COLUMN_100("column_100"),
	TABLE_COLUMN_150("column_150"),
	TABLE_COLUMN_200("column_200"),
	TABLE_COLUMN_ICON("column_icon"),
	TABLE_COLUMN_ICON_TRANSPARENT("column_icon_transparent"),
	TABLE_COLUMN_STATE("column_status"),
	TABLE_COLUMN_STATE_TRANSPARENT("column_status_transparent"),
	TABLE_COLUMN_STATE_DISABLED("column_status_disabled"),
	TABLE_COLUMN_UNDEFINED("column_undefined"),
	TABLE_COLUMN_SPACER("column_spacer"),
	TABLE_COLUMN_INVISIBLE("column_invisible"),
	TABLE_SCROLLER_ENABLED("table_scroller_enabled"),
	TABLE_SCROLLER_TRANSPARENT("table_scroller_transparent"),

	TABLE_COLUMN_NAV_PFEIL("column_nav_pfeil"),
	TABLE_COLUMN_NAV_STATE("column_nav_state"),
	TABLE_COLUMN_NAV_TEXT("column_nav_text"),
	TABLE_COLUMN_NAV_SPACER("column_nav_spacer"),
	NAVIGATION_SPAVER("navigation_spacer"),
	NAVIGATION_FUNCTION_MENU("navfunction_menu"),
	NAVIGATION_FUNCTION("navigation_function"),
	NAVIGATION_FUNCTION_ACTIVE("navfunction_active"),
	NAVIGATION_FUNCTION_OPEN("navfunction_open"),
	NAVIGATION_FUNCTION_DISABLED("navfunction_disabled"),
	NAVIGATION_FUNCTION_ENABLED("navfunction_enabled"),
	TABLE_ROW_SPACER("row_spacer"),

	TABLE_ROW_STATE_DISABLED("rowDisabled"),
	TABLE_NO_ENTRY_LBL("table_no_entry_lbl"),

	TABLE_CELL_HEADER_SHORTHELP("cellHeaderMinHeight"),
	TABLE_CELL_HEADER_SHORTHELP_TRANSPARENT("cellHeaderMinHeightTransparent"),
	TABLE_CELL_SHORTHELP("cellMinHeight"),

	TABLE_CELL_ENABLED("cellEnabled"),
	TABLE_CELL_DISABLED("cellDisabled"),
	TABLE_CELL_TRANSPARENT("cellTransparent"),
	TABLE_CELL_READONLY("cellReadonly"),
	TABLE_CELL_HEADER("cellHeaderEnabled"),
	TABLE_CELL_HEADER_TRANSPARENT("cellHeaderTransparent"),
	TABLE_CELL_ERROR("cellError"),
	TABLE_CELL_WARNING("cellWarning"),
	TABLE_CELL_SPACER("cellSpacer"),
	TABLE_CELL_EDIT("cellEdit"),
	TABLE_CELL_DELETE("cellDelete"),
	TABLE_CELL_STATUS("cellStatus"),
	TABLE_CELL_PRINT_ROW("cellPrintRow"),
	NAVIGATION_MODEL_NAVIGATION("tmo-model-navigation"),
	NAVIGATION_LINK("tmo-navigation__link"),
	/**
	 * This key holds two space-separated classes, so the configuration key built from it contains
	 * that space as well.
	 */
	NAVIGATION_LINK_DISABLED("tmo-navigation__link tmo-navigation__link--disabled"),
	NAVIGATION_LINK_TEXT("tmo-navigation__link__text"),
	NAVIGATION_PFEIL_LEVEL_1("navigation_pfeil_level1"),
	NAVIGATION_PFEIL_LEVEL_2("navigation_pfeil_level2"),
	NAVIGATION_STATE("navigation_state"),
	NAVIGATION_STATE_LEVEL_1("navigation_state_level1"),
	NAVIGATION_STATE_LEVEL_2("navigation_state_level2"),
	NAVIGATION_STATE_ICON("navigation_state_icon"),
	NAVIGATION_TEXT_LEVEL_1("navigation_text_level1"),
	NAVIGATION_TEXT_LEVEL_2("navigation_text_level2"),
	NAVIGATION_TEXT_ACTIVE("navigation_text_active"),
	NAVIGATION_TEXT_DISABLED("navigation_text_disabled"),
	NAVIGATION_TEXT_ENABLED("navigation_text_enabled"),
	NAVIGATION_TEXT_SELECTED("navigation_text_selected"),
	/**
	 * Ist ein Item, das Navigation beinhaltet
	 */
	NAVIGATION_ITEM_ACTIVE("navitem_active"),
	NAVIGATION_ITEM_OPEN("navitem_open"),
	NAVIGATION_ITEM_DISABLED("navitem_disabled"),
	NAVIGATION_ITEM_ENABLED("navitem_enabled"),
	SPACER_LEFT("spacer_left"),
	SPACER_TOP_LEFT("spacer_top_left"),
	TEXT_NORMAL("tdNormal"),
	TEXT_NORMAL_DISABLED("tdNormalDisabled"),

	LABEL_DEFAULT_ALIGNMENT("label_alignment"),
	LABEL_HELP_TEXT("label_help_text"),
	LABEL_ENABLED("label_enabled"),
	LABEL_ERROR("label_error"),
	LABEL_WARNING("label_warning"),
	LABEL_DISABLED("label_disabled"),
	OPEN_HELP("helpLink"),
	SHORTHELP_LINK("shortHelpLink"),

	BREADCRUMB_ENABLED("breadcrumb_enabled"),
	BREADCRUMB_DISABLED("breadcrumb_disabled"),
	BREADCRUMB_CURRENT("current"),
	BREADCRUMB_DELIMITER("delimiter"),

	HIDDEN("hidden"),
	READONLY("readOnly"),

	LINK_STYLE_EXTERNAL("external"),
	LINK_STYLE_PDF("pdf"),
	LINK_STYLE_XLS("xls"),
	LINK_STYLE_DOC("doc"),
	LINK_STYLE_TXT("txt"),
	LINK_STYLE_TAX("tax"),
	LINK_STYLE_OTHER("other");

	/**
	 * The value is a compile-time constant, so the constructor can read it, although enum
	 * constants are created before ordinary static fields are assigned.
	 */
	private static final String CONF_PREFIX = "dvbtax.styles.";

	/**
	 * This is the resolved class string, fixed once the constant is constructed; getValue and
	 * every builder read it.
	 */
	private final String value;

	/**
	 * The key doubles as the default, so with no override the class equals the key, e.g. HIDDEN
	 * resolves to "hidden".
	 */
	StyleRegistry(String key) {
		this(key, key);
	}

	/**
	 * Runs once per constant during class initialization, so any exception here, such as a failed
	 * cast or missing configuration, makes the whole enum unusable.
	 */
	StyleRegistry(String key, String defaultValue) {
		assert key != null && defaultValue != null;

		// The cast requires the configured singleton to be an AbstractOnlineApplicationConfig; any
		// other implementation fails with a ClassCastException at enum initialization.
		AbstractOnlineApplicationConfig appConfig = (AbstractOnlineApplicationConfig) ApplicationConfig.getInstance();

		String styleValue = null;
		// For example, the key "typeInput" is looked up as "dvbtax.styles.typeInput".
		String confKey = CONF_PREFIX + key;
		// Stile können über die Konfiguration überschrieben werden. Ansonsten wird der Wert direkt im Enum definiert
		if (appConfig.containsKey(confKey)) {
			styleValue = appConfig.getString(confKey);
		}

		// This catches both an absent key and a present key whose configured value comes back
		// null, and falls back to the enum default in either case.
		if (styleValue == null) {
			styleValue = defaultValue;
		}

		this.value = styleValue;
	}

	/**
	 * A char joined to a String concatenates, so each "EMPTY_CHAR + text" below builds a string;
	 * with two char operands it would add numerically instead.
	 */
	public static final char EMPTY_CHAR = ' ';

	/**
	 * Calculates the final style string for items where the height is equal to the height of a regular text input field.
	 *
	 * @param itemItem
	 * 	the info
	 * @param type
	 * 	a constant from where all items are styled the same main way
	 * @return the styles
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getComboboxStyle(
		WizardDisplayInfoDTO.ItemItemDTO itemItem,
		String type,
		boolean inlineHelp) {
		// The inlineHelp flag is passed on as hasHelp, and the item's own state and width pick the
		// size and state classes, e.g. state 2 and width 150 give "<type> inputComboWarningMedium
		// stateWarning widthMedium".
		String inputStyle =
			getNonTextInputStyle(itemItem.getState(), itemItem.getWidth(), type, inlineHelp);
		// A null style class is skipped, but an empty one still appends a trailing space.
		if (itemItem.getStyleClass() != null) {
			inputStyle += EMPTY_CHAR + itemItem.getStyleClass();
		}
		return inputStyle;
	}

	/**
	 * This returns the configured or default class string resolved at construction, never
	 * recomputed.
	 */
	public String getValue() {
		return value;
	}

	/**
	 * The given styles come first and this constant's class last; trim drops the outer whitespace,
	 * so null or blank input returns just this value, e.g. HIDDEN.addStyleTo("foo") gives "foo
	 * hidden".
	 */
	public String addStyleTo(@Nullable String styles) {
		String allStyles = getValue();
		if (styles != null) {
			allStyles = styles + ' ' + allStyles;
		}
		return allStyles.trim();
	}

	public static String getTextStyle(WizardDisplayInfoDTO.ItemItemDTO itemItem, int state, boolean hasHelp) {
		// The size-state-width triple comes first; help, style class, alignment and converter
		// classes follow in that order, and the type class is prepended on return.
		String inputStyle = getStateAndWidthsStylesForText(itemItem.getWidth(), state);

		// The help class is added here, after the width class and before any item-specific class.
		if (hasHelp) {
			inputStyle += EMPTY_CHAR + OPEN_HELP.getValue();
		}
		if(itemItem.getStyleClass() != null) {
			inputStyle += EMPTY_CHAR + itemItem.getStyleClass();
		}
		// An alignment other than right, left or center maps to an empty string, so only a
		// separator space is appended.
		if(itemItem.getAlign() != null){
			inputStyle += EMPTY_CHAR + getAlignmentStyle(itemItem.getAlign());
		}
		// Converter- und Validator-spezifischer CSS-Stil, wird vom Converter Validator selber mitgegeben
		String converterStyle = itemItem.getRendererAndInputValidator().getStyleClass().trim();
		// getRendererAndInputValidator() and its getStyleClass() are dereferenced without null
		// checks, so both must be non-null; after the trim, a blank class adds nothing.
		if (!converterStyle.isEmpty()) {
			inputStyle += EMPTY_CHAR + converterStyle;
		}

		// With default values, width 60 and state 0 yield "typeInput inputTextTiny stateEnabled
		// widthTiny".
		return ITEM_TYPE_INPUT.getValue() + EMPTY_CHAR + inputStyle;
	}

	@SuppressWarnings("ConstantConditions")
	private static @NonNull String getStateAndWidthsStylesForText(int width, int state) {
		String inputStyle = "";
		// The width buckets are at most 75 for tiny, at most 125 for small and at most 175 for
		// medium, with everything wider treated as normal; zero and negative widths fall into
		// tiny.
		if (width <= 75) {
			inputStyle = INPUT_TEXT_TINY_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			// The enabled pair set above is overwritten only for the three handled states, e.g.
			// state 4 gives "inputErrorTiny stateError".
			if (state == 4) {
				inputStyle = INPUT_TEXT_TINY_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_TEXT_TINY_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_TEXT_TINY_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_TINY.getValue();
		} else if (width <= 125) {
			inputStyle = INPUT_TEXT_SMALL_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_TEXT_SMALL_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_TEXT_SMALL_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_TEXT_SMALL_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_SMALL.getValue();
		} else if (width <= 175) {
			inputStyle = INPUT_TEXT_MEDIUM_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_TEXT_MEDIUM_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_TEXT_MEDIUM_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_TEXT_MEDIUM_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_MEDIUM.getValue();
		} else {
			// Widths above 175 all share the unsuffixed classes and widthNormal, so for example
			// width 500 gives "inputText stateEnabled widthNormal".
			inputStyle = INPUT_TEXT_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_TEXT_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_TEXT_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_TEXT_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_NORMAL.getValue();
		}
		return inputStyle;
	}

	/**
	 * Calculates the final style string for items where the height is equal to the height of a regular text input field.
	 *
	 * @param state
	 * 	the state key
	 * @param width
	 * 	the width
	 * @param type
	 * 	a constant from where all items are styled the same main way
	 * @return the styles
	 */
	@SuppressWarnings("ConstantConditions")
	public static String getNonTextInputStyle(int state, int width, String type, boolean hasHelp) {
		// The width buckets and state codes mirror getStateAndWidthsStylesForText but use the
		// inputCombo classes, and the caller-supplied type replaces the fixed input type class.
		String inputStyle = "";
		if (width <= 75) {
			inputStyle = INPUT_COMBO_TINY_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_COMBO_TINY_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_COMBO_TINY_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_COMBO_TINY_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_TINY.getValue();
		} else if (width <= 125) {
			inputStyle = INPUT_COMBO_SMALL_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_COMBO_SMALL_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_COMBO_SMALL_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_COMBO_SMALL_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_SMALL.getValue();
		} else if (width <= 175) {
			inputStyle = INPUT_COMBO_MEDIUM_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_COMBO_MEDIUM_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_COMBO_MEDIUM_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_COMBO_MEDIUM_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_MEDIUM.getValue();
		} else {
			inputStyle = INPUT_COMBO_ENABLED.getValue() + EMPTY_CHAR + ITEM_STATE_ENABLED.getValue();
			if (state == 4) {
				inputStyle = INPUT_COMBO_ERROR.getValue() + EMPTY_CHAR + ITEM_STATE_ERROR.getValue();
			} else if (state == 2) {
				inputStyle = INPUT_COMBO_WARNING.getValue() + EMPTY_CHAR + ITEM_STATE_WARNING.getValue();
			} else if (state == 12) {
				inputStyle = INPUT_COMBO_DISABLED.getValue() + EMPTY_CHAR + ITEM_STATE_DISABLED.getValue();
			}
			inputStyle += EMPTY_CHAR + ITEM_WIDTH_NORMAL.getValue();
		}

		// The help class is appended after the width class, before the type is prepended.
		if (hasHelp) {
			inputStyle += EMPTY_CHAR + OPEN_HELP.getValue();
		}

		// For example, type "typeCombo", state 12, width 100 and help give "typeCombo
		// inputComboDisabledSmall stateDisabled widthSmall helpLink".
		return type + EMPTY_CHAR + inputStyle;
	}

	/**
	 * Calculates the final style string for button-items
	 *
	 * @param buttonItem
	 * 	the info
	 * @return the styles
	 */

	public static String getButtonStyle(WizardDisplayInfoDTO.ButtonDTO buttonItem) {
		// Button state uses the general mapping in getStateStyle, so state 11 becomes transparent
		// and state 3 becomes missing-value here.
		String buttonStyle = ITEM_TYPE_BUTTON.getValue() + EMPTY_CHAR + getStateStyle(buttonItem.getState());
		// The width is only mapped when set and is unboxed for getWidthStyle; a null width adds no
		// width class at all.
		if (buttonItem.getWidth() != null) {
			buttonStyle += EMPTY_CHAR + getWidthStyle(buttonItem.getWidth());
		}
		// The raw style value and the style class are both appended verbatim in that order, each
		// only when non-null.
		if (buttonItem.getStyle()!= null) {
			buttonStyle += EMPTY_CHAR + buttonItem.getStyle();
		}
		if (buttonItem.getStyleClass()!= null) {
			buttonStyle += EMPTY_CHAR + buttonItem.getStyleClass();
		}
		return buttonStyle;
	}

	public static String getLabelStyle(WizardDisplayInfoDTO.LabelItemDTO labelItem, int state) {

		// Type, state, width and alignment are always present; the separator after the width is
		// appended before the alignment check so either branch follows it directly.
		StringBuilder labelStyle = new StringBuilder(ITEM_TYPE_LABEL.getValue());
		labelStyle
			.append(EMPTY_CHAR)
			.append(getStateStyle(state))
			.append(EMPTY_CHAR)
			.append(getWidthStyle(labelItem.getWidth()))
			.append(EMPTY_CHAR);
		// An unrecognized align value gives an empty string here, leaving the label with a
		// trailing space and no alignment class.
		if (labelItem.getAlign() != null) {
			labelStyle.append(getAlignmentStyle(labelItem.getAlign()));
		} else {
			// The default alignment class is used only when the item has no align value at all.
			labelStyle.append(LABEL_DEFAULT_ALIGNMENT.getValue());
		}
		if (labelItem.getStyleClass() != null) {
			labelStyle.append(EMPTY_CHAR)
				.append(labelItem.getStyleClass());
		}
		return labelStyle.toString();
	}

	public static String getTextareaStyle(WizardDisplayInfoDTO.ItemItemDTO textarea, int state, boolean hasHelp) {
		// No width class is added; with defaults the type constant already carries
		// "heightTextarea".
		StringBuilder textareaStyle =
			new StringBuilder(ITEM_TYPE_TEXTAREA.getValue())
				.append(EMPTY_CHAR)
				.append(getStateStyle(state));

		// Null and empty style classes are both skipped, so no stray separator is added.
		if (textarea.getStyleClass() != null && !textarea.getStyleClass().isEmpty()) {
			textareaStyle.append(EMPTY_CHAR)
				.append(textarea.getStyleClass());
		}

		if (hasHelp) {
			textareaStyle.append(EMPTY_CHAR)
				.append(OPEN_HELP.getValue());
		}

		return textareaStyle.toString();
	}

	public static String getOutputStyle(WizardDisplayInfoDTO.ItemItemDTO itemItem, boolean hasHelp) {
		// Type, state and width always come first; the height, alignment, help and style-class
		// additions follow in that order.
		StringBuilder outputStyle = new StringBuilder(ITEM_TYPE_OUTPUT.getValue());
		outputStyle
			.append(EMPTY_CHAR)
			.append(getStateStyle(itemItem.getState()))
			.append(EMPTY_CHAR)
			.append(getWidthStyle(itemItem.getWidth()));

		// textarea items get the textarea height
		if (itemItem.getType() == 4) {
			outputStyle
				.append(EMPTY_CHAR)
				.append(ITEM_HEIGHT_TEXTAREA.getValue());
		}

		if (itemItem.getAlign() != null) {
			outputStyle
				.append(EMPTY_CHAR)
				.append(getAlignmentStyle(itemItem.getAlign()));
		}

		if (hasHelp) {
			outputStyle
				.append(EMPTY_CHAR)
				.append(OPEN_HELP.getValue());
		}

		// Unlike the other builders, this trims before the emptiness test, so a whitespace-only
		// class is skipped, but a non-blank one is appended untrimmed.
		if (itemItem.getStyleClass() != null && !itemItem.getStyleClass().trim().isEmpty()) {
			outputStyle.append(EMPTY_CHAR)
				.append(itemItem.getStyleClass());
		}

		return outputStyle.toString();
	}

	public static String getRadioGroupStyle(WizardDisplayInfoDTO.ItemItemDTO itemItem, boolean hasHelp) {
		StringBuilder radioStyle = new StringBuilder();
		// Radio groups reuse the non-text input builder, so they receive the inputCombo size and
		// state classes together with the radio type class.
		radioStyle.append(
			getNonTextInputStyle(itemItem.getState(), itemItem.getWidth(), ITEM_TYPE_RADIO.getValue(), hasHelp));

		if (itemItem.getStyleClass() != null && !itemItem.getStyleClass().isEmpty()) {
			radioStyle.append(EMPTY_CHAR)
				.append(itemItem.getStyleClass());
		}

		return radioStyle.toString();
	}

	public static @NonNull String getStateIndicatorStyle(WizardDisplayInfoDTO.@NonNull StateIndicatorItemDTO stateIndicator) {
		// This always joins exactly three parts, e.g. state 4 and width 0 give "typeStateIndicator
		// stateError widthUndefined" with default values.
		String style = ITEM_TYPE_STATE_INDICATOR.getValue() + EMPTY_CHAR + getStateStyle(stateIndicator.getState()) + EMPTY_CHAR
			+ getWidthStyle(stateIndicator.getWidth());
		return style;
	}

	public static String getTableHeaderStyle(int state) {
		// Only state 11 switches to the transparent header class; every other code, including 12,
		// gets the normal header.
		if (11 == state) {
			return TABLE_CELL_HEADER_TRANSPARENT.getValue();
		}
		return TABLE_CELL_HEADER.getValue();
	}

	public static String getTableHeaderShorthelpStyle(int state) {
		// As with getTableHeaderStyle, only state 11 triggers the transparent variant.
		if (11 == state) {
			return TABLE_CELL_HEADER_SHORTHELP_TRANSPARENT.getValue();
		}
		return TABLE_CELL_HEADER_SHORTHELP.getValue();
	}

	public static String getTableContentStyle(int state) {
		// State 11 alone selects the transparent cell; all other states render as enabled cells.
		if (11 == state) {
			return TABLE_CELL_TRANSPARENT.getValue();
		}
		return TABLE_CELL_ENABLED.getValue();
	}

	public static String getTableSpacerStyle(int state) {
		// Despite the method name, this returns the table scroller classes, again transparent only
		// for state 11.
		if (11 == state) {
			return TABLE_SCROLLER_TRANSPARENT.getValue();
		}
		return TABLE_SCROLLER_ENABLED.getValue();
	}

	public static String getTextNormalStyle(int state) {
		// State 12 is checked first and returns a table cell class rather than a text class; state
		// 11 gets the disabled text class.
		if (state == 12) {
			return TABLE_CELL_DISABLED.getValue();
		} else if (11 == state) {
			return TEXT_NORMAL_DISABLED.getValue();
		}
		return TEXT_NORMAL.getValue();
	}

	/**
	 * Returns only the style string.
	 *
	 * @param elem
	 * 	the outputItem or inputItem
	 * @param rowState
	 * 	the state of the enclosing Row
	 * @return the styles
	 */
	public static String getRowContentStyle(WizardDisplayInfoDTO.RowContent elem, int rowState) {
		// Input and output items are judged by their own state, labels by the state of the
		// enclosing row, and any other row content gets the enabled cell.
		if (elem instanceof WizardDisplayInfoDTO.ItemItemDTO) {
			WizardDisplayInfoDTO.ItemItemDTO itemDTO = (WizardDisplayInfoDTO.ItemItemDTO) elem;
			// Transparency is checked before read-only, so a read-only item in state 11 still gets
			// the transparent cell.
			if (11 == itemDTO.getState()) {
				return TABLE_CELL_TRANSPARENT.getValue();
			}
			if (itemDTO.getReadonly()) {
				return TABLE_CELL_READONLY.getValue();
			}
			// use default
		} else if (elem instanceof WizardDisplayInfoDTO.LabelItemDTO) {
			// Row state 4 takes precedence over 2; other row states, such as 12, fall through to
			// the enabled cell.
			if(4 == rowState){
				return TABLE_CELL_ERROR.getValue();
			}
			if (2 == rowState){
				return TABLE_CELL_WARNING.getValue();
			}
			// use default
		}
		return TABLE_CELL_ENABLED.getValue();
	}

	public static String getColDefStyle(WizardDisplayInfoDTO.ColDefItemDTO coldef) {
		// The undefined check must come first, because getWidth is parsed only afterwards.
		if(coldef.isWidthUndefined()) {
			return TABLE_COLUMN_UNDEFINED.getValue();
		}
		// A width string that is not an integer throws NumberFormatException here.
		int width = Integer.parseInt(coldef.getWidth());
		// For example, "15" gives column_icon, "100" gives column_100 and "300" gives column_200;
		// zero and negative values also give column_icon.
		if (width <= 15) {
			return TABLE_COLUMN_ICON.getValue();
		} else if (width <= 75) {
			return TABLE_COLUMN_50.getValue();
		} else if (width <= 125) {
			return TABLE_COLUMN_100.getValue();
		} else if (width <= 175) {
			return TABLE_COLUMN_150.getValue();
		} else {
			return TABLE_COLUMN_200.getValue();
		}
	}

	/**
	 * Levels 0 and 1, and negative values, all share the level-1 arrow; any level above 1 uses the
	 * level-2 arrow.
	 */
	public static String getNavigationPfeilStyle(int level) {
		if (level > 1) {
			return NAVIGATION_PFEIL_LEVEL_2.getValue();
		}
		return NAVIGATION_PFEIL_LEVEL_1.getValue();
	}

	/**
	 * The base state class is always present, followed by the level-specific class.
	 */
	public static String getNavigationStateStyle(int level) {
		if (level > 1) {
			return NAVIGATION_STATE.getValue() + EMPTY_CHAR + NAVIGATION_STATE_LEVEL_2.getValue();
		}
		return NAVIGATION_STATE.getValue() + EMPTY_CHAR + NAVIGATION_STATE_LEVEL_1.getValue();
	}

	public static String getNavigationTextStyle(
		int level,
		boolean isTableEntry,
		WizardDisplayInfoDTO.NavigationsItemDTO item) {
		StringBuilder builder = new StringBuilder();
		// Each appended class carries a trailing space, so the result can end with a space.
		if (level > 1) {
			builder.append(NAVIGATION_TEXT_LEVEL_2.getValue()).append(EMPTY_CHAR);
		} else {
			builder.append(NAVIGATION_TEXT_LEVEL_1.getValue()).append(EMPTY_CHAR);
		}
		// States above 10, or a table entry that is not selected, render as disabled; otherwise
		// selection chooses between the selected and the enabled class.
		if (item.getState() > 10 || (isTableEntry && !item.isSelected())) {
			builder.append(NAVIGATION_TEXT_DISABLED.getValue()).append(EMPTY_CHAR);
		}
		else {
			if (!item.isSelected()){
				builder.append(NAVIGATION_TEXT_ENABLED.getValue()).append(EMPTY_CHAR);
			}
			else{
				builder.append(NAVIGATION_TEXT_SELECTED.getValue()).append(EMPTY_CHAR);
			}

		}
		// The active class marks items with at least one child; a null or empty child list adds
		// nothing, e.g. level 2, state 0, not a table entry, selected and without children gives
		// "navigation_text_level2 navigation_text_selected ".
		if(item.getChildren() != null && !item.getChildren().isEmpty()){
			builder.append(NAVIGATION_TEXT_ACTIVE.getValue());
		}
		return builder.toString();
	}

	public static String getTableHeaderStatusStyle(int state) {
		// Every state above 10, so both 11 and 12, selects the transparent status column.
		if (state > 10) {
			return TABLE_COLUMN_STATE_TRANSPARENT.getValue();
		} else {
			return TABLE_COLUMN_STATE.getValue();
		}
	}

	public static String getTableHeaderIconStyle(int state, boolean inlineHelp) {
		String style = TABLE_COLUMN_ICON.getValue();
		// As for the status column, states above 10 switch to the transparent icon column, and the
		// help class is added after whichever icon class was chosen.
		if (state > 10) {
			style = TABLE_COLUMN_ICON_TRANSPARENT.getValue();
		}
		if(inlineHelp) {
			style += EMPTY_CHAR + OPEN_HELP.getValue();
		}
		return style;
	}

	public static String getStateStyle(int state){
		// The codes map as 4 to error, 2 to warning, 11 to transparent, 12 to disabled and 3 to
		// missing value; any other code stays enabled.
		String stateStyle = ITEM_STATE_ENABLED.getValue();
		if (state == 4) {
			stateStyle = ITEM_STATE_ERROR.getValue();
		} else if (state == 2) {
			stateStyle = ITEM_STATE_WARNING.getValue();
		} else if (state == 11) {
			stateStyle = ITEM_STATE_TRANSPARENT.getValue();
		} else if (state == 12) {
				stateStyle = ITEM_STATE_DISABLED.getValue();
		} else if (state == 3) {
				stateStyle = ITEM_STATE_MISSINGVALUE.getValue();
		}
		return stateStyle;
	}

	public static String getWidthStyle(int width){
		String widthStyle = ITEM_WIDTH_ALL.getValue();
		// Zero is checked before the bucket tests because otherwise it would fall into the nano
		// bucket.
		if (width == 0) {
			widthStyle = ITEM_WIDTH_UNDEFINED.getValue();
		}
		else if (width <= 15) {
			widthStyle = ITEM_WIDTH_NANO.getValue();
		} else if (width <= 75) {
			widthStyle = ITEM_WIDTH_TINY.getValue();
		} else if (width <= 125) {
			widthStyle = ITEM_WIDTH_SMALL.getValue();
		} else if (width <= 175) {
			widthStyle = ITEM_WIDTH_MEDIUM.getValue();
		} else if (width <= 225) {
			widthStyle = ITEM_WIDTH_NORMAL.getValue();
		}
		// Widths above 225 keep the initial widthAll, e.g. 200 gives widthNormal and 300 gives
		// widthAll.
		return widthStyle;
	}

	public static String getAlignmentStyle(String align){
		String alignStyle = "";
		// The match is exact and case-sensitive; null or any other word, such as "Right", returns
		// the empty string.
		if(align != null){
			switch (align) {
			case "right":
				alignStyle = ALIGNMENT_RIGHT.getValue();
				break;
			case "left":
				alignStyle = ALIGNMENT_LEFT.getValue();
				break;
			case "center":
				alignStyle = ALIGNMENT_CENTER.getValue();
				break;
			}
		}
		return alignStyle;
	}

	public static String getLinkStyle(WizardDisplayInfoDTO.LinkItemDTO linkItem) {
		StringBuilder linkStyle = new StringBuilder();
		linkStyle.append(ITEM_TYPE_LINK.getValue())
			.append(EMPTY_CHAR)
			.append(getStateStyle(linkItem.getState()));

		if (linkItem.getStyleClass() != null && !linkItem.getStyleClass().isEmpty()) {
			linkStyle.append(EMPTY_CHAR).append(linkItem.getStyleClass());
		}

		// The URI is dereferenced without a null check, so a link item must carry one.
		String uri = linkItem.getUri();
		if (uri.contains(".pdf")) {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_PDF.getValue());
		}
		//spreadsheet formats
		else if(uri.contains(".xls") || uri.contains(".xlsx") || uri.contains(".ods")) {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_XLS.getValue());
		}
		else if(uri.contains(".doc") || uri.contains(".docx") || uri.contains(".odt")) {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_DOC.getValue());
		}
		//plain text
		else if(uri.contains(".txt")) {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_TXT.getValue());
		}
		//external
		else if(uri.contains("http")) {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_EXTERNAL.getValue());
		}
		// tax file
		else if(uri.contains(".tax")) {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_TAX.getValue());
		}
		//unknown format:
		else {
			linkStyle.append(EMPTY_CHAR).append(LINK_STYLE_OTHER.getValue());
		}
		return linkStyle.toString();
	}

	public static String getFileDetailsStyle(WizardDisplayInfoDTO.FileDetailsItemDTO fileDetailsItem) {
		StringBuilder styles = new StringBuilder();
		styles.append(ITEM_TYPE_FILE_DETAILS.getValue())
			.append(EMPTY_CHAR)
			.append(getStateStyle(fileDetailsItem.getState()))
			.append(EMPTY_CHAR)
			.append(getWidthStyle(fileDetailsItem.getWidth()));
		if(fileDetailsItem.getStyleClass() != null){
			styles.append(EMPTY_CHAR).append(fileDetailsItem.getStyleClass());
		}
		// The trim only affects the outer whitespace of the joined string; type, state and width
		// are always present, followed by the style class when it is non-null.
		return styles.toString().trim();
	}
}
