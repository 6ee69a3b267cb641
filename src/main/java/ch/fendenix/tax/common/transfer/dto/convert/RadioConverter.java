/*
 * Renders the display text of a radio option instead of its key; parsing is inherited from
 * SelectConverter.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class RadioConverter extends SelectConverter {

    private static final long serialVersionUID = 3257005475374315572L;

	private final boolean useShortText; 

    public RadioConverter() {
        this(false);
    }
    public RadioConverter(boolean useShortText) {
        super();
        this.useShortText = useShortText;
    }
    /**
     * Im Gegensatz zum SelectConverter wird hier der Text geliefert im Gegensatz zur id
     */
    @Override
    public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
        try {
            String key = o.toString();
            // Looks the option up by the value's string form and the current locale. A null value
            // or option list throws here and, like any error in this block, yields an empty
            // string.
            OptionItemDTO option = optionItems.get(key, ctx.getLocalizationHelper().getCurrentLocale());
            if (option == null) {
                return "";
            }
            String text = (useShortText ? option.getShortText() : option.getText()).toString();
            if (!option.isResourceKey()) {
                return text;
            } else {
                // When the option text is a resource key it is translated; otherwise the stored
                // text is shown as is.
                return ctx.getLocalizationHelper().translate(text);
            }
        } catch(Exception e) {
            //irgendein Fehler bei der Anzeige des Textes: leer anzeigen
            return "";
        }
    }

}
