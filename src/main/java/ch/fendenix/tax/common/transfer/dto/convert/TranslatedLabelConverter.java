/*
 * Passes String field values through unchanged on input and renders them for display. When
 * toBeTranslated is set, rendering treats the value's text as a translation key for the context's
 * localization helper.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TranslatedLabelConverter extends AbstractConverter<String> {

    private static final long serialVersionUID = 1L;

    /**
     * When true, getRenderedValue looks up the value's toString() text as a translation key; the
     * no-argument constructor leaves it false, so the text is shown as is.
     */
    private boolean toBeTranslated;

    public TranslatedLabelConverter(){
        super(String.class);
        toBeTranslated = false;
    }

    public TranslatedLabelConverter(boolean toBeTranslated){
        super(String.class);
        this.toBeTranslated = toBeTranslated;
    }

    @Override
    public @Nullable String getObject(@Nullable String value, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {
        return value;
    }

    @Override
    public @Nullable String getRenderedValue(@Nullable Object value, boolean error, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
        if (value == null) {
            return "";
        }
        String key = value.toString();

        if (toBeTranslated) {
            // Any exception during the lookup, including a null localization helper, falls back to
            // the untranslated key rather than failing the rendering.
            try {
                return ctx.getLocalizationHelper().translate(key);
            } catch(Exception ex) {
                return key;
            }
        } else {
            return key;
        }
    }
}
