/*
 * Converts a 13-digit number grouped 3-4-4-2: getObject checks the input, then hands it to
 * getRenderedValue, which inserts dots only when the text is 13 bare digits. Null or empty input
 * gives null.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class AhvNeuConverter extends AbstractConverter<String> {

	private static final long serialVersionUID = 3618977871490462256L;

	/**
	 * Each dot is optional on its own, so "1112222333344", "111.2222.3333.44" and partly dotted
	 * forms all pass.
	 */
	private final Pattern patternValidate = Pattern.compile("(\\d\\d\\d)(\\.?)(\\d\\d\\d\\d)(\\.?)(\\d\\d\\d\\d)(\\.?)(\\d\\d)");

	private final Pattern patternRender = Pattern.compile("(\\d\\d\\d)(\\d\\d\\d\\d)(\\d\\d\\d\\d)(\\d\\d)");

	public AhvNeuConverter() {
		super(String.class);
	}

	@SuppressWarnings("Duplicates")
	@Nullable
	@Override
	public String getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {
		if ((s != null) && (s.length() > 0)) {
			Matcher m = patternValidate.matcher(s);
			if (!m.matches()) {
				throw new ConvertException("error.format.ahv.neu");
			}
			return getRenderedValue(s, false, optionItems, ctx);
		}
		return null;
	}

	@Nullable
	@Override
	public String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
		if (o == null) {
			return "";
		} else {
			Matcher m = patternRender.matcher(o.toString());
			// Text with any dot fails this match and is returned as typed, so "111.22223333.44"
			// keeps its two dots.
			if (m.matches()) {
				return m.group(1) + '.' + m.group(2) + '.' + m.group(3) + '.' + m.group(4);
			}
			return o.toString();
		}
	}

	/**
	 * Thirteen digits plus three dots give 16.
	 */
	@Override
	public int getMaxLength() {
		return 16;
	}
}
