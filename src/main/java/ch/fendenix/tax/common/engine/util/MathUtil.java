/*
 * Converts between boxed numbers, BigDecimal and model item values: toBigDecimal builds from the
 * number's decimal string, a null or non-numeric DTO becomes zero, and toAnyNumber narrows a
 * BigDecimal back to long or double depending on its scale.
 */
package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.math.BigDecimal;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Mathematical helper functions
 */
public final class MathUtil {

	private MathUtil() {
	}

	public static @NonNull BigDecimal toBigDecimal(final Number numberValue) {
		// Going through String.valueOf keeps a Double 0.1 as exactly 0.1 instead of its binary
		// expansion.
		return new BigDecimal(String.valueOf(numberValue));
	}

	public static @NonNull BigDecimal toBigDecimal(@Nullable final ModelItemDTO numericMiDTO) {
		if (numericMiDTO != null && numericMiDTO.getValue() instanceof Number) {
			final BigDecimal bdValue = MathUtil.toBigDecimal((Number)numericMiDTO.getValue());
			return bdValue;
		}
		else {
			return BigDecimal.ZERO;
		}
	}

	public static @Nullable Number toAnyNumber(@Nullable final BigDecimal bigDecimal) {
		if (bigDecimal == null) {
			return null;
		}

		final Number resultNumber;
		final BigDecimal resultStripped = bigDecimal.stripTrailingZeros();
		// After stripping, 120.00 becomes 1.2E+2 with scale -1 and yields long 120, while 12.50
		// becomes 12.5 with scale 1 and yields a double.
		if (resultStripped.scale() <= 0) {
			resultNumber = resultStripped.longValue();
		}
		else {
			resultNumber = resultStripped.doubleValue();
		}

		return resultNumber;
	}

}
