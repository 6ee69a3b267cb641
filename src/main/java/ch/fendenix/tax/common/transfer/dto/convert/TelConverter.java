/*
 * Validates phone numbers against a fixed pattern and keeps the input text unchanged. Null or
 * empty input gives null, and rendering is plain toString.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TelConverter extends AbstractConverter<String> {

    private static final long serialVersionUID = 3761685710587246392L;

	/**
	 * Up to four leading characters from [0-9|+], then digit groups of 2 to 3, 3, 2 and 2 digits.
	 * Each group may be preceded by up to three of dot, space, apostrophe, slash or hyphen; "012
	 * 345 67 89" matches.
	 */
	private final Pattern pattern = Pattern.compile("[0-9|+]{0,4}[. '/-]{0,3}[0-9]{2,3}[. '/-]{0,3}[0-9]{3}[. '/-]{0,3}[0-9]{2}[. '/-]{0,3}[0-9]{2}" );
    
    public TelConverter() {
    	super(String.class);
    }

    @Override
	public @Nullable String getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                            @NonNull ConverterContext ctx) throws ConvertException {
       return parseString(s);
    }
    
    public @Nullable String parseString(@Nullable String s) throws ConvertException {
        if (s!=null && s.length()>0) {
	        Matcher m = pattern.matcher(s);
	        if (!m.matches()) {
	            throw new ConvertException("error.format.tel");
	        }
            return s;
        }
    	return null;
    }

    @Override
	public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems,
                                   @NonNull ConverterContext ctx) {
        if (o == null) {
        	return("");
        }
        return o.toString();
    }

    @Override
    public int getMaxLength() {
        // Reported to callers only; parseString does not check it.
        return 25;
    }

}
