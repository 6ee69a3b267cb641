/*
 * Renders a select value as the text of its matching option, looked up in the supplied option
 * items by the value's string form and the current locale.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ComboboxConverter extends SelectConverter {

	private static final long serialVersionUID = 3257848779318177842L;

	private final boolean useShortText;

	public ComboboxConverter(boolean useShortText) {
		this.useShortText = useShortText;
	}

	@Nullable
	@Override
	public String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
		// Any failure, such as null optionItems or a lookup error, yields an empty string instead
		// of an exception.
		try {
			String key = o != null ? o.toString() : null;
			OptionItemDTO option = optionItems.get(key, ctx.getLocalizationHelper().getCurrentLocale());
			return getRenderedValue(option, ctx);
		} catch (Exception ignored) {
			// ignored
		}
		return "";
	}

	public String getRenderedValue(@Nullable OptionItemDTO option, @NonNull ConverterContext ctx) {
		try {
			if (option == null) {
				return "";
			}
			// useShortText picks the short or full text; a resource-key option is translated,
			// other text is shown as is.
			String text = useShortText ? option.getShortText().toString() : option.getText().toString();
			if (!option.isResourceKey()) {
				return text;
			}
			return ctx.getLocalizationHelper().translate(text);
		} catch (Exception ignored) {
			// ignored
		}
		return "";
	}
}
