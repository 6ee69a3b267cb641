package ch.fendenix.tax.common.transfer.dto.convert;

import java.text.DecimalFormat;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Converter for format type FLOAT_1.
 */
public class Float1Converter extends FloatConverter {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 3257848787908441657L;

	/**
	 * These formats are static and shared. FloatConverter.getRenderedValue locks each one while
	 * formatting. The fixed format always prints one decimal; the dynamic one drops it when it is
	 * zero.
	 */
	private static final DecimalFormat df_float_1     = FloatConverter.createDecimalFormat("#,##0.0");
	private static final DecimalFormat df_float_1_dyn = FloatConverter.createDecimalFormat("#,##0.#");

	/**
	 * Parameters:
	 * <ul>
	 * <li>Length in characters: <code>maxLength</code></li>
	 * <li>Precision: 1</li>
	 * </ul>
	 */
	public Float1Converter(int maxLength, boolean dynamicFP) {
		// maxLength must be at least 3, because FloatConverter rejects numDec + 1 >= maxLength.
		super(maxLength, 1, dynamicFP ? df_float_1_dyn : df_float_1, dynamicFP);
	}

	/**
	 * {@inheritDoc}
	 * Optional sign, digits with apostrophe separators, optional dot and up to 1 decimal.
	 */
	@NonNull
	@Override
	public String getUserInputRegExpPattern() {
		return "((-)?[0-9|\\'’]+)([\\.]?)([0-9]{0,1})";
	}
}
