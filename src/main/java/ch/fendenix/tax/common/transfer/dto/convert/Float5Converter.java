package ch.fendenix.tax.common.transfer.dto.convert;

import java.text.DecimalFormat;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Converter for format type FLOAT_5.
 */

public class Float5Converter extends FloatConverter {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3978707277006255156L;

	/**
	 * These formats are static and shared. FloatConverter.getRenderedValue locks each one while
	 * formatting. The fixed format always prints five decimals; the dynamic one omits trailing
	 * zeros.
	 */
	private static final DecimalFormat df_float_5 = FloatConverter.createDecimalFormat("#,##0.00000");
	private static final DecimalFormat df_float_5_dyn = FloatConverter.createDecimalFormat("#,##0.#####");

	/**
	 * Parameters:
	 * <ul>
	 * <li>Length in characters: <code>maxLength</code></li>
	 * <li>Precision: 5</li>
	 * </ul>
	 */
	public Float5Converter(int maxLength, boolean dynamicFP) {
		// maxLength must be at least 7, because FloatConverter rejects numDec + 1 >= maxLength.
		super(maxLength, 5, dynamicFP ? df_float_5_dyn : df_float_5, dynamicFP);
	}

	/**
	 * {@inheritDoc}
	 * Optional sign, digits with apostrophe separators, optional dot and up to 5 decimals.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		return "((-)?[0-9|\\'’]+)([\\.]?)([0-9]{0,5})";
	}
}
