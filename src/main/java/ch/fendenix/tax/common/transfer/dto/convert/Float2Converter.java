package ch.fendenix.tax.common.transfer.dto.convert;

import java.text.DecimalFormat;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Converter for format type FLOAT_2.
 */
public class Float2Converter extends FloatConverter {

	private static final long serialVersionUID = 3256436997781338163L;

	/**
	 * These formats are static and shared. FloatConverter.getRenderedValue locks each one while
	 * formatting. The fixed format always prints two decimals; the dynamic one omits trailing
	 * zeros.
	 */
	public static final DecimalFormat df_float_2 = FloatConverter.createDecimalFormat("#,##0.00");
	public static final DecimalFormat df_float_2_dyn = FloatConverter.createDecimalFormat("#,##0.##");

	/**
	 * Parameters:
	 * <ul>
	 * <li>Length in characters: <code>maxLength</code></li>
	 * <li>Precision: 2</li>
	 * </ul>
	 */
	public Float2Converter(int maxLength, boolean dynamicFP) {
		// maxLength must be at least 4, because FloatConverter rejects numDec + 1 >= maxLength.
		super(maxLength, 2, dynamicFP ? df_float_2_dyn : df_float_2, dynamicFP);
	}

	/**
	 * {@inheritDoc}
	 * Optional sign, digits with apostrophe separators, optional dot and up to 2 decimals.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		return "((-)?[0-9|\\'’]+)([\\.]?)([0-9]{0,2})";
	}
}
