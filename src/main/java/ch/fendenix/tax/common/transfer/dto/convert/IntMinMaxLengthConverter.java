/*
 * Checks a string of plain digits against a minimum and a maximum length and returns it as a Long,
 * or as the Long's decimal text when convertToText is set. Both length limits are checked before
 * the digit pattern, and each has its own message key. Rendering passes strings through and rounds
 * floating values.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IntMinMaxLengthConverter extends AbstractConverter<Object> {

    private static final long serialVersionUID = 3763100777723475257L;

	private final Pattern pattern = Pattern.compile("[0-9]*"); //zahlenwert

	protected int maxLength;
	protected int minLength;

	/**
	 * Suffixes for the error keys, fixed in the constructor; with maxLength 4, a too long input
	 * fails with "error.format.int-simple.max.4".
	 */
	String errorMax = "";
	String errorMin = "";
	
	private final boolean convertToText;
    public IntMinMaxLengthConverter(int maxLength, int minLength) {
        this(maxLength, minLength, false);
    }

    public IntMinMaxLengthConverter(int maxLength, int minLength, boolean convertToText) {
        super(Object.class);
		this.maxLength = maxLength;
		this.minLength = minLength;
		errorMax = Integer.toString(maxLength);
		errorMin = Integer.toString(minLength);
        this.convertToText = convertToText;
    }

    @Override
	public @Nullable Object getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                            @NonNull ConverterContext ctx) throws ConvertException {
        if (s != null && s.length()>0) {
			if (s.length() > maxLength) {
				throw new ConvertException("error.format.int-simple.max." + errorMax);
			}

			if (s.length() < minLength) {
				throw new ConvertException("error.format.int-simple.min." + errorMin);
			}
			
			// Only unsigned digits pass, so "-5" or "1'000" fail here even when their length is
			// within range.
			Matcher m = pattern.matcher(s);
			if (!m.matches()) {
				throw new ConvertException("error.format.int-simple");
			}
            Long result = Long.valueOf(s);
            if (convertToText) {
                // Going through Long drops leading zeros, so "0042" is returned as "42".
                return result.toString();
            } else {
                return result;
            }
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
		if (o instanceof Float || o instanceof Double) {
			return Long.toString(Math.round(((Number) o).doubleValue()));
		}
		return o.toString(); //nicht number => fallback auf toString
	}

    @Override
    public @NonNull String getUserInputRegExpPattern() {
        // Carries only the upper limit, e.g. "([0-9]){1,4}" for maxLength 4; minLength is enforced
        // only in getObject.
        return "([0-9]){1," + maxLength + "}";
    }

}
