/*
 * Checks and formats an eleven-digit number held as a String, grouped 3-2-3-3. Parsing accepts the
 * digits with or without a dot between each group and returns the input unchanged, and rendering
 * adds dots only to a string of eleven plain digits.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Deprecated
public class AhvConverter extends AbstractConverter
{

	private static final long serialVersionUID = 3618977871490462256L;

	/**
	 * Each dot is optional on its own, so mixed forms such as "123.45678.901" also match.
	 */
	private final Pattern patternValidate = Pattern.compile("(\\d\\d\\d)(\\.?)(\\d\\d)(\\.?)(\\d\\d\\d)(\\.?)(\\d\\d\\d)");

	private final Pattern patternRender = Pattern.compile("(\\d\\d\\d)(\\d\\d)(\\d\\d\\d)(\\d\\d\\d)");

	public AhvConverter() {
		super(String.class);
	}

	@Override
	public Object getObject(final String input, final OptionItemsDTO list, final ConverterContext ctx) throws ConvertException
	{
		// Null or empty input skips validation and yields null.
		if (input != null && input.length() > 0) {
			Matcher m = patternValidate.matcher(input);
			if (!m.matches()) {
				throw new ConvertException("error.format.ahv");
			}
			// Dots are kept as entered, not normalised.
			return input;
		}
		return null;
	}

	@Override
	public String getRenderedValue(final Object object, final boolean forReadOnly, final OptionItemsDTO list,
		final ConverterContext ctx)
	{
		if (object == null)
		{
			return "";
		}
		else
		{
			// eleven plain digits are shown as xxx.xx.xxx.xxx
			final Matcher m = patternRender.matcher(object.toString());
			if (m.matches())
			{
				return m.group(1) + '.' + m.group(2) + '.' + m.group(3) + '.' + m.group(4);
			}
			else
			{
				// Already dotted or non-matching values are shown as they are.
				return object.toString();
			}
		}
	}

	@Override
	public int getMaxLength() {
		// Eleven digits plus three dots gives 14.
		return 14;
	}

}
