/*
 * Builds a validator that hands its calc items, a boolean to match and an optional message key to
 * AbstractXify together with the fixed value Boolean.FALSE. The nested XMLFactory fills in
 * createInstance using the boolean it was constructed with.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.CalcItem;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Setzt das Feld auf 'false', wenn die evaluierten CalcItems diesen Wert liefern.
 */
public class Falsify extends AbstractXify {

    Falsify(@NonNull final List<CalcItem> calcItems,
            final boolean booleanExpression,
            @Nullable final String messageKey) {

        super(calcItems, booleanExpression, Boolean.FALSE, messageKey);
    }

    public static class XMLFactory extends AbstractXMLFactory {

        public XMLFactory(final boolean booleanExpression) {
            super(booleanExpression);
        }

        @Override
        protected @NonNull
        AbstractXify createInstance(@NonNull final List<CalcItem> calcItems, @Nullable final String messageKey) {
            // The match value comes from the factory, so one factory instance produces validators
            // of a single polarity.
            return new Falsify(calcItems, isBooleanExpression(), messageKey);
        }
    }
}
