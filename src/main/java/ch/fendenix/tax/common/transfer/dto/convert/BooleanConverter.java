/*
 * Converts between Boolean values and text: parsing accepts only "true" in any case, screen
 * rendering shows a translated yes or no label, and printing shows either a translated print label
 * or an X mark, as chosen by printLabel at construction.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class BooleanConverter extends AbstractConverter<Boolean> {

	private static final long serialVersionUID = 3690473610909268018L;

	private final boolean printLabel;

	public BooleanConverter() {
		this(false);
	}

	public BooleanConverter(boolean printLabel) {
		super(Boolean.class);
		this.printLabel = printLabel;
	}

	@Nullable
	@Override
	public Boolean getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {
		// Never returns null: null, empty or any text other than "true" in any case gives FALSE.
		Boolean result = Boolean.FALSE;
		if ("true".equalsIgnoreCase(s)) {
			result = Boolean.TRUE;
		}
		return result;
	}

	@Nullable
	@Override
	public String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
		return renderLabel(o, ctx, "label.ja", "label.nein");
	}

	@NonNull
	private String renderLabel(@Nullable Object o, @NonNull ConverterContext ctx, @NonNull String trueKey, @NonNull String falseKey) {
		if (o == null) {
			return "";
		} else {
			String result = o.toString();
			// Non-Boolean values keep their toString text, and a failing translation leaves a
			// Boolean as "true" or "false".
			try {
				if (o instanceof Boolean) {
					String key = ((Boolean) o) ? trueKey : falseKey;
					result = ctx.getLocalizationHelper().translate(key);
				}
			} catch (Exception ignored) {
			}
			return result;
		}
	}

	@Nullable
	@Override
	public String getRenderedValueToPrint(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
		if (o == null) {
			return "";
		}
		// Without printLabel, TRUE prints "X" and FALSE or a non-Boolean prints a single space
		// rather than an empty string.
		String result = " ";
		if (printLabel) {
			result = renderLabel(o, ctx, "label.print.ja", "label.print.nein");
		} else if (o instanceof Boolean) {
			if ((Boolean) o) {
				result = "X";
			}
		}
		return result;
	}
}
