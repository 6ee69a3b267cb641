package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter rendering only the first characters of the text of the selected option.
 */
public class FirstLetterConverter extends AbstractConverter<String> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3257569524822914358L;

	/**
	 * Only used while rendering.
	 */
	private final int chars;

	/**
	 * Parameters:
	 * <ul>
	 * <li>Length in characters: <code>chars</code></li>
	 * </ul>
	 */
	public FirstLetterConverter(int chars) {
		super(String.class);
		this.chars = chars;
	}

	@Nullable
	@Override
	public String getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx)
		throws ConvertException {
		// An empty string is stored as null; any other value passes through unchanged.
		if (s != null && s.length() > 0) {
			return s;
		}
		return null;
	}

	@Nullable
	@Override
	public String getRenderedValue(
		@Nullable Object o,
		boolean readonly,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) {
		try {
			String key = o.toString();
			// The option is looked up with the current locale of the localization helper.
			OptionItemDTO option = optionItems.get(key, ctx.getLocalizationHelper().getCurrentLocale());
			if (option == null) {
				return "";
			}
			if (option.isResourceKey()) {
				// Resource keys are translated before shortening, so chars counts characters of
				// the translated text.
				String text = ctx.getLocalizationHelper().translate(option.getText().toString());
				return text.substring(0, Math.min(this.chars, text.length()));
			} else {
				String text = option.getText().toString();
				return text.substring(0, Math.min(this.chars, text.length()));
			}
		} catch (Exception e) {
			// any failure while looking up or shortening the text renders an empty value
			return "";
		}
	}
}
