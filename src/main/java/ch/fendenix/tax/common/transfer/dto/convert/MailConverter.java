/*
 * Checks e-mail addresses against a single regular expression and returns the input unchanged when
 * it matches. Null or empty input gives null, and rendering is plain toString.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class MailConverter extends AbstractConverter<String> {

    private static final long serialVersionUID = 3256439226903378226L;

	private final Pattern pattern = Pattern.compile("^[\\w\\.\\-]+@([\\w\\-]+\\.)*[\\w\\-]{2,63}\\.[a-zA-Z]{2,20}$");
    
    public MailConverter() {
    	super(String.class);
    }

    @Override
	public @Nullable String getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                            @NonNull ConverterContext ctx) throws ConvertException {
       return parseString(s);
    }
    
    public @Nullable String parseString(@Nullable String s) throws ConvertException {
        if (s != null && s.length()>0) {
	        Matcher m = pattern.matcher(s);
	        if (!m.matches()) {
	            throw new ConvertException("error.format.mail");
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
        // Fixed limit reported to callers; parseString itself does not check length.
        return 100;
    }

}
