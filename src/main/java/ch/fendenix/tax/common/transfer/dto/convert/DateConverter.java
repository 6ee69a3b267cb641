/*
 * Converts between Date values and text: parseString leaves parsing to FormatHelper.getCalendar
 * and rejects failures and years before 1800. Rendering formats dates with one pattern fixed at
 * construction, in the German locale and the configured application time zone. getObject and both
 * getRenderedValue overloads ignore the option items and context.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.util.StyleRegistry;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.util.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class DateConverter extends AbstractConverter<Date> {

	private static final long serialVersionUID = 3258417239630688823L;

	private final SimpleDateFormat sdfRender;

	protected static final int MIN_YEAR = 1800;

	public DateConverter() {
		this("dd.MM.yyyy");
	}

	public DateConverter(String renderFormat) {
		super(Date.class);
		sdfRender = new SimpleDateFormat(renderFormat, Locale.GERMAN);
		sdfRender.setTimeZone(ApplicationConfig.TIMEZONE);
	}

	@Nullable
	@Override
	public Date getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {
		return parseString(s);
	}

	@Nullable
	public Date parseString(@Nullable String s) throws ConvertException {
		if ((s != null) && (s.length() > 0)) {
			Calendar cal = null;
			// Both a thrown exception and a null calendar give error.format.date; only the first
			// keeps a cause.
			try {
				cal = FormatHelper.getCalendar(s);
			} catch (Exception e) {
				throw new ConvertException("error.format.date", e);
			}
			if (cal == null) {
				throw new ConvertException("error.format.date");
			} else {
				// A parsed year of 1799 gives error.date.min, while 1800 passes.
				if (cal.get(Calendar.YEAR) < MIN_YEAR) {
					throw new ConvertException("error.date.min");
				}
			}
			return cal.getTime();
		}
		return null;
	}

	@Nullable
	@Override
	public String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
		return getRenderedValue(o);
	}

	/**
	 * Returns the DateString rendered for the GUI
	 *
	 * @return date value
	 */
	@NonNull
	public String getRenderedValue(@Nullable Object o) {
		if (o == null) {
			return "";
		} else if (o instanceof Date) {
			// SimpleDateFormat keeps mutable state and is not thread-safe, so calls on this shared
			// formatter are serialized.
			synchronized (sdfRender) {
				return sdfRender.format((Date) o);
			}
		} else {
			return o.toString();
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Differentiates between the input and the rendering of this component.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		// Allows partial and undotted dates such as "1", "1.2.2020" and "01022020", since every
		// dot is optional.
		return "([0-9]{1,2})(\\.?)([0-9]{0,2})(\\.?)([0-9]{0,4})";
	}

	@NonNull
	@Override
	public String getStyleClass() {
		return StyleRegistry.ITEM_TYPE_INPUT_DATE.getValue();
	}

	@Override
	public int getMaxLength() {
		// Ten characters fit the default "dd.MM.yyyy" form.
		return 10;
	}
}
