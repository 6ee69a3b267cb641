package ch.fendenix.tax.common.transfer.dto.convert;

import java.text.DecimalFormat;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Converter for format type FLOAT_3.
 */

public class Float3Converter extends FloatConverter {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3257848787908441657L;

	/**
	 * These formats are static and shared. FloatConverter.getRenderedValue locks each one while
	 * formatting. The fixed format always prints three decimals; the dynamic one omits trailing
	 * zeros.
	 */
	private static final DecimalFormat df_float_3 = FloatConverter.createDecimalFormat("#,##0.000");
	private static final DecimalFormat df_float_3_dyn = FloatConverter.createDecimalFormat("#,##0.###");

	/**
	 * Parameters:
	 * <ul>
	 * <li>Length in characters: <code>maxLength</code></li>
	 * <li>Precision: 3</li>
	 * </ul>
	 */
	public Float3Converter(int maxLength, boolean dynamicFP) {
		// maxLength must be at least 5, because FloatConverter rejects numDec + 1 >= maxLength.
		super(maxLength, 3, dynamicFP ? df_float_3_dyn : df_float_3, dynamicFP);
	}

	/**
	 * {@inheritDoc}
	 * Optional sign, digits with apostrophe separators, optional dot and up to 3 decimals.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		return "((-)?[0-9|\\'’]+)([\\.]?)([0-9]{0,3})";
	}
}
