/*
 * Round pops one number and rounds it to a fixed number of decimal places, then pushes it back.
 * Double and Float values are rounded arithmetically, BigDecimal values go through setScale with
 * the configured RoundingMode, and other Number types such as Long pass through unchanged. Null
 * passes through as null. XMLFactory reads the optional decimalPlaces and roundingMode attributes.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Round implements CalcItem {
	/**
	 * These fields default to 0 places and HALF_UP. The one-argument constructor keeps HALF_UP.
	 */
	int decimalPlaces = 0;
	RoundingMode roundingMode = RoundingMode.HALF_UP;

	public Round(int decimalPlaces) {
		this.decimalPlaces = decimalPlaces;
	}

	public Round(int decimalPlaces, RoundingMode roundingMode) {
		this.decimalPlaces = decimalPlaces;
		this.roundingMode = roundingMode;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 1) {
			throw new IllegalArgumentException("Round needs 1 element on stack");
		}
		Object value = stack.pop();
		if (value == null) {
			stack.push(null);
			return;
		} else if (!(value instanceof Number)) {
			throw new IllegalArgumentException("Argument of Round must be of type Number");
		}
		// For Double and Float, Math.round is used, so the roundingMode field has no effect on
		// them. Example with 2 places: 3.14159 times 100 is 314.159, which rounds to 314, and 314
		// / 100 gives 3.14.
		if (value instanceof Double || value instanceof Float) {
			if (decimalPlaces > 0) {
				double factor = Math.pow(10, decimalPlaces);
				long l = Math.round(((Number) value).doubleValue() * factor);
				value = ((double) l) / factor;
			} else {
				// With zero or negative decimalPlaces, Math.round(double) returns a long, so the
				// pushed value changes type. For example, 2.5 becomes 3L.
				value = Math.round(((Number) value).doubleValue());
			}
		}
		if (value instanceof BigDecimal) {
			// setScale applies the configured rounding mode. With DOWN and 2 places, 1.239 becomes
			// 1.23.
			value = ((BigDecimal) value).setScale(decimalPlaces, roundingMode);
		}
		stack.push(value);
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			int digits = 0;
			if (element.getAttributeValue("decimalPlaces") != null) {
				// A non-numeric attribute value throws NumberFormatException straight out of
				// parse; it is not wrapped in ElementParserException.
				digits = Integer.parseInt(element.getAttributeValue("decimalPlaces"));
			}
			Round result;
			if (element.getAttributeValue("roundingMode") != null) {
				RoundingMode roundingMode = getRoundingMode(element.getAttributeValue("roundingMode"));
				result = new Round(digits, roundingMode);
			} else {
				result = new Round(digits);
			}

			return new ClassObjectPair(Round.class, result);
		}

		/**
		 * Only DOWN and UP are recognised; every other string, including a lowercase spelling,
		 * gives HALF_UP.
		 */
		private RoundingMode getRoundingMode(String roundingMode) {
			switch (roundingMode) {
			case "DOWN":
				return RoundingMode.DOWN;
			case "UP":
				return RoundingMode.UP;
			default:
				return RoundingMode.HALF_UP;
			}
		}
	}
}
