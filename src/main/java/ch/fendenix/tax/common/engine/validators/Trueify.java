/*
 * Specialises AbstractXify by passing Boolean.TRUE to the superclass together with the calc items,
 * the expected Boolean and an optional message key. The nested XMLFactory receives the expected
 * Boolean at construction and supplies it to each instance it creates through createInstance.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.CalcItem;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class Trueify extends AbstractXify {
	public Trueify(@NonNull List<CalcItem> calcItems, boolean booleanExpression, @Nullable String messageKey) {
		super(calcItems, booleanExpression, Boolean.TRUE, messageKey);
	}

	// XML part...
	public static class XMLFactory extends AbstractXMLFactory {

		public XMLFactory(boolean booleanExpression) {
			super(booleanExpression);
		}

		@Override
		@NonNull
		protected AbstractXify createInstance(@NonNull List<CalcItem> calcItems, @Nullable final String message) {
			// The expected Boolean comes from the factory's own setting, not from the parsed
			// element.
			return new Trueify(calcItems, isBooleanExpression(), message);
		}
	}
}
