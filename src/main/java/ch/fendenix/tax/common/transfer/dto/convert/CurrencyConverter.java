/*
 * Converts currency input to Double: getObject strips apostrophe group separators, checks length,
 * parses, then renders the number back and requires that text to match a pattern of amounts in
 * steps of five hundredths.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class CurrencyConverter extends Float2Converter {

	private static final long serialVersionUID = 3256436997781338163L;

	/**
	 * Pattern "###0.00" gives two fixed decimals and no grouping.
	 */
	public static final DecimalFormat DATE_FORMAT_CURRENCY_WITHOUT_GROUPING = createDecimalFormatWithoutGrouping("###0.00");

	public CurrencyConverter(int maxLength) {
		super(maxLength, false);
	}

	protected static DecimalFormat createDecimalFormatWithoutGrouping(String pattern) {
		DecimalFormat df = new DecimalFormat(pattern, dfs);
		df.setDecimalFormatSymbols(dfs);
		df.setGroupingUsed(false);
		df.setDecimalSeparatorAlwaysShown(false);
		return df;
	}

	/**
	 * Matches "12.35" and "-0.50" but rejects "012.30", "12.3" and "12.34": exactly two decimals,
	 * the last one 0 or 5.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		// allow negative numbers, amounts rounded to 5 hundredths
		return "-?([0-9]|[1-9][0-9]+)\\.[0-9](0|5)";
	}

	@Nullable
	@Override
	public Double getObject(@Nullable String str, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {
		if ((str != null) && (str.length() > 0)) {
			try {
				str = str.replaceAll("'", "").replaceAll("\u2019", "");
				checkFloatingPointNumberLength(str, maxLength, numDec);
				Double result = Double.valueOf(str);
				// The rendered form, not the raw input, must match the currency pattern; a
				// mismatch surfaces as error.format.currency.
				String rendered = getRenderedValue(result, false, optionItems, ctx);
				rendered = rendered.replaceAll("'", "").replaceAll("\u2019", "");
				checkCurrency(rendered, maxLength, numDec);
				return result;
			} catch (NumberFormatException nfe) {
				// The second argument is maxLength - numDec + 1, e.g. 11 for maxLength 12 and
				// numDec 2.
				throw new ConvertException("error.format.float-" + numDec, maxLength - numDec + 1);
			} catch (CurrencyException e) {
				throw new ConvertException("error.format.currency");
			}
		}
		return null;
	}

	protected void checkCurrency(String value, int totalLength, int lengthAfterPoint) throws CurrencyException {
		String newRegex = getUserInputRegExpPattern();

		if (!Pattern.matches(newRegex, value)) {
			throw new CurrencyException();
		}
	}

	static class CurrencyException extends Exception {
		private static final long serialVersionUID = 1L;
	}
}
