/*
 * Resolves template keys whose path marks a table with "@", such as "a.b@.c", against the logic
 * and data models. Removing the "@" markers gives the LMK looked up in the logic model items.
 * tableLMK cuts the path after the "@" segment to name the table. resolve fetches the data model
 * item, drops items in state 12 or above, renders select items as their option text, and formats
 * numbers through the shared converters.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.Float2Converter;
import ch.fendenix.tax.common.transfer.dto.convert.IntConverter;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NestedTableResolver extends DataModelDelegateResolver {

    public static final String NESTED = "nested";
    private static final Logger LOG = LoggerFactory.getLogger(NestedTableResolver.class);

    public NestedTableResolver() {
        this(NESTED);
    }

    public NestedTableResolver(@NonNull String scheme) {
        super(scheme, new DataModelResolver(DataModelResolver.Localization.LOCALIZED_TEXT));
    }

    @Override
    public boolean validate(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull RunContext ctx) {
        // muss ein "@" im Pfad enthalten
        if (!pdfKey.getPath().contains("@")) {
            return false;
        }

        // Every "@" is removed before the lookup, so "a.b@.c" is checked as the external form of
        // the LMK "a.b.c".
        LMK lmk = getLmk(pdfKey);
        return ctx.getInput().getLogicModelItems().containsKey(lmk.toExternalForm());
    }

    @Override
    public @Nullable LMK tableLMK(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
        // A missing "@" is only logged, and only when the key also has no row; processing
        // continues with the path as it stands.
        if (!pdfKey.getUri().toString().contains("@") && !pdfKey.isTableKey()) {
            LOG.error("ERROR in PDF missing @ in : {}", pdfKey);
        }

        LMK lmk = getLmk(pdfKey);
        LogicModelItem lmi = ctx.getInput().getLogicModelItems().get(lmk.toExternalForm());
        // An LMK unknown to the logic model yields null rather than a table LMK.
        if (lmi == null) {
            LOG.error("Could not find LMK: {}, {}", lmk, pdfKey);
            return null;
        }

        // der Pfad bis und mit dem Segment mit "@" wird als tableLmk verwendet

        int atinedx = pdfKey.getPath().indexOf("@");
        // Cuts at the first "." after the "@". With "a.b@.c", atinedx is 3, the next "." is at 4, and the
        // substring is "a.b@", which gives LMK "a.b". A path ending in the "@" segment is used
        // whole.
        int dotIndex = pdfKey.getPath().indexOf(".", atinedx);
        String atTablep = dotIndex < 0 ? pdfKey.getPath() : pdfKey.getPath().substring(0, dotIndex);
        LMK tableLMK = LMK.parse(atTablep.replaceAll("@", ""));
        return tableLMK;
    }

    @Nonnull
    private LMK getLmk(@NonNull PdfKey pdfKey) {
        // Removes every "@", not just the first. validate, tableLMK and resolve all build their
        // LMK this way.
        return new LMK(pdfKey.getPath().replaceAll("@", ""));
    }

    @Override
    public @Nullable Object resolve(
        @NonNull PdfKey pdfKey,
        @Nullable TableRow tableRow,
        @NonNull PdfForm page,
        @NonNull RunContext ctx
    ) {

        Pair<DMK, ModelItemDTO> result = null;

        LMK lmk = getLmk(pdfKey);

        // Returns the data model key and the item DTO for this LMK, looked up with the key, the
        // current row and the page.
        result = DataModelResolver.getDmkModelItemDTOPair(pdfKey, tableRow, page, ctx, lmk);

        // An absent item or a state above 11 leaves the field without content;
        // getValueFromDataModel applies the same cut again as "12 and up".
        if (result.getValue() == null || result.getValue().getState() > 11) {
            return null; //for this one part the content is null
        }

        Object valueFromModel = getValueFromDataModel(ctx, result.getKey(), result.getValue());

        // Integer and Long values go through IntConverter. Any other Number, such as a Double,
        // goes through Float2Converter with df_float_2. Non-numbers, including option text, pass
        // through unchanged.
        if (valueFromModel instanceof Number) {
            if (((valueFromModel instanceof Integer) || (valueFromModel instanceof Long))) {
                return IntConverter.getRenderValue(valueFromModel, false, false);
            }
            return Float2Converter.getRenderedValue(valueFromModel, false, Float2Converter.df_float_2);
        }

        return valueFromModel;
    }


    /**
     * Returns the raw value, or, for a select item, the text of the option whose key matches the
     * value. Returns null for a missing item, a state of 12 or more, or no matching option.
     */
    private @Nullable Object getValueFromDataModel(
        @NonNull RunContext ctx,
        @NonNull DMK dmkX,
        @Nullable ModelItemDTO miDTO
    ) {
        if (miDTO == null) {
            return null;
        }
        if (miDTO.getState() >= 12) {
            return null;
        }
        Object value = miDTO.getValue();

        // select items are rendered as their option text, all others as their raw value

        String dmk = dmkX.toExternalForm();
        // Table indices are removed so the logic model item can be found, while the full data
        // model key still goes to getOptionItems.
        String lmk = EngineUtil.removeTableIndices(dmk);

        LogicModelItem lmi = ctx.getInput().getLogicModelItems().get(lmk);

        if (!(lmi instanceof LogicModelItem.SelectItem)) {
            return value;
        }

        LogicModelItem.SelectItem selectItem = (LogicModelItem.SelectItem) lmi;

        OptionItemsDTO optionItems = selectItem.getOptionItems(
            new LogicModelItem.ProtectedMap(ctx.getInput().getDataModelMap(), false),
            dmk
        );

        // Option keys are compared as strings, so a numeric value 3 looks up "3" and a null value
        // looks up "null".
        String optionKey = String.valueOf(value);

        OptionItemDTO optionItemDTO = optionItems.get(optionKey, ctx.getInput().getLocalizationHelper().getCurrentLocale());

        if (optionItemDTO != null) {
            Object text = optionItemDTO.getText();
            // An option text that is a resource key is translated in the current localization; any
            // other text is returned as stored.
            if (optionItemDTO.isResourceKey()) {
                String translated = ctx.getInput().getLocalizationHelper().translate(String.valueOf(text));
                return translated;
            }
            return text;
        }
        // A value with no matching option renders as nothing, not as its raw value.
        return null;
    }
}
