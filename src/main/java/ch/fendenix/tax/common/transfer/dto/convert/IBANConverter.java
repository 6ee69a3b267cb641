/*
 * Validates and normalises IBAN input. Whitespace is removed, and input starting with two digits
 * gets a Swiss country code prefixed. The result must then pass the library's IBAN parser. The
 * compact string is what gets stored, while rendering asks the library for its formatted form and
 * falls back to the raw text if it cannot be parsed.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Pattern;

import nl.garvelink.iban.IBAN;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter for formatType IBAN.
 */
public class IBANConverter extends AbstractConverter<String> {

	private static final Pattern NO_COUNTRY_PTN = Pattern.compile("[0-9]{2}.*"); // input without leading country code

	public IBANConverter() {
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
			s = s.replaceAll("\\s", "");
			if (NO_COUNTRY_PTN.matcher(s).matches()) {
				s = "CH" + s; // assume a Swiss IBAN
			}
			try {
				// The parse only validates; its result is discarded so the stored value keeps the
				// compact form without spaces.
				IBAN.parse(s);
				return s;
			} catch (IllegalArgumentException e) {
				throw new ConvertException("error.false.noIBAN");
			}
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
		String str = (String) o;
		try {
			return IBAN.parse(str).toString();
		} catch (IllegalArgumentException e) {
			return str;
		}
	}
}
