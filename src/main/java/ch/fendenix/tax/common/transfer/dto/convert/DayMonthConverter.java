package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.presentation.common.util.StyleRegistry;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.util.FormatHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter for day-month values. This format has no year part, instead the year must be either given as constant
 * (e.g. 2017) or as <i>absolute reference</i> to a model item holding the year.
 */
public class DayMonthConverter extends AbstractConverter<Date> {

	private static final Pattern DOT_PATTERN = Pattern.compile("\\.");
	@Nullable
	private final String yearAttr;
	@Nullable
	private final String yearAbsRef;

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3257844376993477682L;

	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The "dd.MM"
	 * pattern renders a 5 March date as "05.03" in the application time zone, and the year is
	 * dropped.
	 */
	private static final ThreadLocal<SimpleDateFormat> SDF_RENDER = new ThreadLocal<SimpleDateFormat>() {

		@Override
		protected SimpleDateFormat initialValue() {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM", Locale.GERMAN);
			sdf.setTimeZone(ApplicationConfig.TIMEZONE);
			return sdf;
		}
	};

	/**
	 * Note: yearAttr and yearAbsRef must not both be supplied!
	 *
	 */
	public DayMonthConverter(@Nullable String yearAttr, @Nullable String yearAbsRef) {
		super(Date.class);
		// A blank value counts as not given, so only two non-blank values are rejected here. If
		// neither is set, the converter is still built, and getObject fails on the first non-empty
		// value.
		if (StringUtils.isNotBlank(yearAttr) && StringUtils.isNotBlank(yearAbsRef)) {
			throw new IllegalArgumentException("either yearAttr must be given or yearAbsRef, but not both! ("
				+ yearAttr + '/' + yearAbsRef + ')');
		}
		this.yearAttr = yearAttr;
		this.yearAbsRef = yearAbsRef;
	}

	@Nullable
	@Override
	public Date getObject(
		@Nullable String s,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) throws ConvertException {
		// Empty input returns null before any year is resolved, so a missing year setting only
		// fails for non-empty values.
		if (StringUtils.isEmpty(s)) { // NOSONAR
			return null;
		}

		// the year is determined each time a value is read
		Long year;
		if (StringUtils.isNotBlank(yearAttr)) {
			// yearAttr must be a plain decimal number; otherwise Long.valueOf throws
			// NumberFormatException.
			year = Long.valueOf(yearAttr);
		} else if (StringUtils.isNotBlank(yearAbsRef)) {
			year = getYearFromAbsRef(yearAbsRef, ctx);
		} else {
			throw new IllegalArgumentException(
				"One of attributes 'year' and 'year-abs-ref' must be set in day-month input type in "
					+ ctx.getDmk());
		}

		return parse(s, year.intValue());
	}

	/**
	 * {@inheritDoc}
	 * on rendered value, the year is not displayed!
	 */
	@Nullable
	@Override
	public String getRenderedValue(
		@Nullable Object o,
		boolean readonly,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) {
		if (o == null) {
			return StringUtils.EMPTY;
		}
		if (o instanceof Date) {
			return SDF_RENDER.get().format((Date) o);
		}
		return o.toString();
	}

	/**
	 * {@inheritDoc}
	 * "([0-9]{1,2})(\\.?)([0-9]{0,2})" "(group<1>:([0-9]{1,2}))(group<2>:(\\.?))(group<3>:([0-9]{0,2}))"
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		return "([0-9]{1,2})(\\.?)([0-9]{0,2})";
	}

	/**
	 * Attempts to calculate the year
	 *
	 * @param lmkRef          the local model key referencing the year
	 * @param ctx             containing all necessary information for calculating
	 * @return {@link Long} representing the calculated year
	 */
	@NonNull
	private Long getYearFromAbsRef(@NonNull String lmkRef, @NonNull ConverterContext ctx) {
		// Without a dmk in the context, the reference is looked up exactly as given.
		String dmkRef = lmkRef;
		if (StringUtils.isNotBlank(ctx.getDmk())) {
			// calculate absolute dmk from lmk ref and dmkKey from context
			dmkRef = EngineUtil.mergeModelKey(lmkRef, ctx.getDmk());
		}
		ModelItemDTO item = ctx.getModel().get(dmkRef);
		// Only a Number counts as a year; a model value such as the String "2017" ends in the
		// exception below.
		if (item != null && item.getValue() != null && item.getValue() instanceof Number) {
			return ((Number) item.getValue()).longValue();
		}
		throw new IllegalArgumentException(
			"No valid year could be found in the provided absolute reference in day-month field " + ctx.getDmk()
				+ " for yearAbsRef: " + lmkRef + " => " + dmkRef);
	}

	/**
	 * Parses the day-month input together with the given year.
	 */
	@NonNull
	private Date parse(@NonNull String input, int year) throws ConvertException {
		// The year is appended after a dot. Example with year 2017: "5.3" and "5.3." both become
		// "5.3.2017", and "0503" becomes "0503.2017".
		StringBuilder sb = new StringBuilder(input);
		if (!input.endsWith(".")) {
			sb.append('.');
		}
		sb.append(year);
		String date = sb.toString();
		Calendar aCalendar;
		aCalendar = FormatHelper.getCalendar(date);

		if (aCalendar == null) {
			// try with removed dots
			date = DOT_PATTERN.matcher(date).replaceAll("");
			aCalendar = FormatHelper.getCalendar(date);
		}
		if (aCalendar == null) {
			// set calendar WITHOUT year, set year afterwards
			aCalendar = FormatHelper.getCalendar(input);
			if (aCalendar != null) {
				aCalendar.set(Calendar.YEAR, year);
			}
		}

		if (aCalendar != null) {
			return aCalendar.getTime();
		}
		throw new ConvertException("error.format.daymonth");
	}

	@NonNull
	@Override
	public String getStyleClass() {
		return StyleRegistry.ITEM_TYPE_INPUT_DAYMONTH.getValue() + yearAttr;
	}

	@Override
	public int getMaxLength() {
		return 7;
	}

}
