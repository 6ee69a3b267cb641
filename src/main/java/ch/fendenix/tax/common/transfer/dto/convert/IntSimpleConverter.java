/*
 * Parses strings of unsigned digits up to maxLength characters into a Long and renders values
 * without grouping or decimals. A too long input and a non-digit character both lead to the same
 * "error.format.int-simple" key, and empty or null input yields null.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Wie IntConverter, allerdings mit Definitiver maximalen Anzahl stellen.
 * Es wird kein Tausenderseparador geparsed und es wird keine Dezimaltrenner verwendet
 *
 */
public class IntSimpleConverter extends AbstractConverter<Long> {

    private static final long serialVersionUID = 3763100777723475257L;

	/**
	 * Must match the whole input, so any sign, separator or space is rejected.
	 */
	private final Pattern pattern = Pattern.compile("[0-9]*"); //zahlenwert

	protected int maxLength;

    public IntSimpleConverter(int maxLength) {
        super(Long.class);
		this.maxLength = maxLength;
    }

    @Override
	public @Nullable Long getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                          @NonNull ConverterContext ctx) throws ConvertException {
        if (s != null && s.length()>0) {
			if (s.length() > maxLength) {
				throw new ConvertException("error.format.int-simple");
			}
			Matcher m = pattern.matcher(s);
			if (!m.matches()) {
				throw new ConvertException("error.format.int-simple");
			}
			// Leading zeros are lost: "007" becomes 7.
			return Long.valueOf(s);
        }
        return null;
    }

	@Override
	public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems,
                                   @NonNull ConverterContext ctx) {
		if (o == null) {
			return "";
		}
		if (o instanceof String) {
			return (String) o;
		}
		// Floating values are rounded to a whole number, e.g. 3.6 renders as "4"; other types,
		// including Long, use toString.
		if (o instanceof Float || o instanceof Double) {
			return Long.toString(Math.round(((Number) o).doubleValue()));
		}
		return o.toString(); //nicht number => fallback auf toString
	}

    @Override
    public @NonNull String getUserInputRegExpPattern() {
        // Does not include maxLength; the limit is exposed separately through getMaxLength.
        return "([0-9]*)";
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }
}
