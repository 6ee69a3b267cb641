package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import java.util.Calendar;
import java.util.Date;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Wraps a value together with the FieldType inferred from its runtime class when it is
 * constructed. The type never changes afterwards.
 */
public class PdfValue {
	public enum FieldType {
		UNKNOWN,
		TEXT,

		INTEGER,
		/**
		 * Diese Checkbox druckt die Zahl, auch wenn sie 0 ist.
		 * Achtung: def 0 wird nicht gedruckt, darum muss das hier in einem separaten Feld sein
		 */
		INTEGER_PRINT_ZERO,
		DECIMAL,
		/**
		 * Diese Checkbox druckt die Zahl, auch wenn sie 0 ist.
		 * Achtung: def 0.0 wird nicht gedruckt, darum muss das hier in einem separaten Feld sein
		 */
		DECIMAL_PRINT_ZERO,

		DATE,

		YEAR,

		/**
		 * Boolean Felder werden als Texte gerendert. Die Werte sind in der PdfPrinterInput drin:
		 * {@link PdfPrinterInput#getBooleanTrueText()} and {@link PdfPrinterInput#getBooleanFalseText()}
		 */
		BOOLEAN,
	}

	private final @Nullable Object value;
	private final @NonNull FieldType fieldType;

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("value", value)
				   .append("fieldType", fieldType).toString();
	}

	public PdfValue(@Nullable Object value) {
		this.value = value;
		this.fieldType = initalizeFieldType(this.value);
	}

	/**
	 * Null and unsupported classes give UNKNOWN. Only Long and Integer become INTEGER; every other
	 * Number, such as Short, Double or BigDecimal, becomes DECIMAL. YEAR and the PRINT_ZERO types
	 * are never chosen here.
	 */
	private static FieldType initalizeFieldType(@Nullable Object value) {
		FieldType ft = FieldType.UNKNOWN;

		if(value instanceof Date || value instanceof Calendar) {
			ft = FieldType.DATE;
		} else
		if(value instanceof String) {
			ft = FieldType.TEXT;
		} else
		if(value instanceof Number) {
			ft = FieldType.DECIMAL;
			if(value instanceof Long || value instanceof Integer) {
				ft = FieldType.INTEGER;
			}
		} else
		if(value instanceof Boolean) {
			ft = FieldType.BOOLEAN;
		}

		return ft;
	}

	public @Nullable Object getValue() {
		return value;
	}

	@Nonnull
	public FieldType getFieldType() {
		return fieldType;
	}
}
