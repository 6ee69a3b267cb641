package ch.fendenix.tax.common.transfer.util;

import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Hilfsklasse zum Formatieren von Informationen, die dynamisch in den Labels und Features eines Wizards eingeblendet werden.
 *
 */
public final class WizardLabelAddOnHelper {

    private WizardLabelAddOnHelper() {
    }

    /**
     * Macht aus den uebergebenen WizardDisplayInfoDTO-LabelAddOns ein Array von Parametar fuer die Locale. Die Values
     * werden dabei mit dem dem LabelAddOn zugewiesenen Converter gerendered und bei gesetzter Laenge gekuerzt oder
     * mit dem Fuellmuster aufgefuellt.
     * @param addons Parameter, die zum Anzeigen verwendet werden:
     * @param ctx ConverterContext fuer das Rendern der Werte
     * @return null oder array, das zu den parametern dem Locale uebergeben werden kann
     */
    public static @Nullable String[] getReplacements(@Nullable List<WizardDisplayInfoDTO.LabelAddOnDTO> addons, AbstractConverter.@NonNull ConverterContext ctx) {

        // A null or empty list yields null, not an empty array.
        String[] args = null;
        if (addons != null && !addons.isEmpty()) {
            args = new String[addons.size()];
            for (int i = 0; i < args.length; i++) {
                WizardDisplayInfoDTO.LabelAddOnDTO element = addons.get(i);

                AbstractConverter<?> conv = element.getRendererAndInputValidator();
                StringBuilder s2 = new StringBuilder(conv.getRenderedValue(element.getValue(), false, element.getOptionItems(), ctx));
                // Without a length the rendered value is used as it is. A longer value is cut at
                // the end, e.g. "123456" with length 4 gives "1234".
                if (element.getLength() != null) {
                    if (s2.length() > element.getLength().intValue()) {
                        s2.setLength(element.getLength());
                    } else {
                        while (s2.length() < element.getLength().intValue()) {
                            // Value ist zu klein
                            if (element.getFillpattern() != null && element.getFillpattern().length() > 0) {
                                // The fill pattern is prepended whole until the length is reached.
                                // A longer pattern can overshoot and is not cut, e.g. "7" with
                                // length 4 and pattern "00" gives "00007".
                                s2.insert(0, element.getFillpattern());
                            } else {
                                // ohne Fuellmuster wird nicht aufgefuellt
                                break;
                            }
                        }
                    }
                }

                args[i] = s2.toString();
            }
        }
        return args;
    }
}
