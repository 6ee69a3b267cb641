/*
 * Converts typed decimal numbers into Double values and back into display text, for
 * fixed-precision subclasses that pass in their decimal count and a shared DecimalFormat. Parsing
 * first strips straight and typographic apostrophes used as thousands separators. It then enforces
 * digit limits before and after the dot. Rendering goes through a static formatter that other code
 * can also call with its own format.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Abstract converter for floating point types.
 *
 */
public abstract class FloatConverter extends NumberConverter<Double> {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Maximum digits after the dot; it also gives the error key suffix and the integer-digit limit
	 * reported when parsing fails.
	 */
	protected int numDec;

	private final DecimalFormat format;

	private final boolean dynamicFP;

	/**
	 * All subtypes of this converter must set the precision in this constructor
	 */
	protected FloatConverter(final int maxLength, final int numDec, final DecimalFormat format, final boolean dynamicFP) {
		super(Double.class, maxLength);

		// case in which no space for fraction part or only one number before dot
		if ((numDec + 1) >= maxLength){
			// Example: maxLength 4 with numDec 3 throws here, while maxLength 5 with numDec 3
			// passes.
			throw new IllegalArgumentException(String.format("Insufficient maximum length (%d) to display %d decimals.", maxLength, numDec));
		}
		this.numDec = numDec;
		this.format = format;
		this.dynamicFP = dynamicFP;
	}

	@Nullable
	@Override
	public Double getObject(
		@Nullable String s,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) throws ConvertException {
		if (s != null && s.length() > 0) {
			try {
				// Separators are removed before the length check, so they never count toward
				// maxLength, but a leading minus sign does.
				s = s.replaceAll("'", "");
				s = s.replaceAll("’", "");
				checkFloatingPointNumberLength(s, maxLength, numDec);
				return Double.valueOf(s);
			} catch (NumberFormatException nfe) {
				// The second argument is the number of integer characters allowed: maxLength 10
				// with numDec 2 gives 7.
				throw new ConvertException("error.format.float-" + numDec, maxLength - (numDec + 1));
			}
		}
		return null;
	}

	/**
	 * Example with totalLength 10 and lengthAfterPoint 2: "1234567" and "1234567.12" pass, while
	 * "12345678" and "1.123" throw. Throwing NumberFormatException lets getObject report it with
	 * the same ConvertException as unparseable text.
	 */
	protected void checkFloatingPointNumberLength(String value, int totalLength, int lengthAfterPoint) {
		int pos = value.indexOf('.');
		if (pos < 0 && value.length() + 1 > totalLength - lengthAfterPoint) {
			throw new NumberFormatException("max length exceeded");
		}
		if (pos >= 0 && pos + 1 > totalLength - lengthAfterPoint) {
			throw new NumberFormatException("max length exceeded");
		}
		if (pos >= 0 && (value.length() - pos) > (lengthAfterPoint + 1)) {
			throw new NumberFormatException("max length exceeded");
		}
	}

	@Nullable
	@Override
	public String getRenderedValue(
		@Nullable Object o,
		boolean readonly,
		@Nullable OptionItemsDTO optionItems,
		@NonNull ConverterContext ctx
	) {
		return getRenderedValue(o, readonly, this.format);
	}

	public static String getRenderedValue(@Nullable Object o, boolean readonly, DecimalFormat format) {
		if (o == null) {
			return StringUtils.EMPTY;
		}
		if (o instanceof Number) {
			double value = ((Number) o).doubleValue();
			// Zero renders blank only in readonly mode; an editable field still shows the
			// formatted zero.
			if (value == 0.0 && readonly) {
				return StringUtils.EMPTY;
			}
			String s;
			// Subclass formats are static and shared by every instance, and DecimalFormat is not
			// thread-safe, so callers lock on the format itself.
			synchronized (format) {
				s = format.format(value);
			}
			return s;
		}
		return o.toString();
	}

	public int getNumDec() {
		return numDec;
	}

	public boolean isDynamicFP() {
		return dynamicFP;
	}

	/**
	 * Float converter has one more char than max length!
	 * ({@inheritDoc})
	 */
	@Override
	public int getMaxLength() {
		return maxLength + 1;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("maxLength", maxLength)
			.append("numDec", numDec)
			.append("dynamicFP", dynamicFP)
			.build();
	}
}
