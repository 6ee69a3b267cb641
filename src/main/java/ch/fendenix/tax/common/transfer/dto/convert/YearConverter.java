package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This converter is used for arguments of type long in a dialog field. The input field represents a long value as a
 * year. So the arguments to the converter are translated from a long to a string (year) and back.
 */
public class YearConverter extends AbstractConverter<Long> {

    private static final long serialVersionUID = 3763100777723475257L;

    private final Pattern pattern = Pattern.compile("(19|20){1,1}[0-9]{2,2}");

    public YearConverter() {
        super(Long.class);
    }

    @Override
    public @Nullable
    Long getObject(@Nullable String value, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {

        // Null or empty input means no year and yields null rather than an error.
        if (value != null && value.length() > 0) {
            if(value.length() != 4) {
                throw new ConvertException("error.format.year");
            }
            // The pattern accepts only four-digit years starting with 19 or 20, e.g. "2015";
            // "1850" and "2100" fail as format errors.
            Matcher m = pattern.matcher(value);
            if(!m.matches()) {
                throw new ConvertException("error.format.year");
            }
            Long result = Long.valueOf(value);
            if(result < 1800) {
                throw new ConvertException("error.format.year.min", 1800);
            }
            return result;
        }
        return null;
    }

    @Override
    public @Nullable
    String getRenderedValue(@Nullable Object value, boolean error, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
        if (value == null) {
            return "";
        }
        if (value instanceof String)
            return (String) value;

        // Floating values are rounded to whole years, e.g. 2015.6 renders as "2016".
        if (value instanceof Float || value instanceof Double){
            return Long.toString(Math.round(((Number) value).doubleValue()));
        }

        return value.toString();
    }

    @Override
    public @NonNull String getUserInputRegExpPattern() {
        return "(19|20){0,1}[0-9]{0,2}";
    }
}
