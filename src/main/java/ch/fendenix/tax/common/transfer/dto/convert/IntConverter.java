/*
 * Parses user input into a Long and renders numbers as grouped whole numbers, building on
 * NumberConverter's digit counting and de-CH format setup. getObject checks the digit count with
 * calcLength before it strips apostrophe separators and parses, so separators and the sign do not
 * count toward the limit. Rendering goes through the static getRenderValue, which rounds floating
 * values and can blank zero in readonly fields. It then formats under a lock on the shared
 * DecimalFormat.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.text.DecimalFormat;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class IntConverter extends NumberConverter<Long> {

    private static final long serialVersionUID = 3257282526450890292L;

	/**
	 * Shared by all instances and by the static render method; DecimalFormat is not thread-safe,
	 * so every use synchronizes on it.
	 */
	private static final DecimalFormat df_int = createDecimalFormat("#,##0");

    /**
     * Wenn true wird eine 0 angezeigt, wenn das Feld readonly ist
     */
    private final boolean printZeroIfReadonly;

    public IntConverter(int maxLength, boolean printZeroIfReadonly) {
        super(Long.class, maxLength);
        this.printZeroIfReadonly = printZeroIfReadonly;
    }

    @Override
	public @Nullable Long getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                          @NonNull ConverterContext ctx) throws AbstractConverter.ConvertException {
        if (s != null && s.length()>0) {
        	try {
                // calcLength ignores dots, apostrophes and minus signs, so with maxLength 7 the
                // input "-1'234'567" counts as 7 digits and passes.
                if (calcLength(s) > maxLength) {
                    throw new ConvertException("error.format.int", maxLength);
                }
            	//entferne ' und ’
            	s=s.replaceAll("'","").replaceAll("’","");
                return Long.valueOf(s);
            } catch (NumberFormatException nfe) {
                throw new ConvertException("error.format.int", maxLength);
            }
        }
        return null;
    }

    @Override
	public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems,
                                   @NonNull ConverterContext ctx) {
        return getRenderValue(o, readonly, printZeroIfReadonly);
    }

	public static String getRenderValue(@Nullable Object o, boolean readonly, boolean printZeroIfReadonly) {
        if (o==null) {
			return("");
		}
		if (o instanceof Number) {
			long value;
			if (o instanceof Float || o instanceof Double) {
				// Floating values are rounded half up by Math.round, e.g. 2.5 becomes 3 and -2.5
				// becomes -2.
				value = Math.round(((Number) o).doubleValue());
			} else {
				value = ((Number) o).longValue();
			}
			// Zero is blanked only for readonly fields whose converter was built without
			// printZeroIfReadonly.
			if (value==0 && readonly && !printZeroIfReadonly) {
                return "";
            }
			synchronized (df_int) {
				return df_int.format(value);
			}
		}
        return o.toString();
	}

    @Override
    public @NonNull String getUserInputRegExpPattern() {
        return "-?[0-9'’]*\\.?";
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append("maxLength", maxLength)
            .append("printZeroIfReadonly", printZeroIfReadonly)
            .build();
    }

}
