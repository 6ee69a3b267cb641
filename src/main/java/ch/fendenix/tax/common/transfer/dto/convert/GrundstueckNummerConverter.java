package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter for land register numbers in the format nnnn-oo-pppppp-qqq-rrr, optionally followed by a check digit.
 */
public class GrundstueckNummerConverter extends AbstractConverter<String> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3618977871490462256L;

	/**
	 * The check-digit pattern is tried first. Since every dash is optional, 19 plain digits split
	 * as 4-2-6-3-3-1.
	 */
	private final Pattern validatePatternMitPruefziffer = Pattern.compile("([\\d]{4})[-]?([\\d]{2})[-]?([\\d]{6})[-]?([\\d]{3})[-]?([\\d]{3})[-]?([\\d]{1})");
	private final Pattern validatePatternOhnePruefziffer = Pattern.compile("([\\d]{4})[-]?([\\d]{2})[-]?([\\d]{6})[-]?([\\d]{3})[-]?([\\d]{3})");
	/**
	 * Every group may be empty here, so incomplete input matches. Full validation happens only in
	 * getObject.
	 */
	private final Pattern inputPattern = Pattern.compile("([\\d]{0,4})[-]?([\\d]{0,2})[-]?([\\d]{0,6})[-]?([\\d]{0,3})[-]?([\\d]{0,3})[-]?([\\d]{0,1})");

	/**
	 * Parameters:
	 * <ul>
	 * <li>Textmask: nnnn-oo-pppppp-qqq-rrr-s</li>
	 * <li>nnnn and oo can be any values from {0..9}</li>
	 * <li>pppppp, qqq, rrr can be any values from {0..9}</li>
	 * </ul>
	 */
	public GrundstueckNummerConverter() {
		super(String.class);
	}

	@Nullable
	@Override
	public String getObject(
		@Nullable String s,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) throws ConvertException {
		if (s != null && s.length() > 0) {
			//for validation there still exist two different patterns: one with the "checkDigit" in the last part
			//and one pattern without the last part
			Matcher m = this.validatePatternMitPruefziffer.matcher(s);

			// Example: "123456789012345678" fails the first pattern and is returned as
			// "1234-56-789012-345-678".
			if (!m.matches()) {
				m = this.validatePatternOhnePruefziffer.matcher(s);
				if (!m.matches()){
					throw new ConvertException("error.format.grundstuecknr");
				}
				return m.group(1) + '-' + m.group(2) + '-' + m.group(3) + '-' + m.group(4) + '-' + m.group(5);
			}
			return m.group(1) + '-' + m.group(2) + '-' + m.group(3) + '-' + m.group(4) + '-' + m.group(5) + '-' + m.group(6);
		}
		return null;
	}

	@Nullable
	@Override
	public String getRenderedValue(
		@Nullable Object o,
		boolean readonly,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) {
		if (o == null) {
			return "";
		}
		// Rendering only regroups values that carry a check digit. Any other value, including 18
		// plain digits, is shown unchanged.
		Matcher m = this.validatePatternMitPruefziffer.matcher(o.toString());
		if (m.matches()) {
			return m.group(1) + '-' + m.group(2) + '-' + m.group(3) + '-' + m.group(4) + '-' + m.group(5) + '-' + m.group(6);
		}
		return o.toString();
	}

	/**
	 * {@inheritDoc}
	 * Groups of up to 4, 2, 6, 3, 3 and 1 digits, each optionally separated by '-'.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		return this.inputPattern.pattern();
	}
}
