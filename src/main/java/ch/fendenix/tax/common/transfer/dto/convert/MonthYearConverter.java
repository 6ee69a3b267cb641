/*
 * Converts month-year input to a Date set to the first day of the month and renders dates as
 * "MM.yyyy" in the application time zone. Parsing is handed to FormatHelper.getCalendar with up to
 * three candidate strings. Any failure surfaces as a ConvertException with the key
 * "error.format.monthyear". The render format is one static SimpleDateFormat, and access to it is
 * synchronized because that class is not thread-safe.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.util.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter fuer reines Datum Month-Year
 */
public class MonthYearConverter extends AbstractConverter<Date> {

    private static final long serialVersionUID = 3257844376993477682L;

    private static final SimpleDateFormat sdf_render = new SimpleDateFormat("MM.yyyy");
    static {
    	sdf_render.setTimeZone(ApplicationConfig.TIMEZONE);
    }

    public MonthYearConverter() {
		super(Date.class);
    }

	@Override
	public @Nullable Date getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                          @NonNull ConverterContext ctx) throws ConvertException {
       if (s!=null && s.length()>0) {
       		try {
				return parse(s);
       		} catch(Exception ex) {
       			throw new ConvertException("error.format.monthyear", ex);
       		}
       }
       return null;
    }

	@Override
	public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems,
                                   @NonNull ConverterContext ctx) {
		if (o == null) {
			return("");
		}
		if (o instanceof Date) {
			synchronized (sdf_render) {
				return sdf_render.format((Date)o);	
			}
		}
		return o.toString(); //kein Date => fallback auf toString
	}

    @Override
    public @NonNull String getUserInputRegExpPattern() {
        return "([0-9]{1,2})(\\.?)([0-9]{0,4})";
    }

	/**
	 * Tries "01." plus the input, then that string without dots, then the raw input, and takes the
	 * first non-null calendar; for "3.2024" the candidates are "01.3.2024", "0132024" and
	 * "3.2024".
	 */
	private Date parse(String input) throws Exception {
        StringBuilder sb = new StringBuilder("01.");
        sb.append(input);
        String date = sb.toString();
        Calendar aCalendar = FormatHelper.getCalendar(date);
        if (aCalendar == null) {
            date = date.replaceAll("\\.", "");
            aCalendar = FormatHelper.getCalendar(date);
        }
        if (aCalendar == null) {
            aCalendar = FormatHelper.getCalendar(input);
        }
        if (aCalendar != null) {
            // Forces day 1 whichever candidate matched.
            aCalendar.set(Calendar.DAY_OF_MONTH, 1);
            return aCalendar.getTime();
        }
           throw new ConvertException("error.format.monthyear");
    }
    
    @Override
    public int getMaxLength() {
        return 7;
    }

}
