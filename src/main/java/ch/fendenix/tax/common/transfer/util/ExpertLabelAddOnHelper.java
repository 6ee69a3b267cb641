package ch.fendenix.tax.common.transfer.util;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Hilfsklasse zum Formatieren von Informationen, die dynamisch in den Labels eingeblendet
 * werden.
 */
public final class ExpertLabelAddOnHelper {

    private ExpertLabelAddOnHelper() {
    }

    /**
     * Macht aus den uebergebenen ExpertDisplayInfoDTO-LabelAddOns ein Array von Parametar fuer die Locale. Die Values
     * werden dabei mit dem dem LabelAddOn zugewiesenen Converter gerendered.
     *
     * @param addons Parameter, die zum Anzeigen verwendet werden:
     * @param ctx    ConverterContext fuer das Rendern der Werte
     * @return null oder array, das zu den parametern dem Locale uebergeben werden kann
     */
    public static @Nullable String[] getReplacements(@Nullable List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> addons,
        AbstractConverter.@NonNull ConverterContext ctx) {

        // A null or empty list yields null, not an empty array.
        String[] args = null;
        if (addons != null && !addons.isEmpty()) {
            args = new String[addons.size()];
            // The array follows the add-on order, so placeholder i receives the rendered value of
            // add-on i.
            for (int i = 0; i < args.length; i++) {
                ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO element = addons.get(i);

                // Each add-on renders its value with its own converter. Unlike the wizard variant,
                // no truncation or padding is applied.
                AbstractConverter<?> conv = element.getRendererAndInputValidator();
                StringBuilder s = new StringBuilder(
                    conv.getRenderedValue(element.getValue(), false, element.getOptionItems(), ctx));

                args[i] = s.toString();
            }
        }
        return args;
    }
}
