/*
 * Turns form display DTOs into the text a renderer prints. The public getText overloads dispatch
 * on the runtime subtype of a text item, table cell or list row. Labels return their own text for
 * the context. Value entries pass the model item's value, a readonly flag, option items and a
 * context to getRenderedValueToPrint of the item's renderer or converter. The class also keeps one
 * static application version string.
 */
package ch.fendenix.tax.common.presentation.common.print;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public final class FormRendererUtil {

    private FormRendererUtil() {}

    /**
     * A single static value shared by every caller in the process; null is read back as "".
     */
    private static String applicationVersion = null;

    public static @Nullable String getText(ExpertDisplayInfoDTO.TextItemDTO item,
        AbstractConverter.@NonNull ConverterContext ctx) {
        // Only labels and value items are handled; any other subtype, and null, falls to the
        // IllegalArgumentException.
        if (item instanceof ExpertDisplayInfoDTO.LabelDTO) {
            return getText((ExpertDisplayInfoDTO.LabelDTO) item, ctx);
        } else if (item instanceof ExpertDisplayInfoDTO.ValueItemDTO) {
            return getText((ExpertDisplayInfoDTO.ValueItemDTO) item, ctx);
        } else {
            throw new IllegalArgumentException("don't know what to do with " + item);
        }
    }

    private static @Nullable String getText(ExpertDisplayInfoDTO.LabelDTO label,
        AbstractConverter.@NonNull ConverterContext ctx) {
        return label.getText(ctx);
    }

    private static @Nullable String getText(ExpertDisplayInfoDTO.ValueItemDTO item,
        AbstractConverter.@NonNull ConverterContext ctx) {
        // Stays null when there is no model item or it is in state 12, so the renderer receives
        // null as the value.
        Object value = null;
        // a model item in state 12 is printed without its value
        if (item.getModelItem() != null && item.getModelItem().getState() != 12) {
            value = item.getModelItem().getValue();
        }
        // The context passed on is ctx.withDmk for this item's data model key, not ctx itself.
        return item.getRendererAndInputValidator().getRenderedValueToPrint(
            value,
            item.isReadonly(),
            item.getOptionItems(),
            ctx.withDmk(item.getDataModelKey()));
    }

    public static @Nullable String getText(
        ExpertDisplayInfoDTO.TableDTO.ColumnDTO col,
        ExpertDisplayInfoDTO.TableDTO.CellDTO cell,
        AbstractConverter.@NonNull ConverterContext ctx) {

        // Unlike value items, value cells check no state, so a present model item's value is
        // always passed; renderer and readonly come from the column, option items and key from the
        // cell.
        if (cell instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) {
            ExpertDisplayInfoDTO.TableDTO.ValueCellDTO valueCell = (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) cell;
            Object value = null;
            if (valueCell.getModelItem() != null) {
                value = valueCell.getModelItem().getValue();
            }
            return col.getRendererAndInputValidator().getRenderedValueToPrint(
                value,
                col.isReadonly(),
                valueCell.getOptionItems(),
                ctx.withDmk(valueCell.getDataModelKey()));
        }
        if (cell instanceof ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) {
            ExpertDisplayInfoDTO.TableDTO.LabelCellDTO labelCell = (ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) cell;
            return labelCell.getText(ctx);
        }
        // Any other cell type, including null, yields an empty string rather than an exception,
        // unlike the other overloads.
        return "";
    }

    public static @Nullable String getText(ExpertDisplayInfoDTO.ListDTO.RowDTO row,
        AbstractConverter.@NonNull ConverterContext ctx) {
        // A null row matches neither branch and throws IllegalArgumentException.
        if (row instanceof ExpertDisplayInfoDTO.ListDTO.LabelRowDTO) {
            return getText((ExpertDisplayInfoDTO.ListDTO.LabelRowDTO) row, ctx);
        }
        if (row instanceof ExpertDisplayInfoDTO.ListDTO.ValueRowDTO) {
            return getText((ExpertDisplayInfoDTO.ListDTO.ValueRowDTO) row, ctx);
        }
        throw new IllegalArgumentException("don't know what to do with " + row);
    }

    private static @Nullable String getText(ExpertDisplayInfoDTO.ListDTO.LabelRowDTO item,
        AbstractConverter.@NonNull ConverterContext ctx) {
        return item.getText(ctx);
    }

    private static @Nullable String getText(ExpertDisplayInfoDTO.ListDTO.ValueRowDTO item,
        AbstractConverter.@NonNull ConverterContext ctx) {
        // The converter comes from the row itself, and getRenderedValueToPrint always gets
        // readonly true and ctx unchanged, without withDmk.
        AbstractConverter<?> converter = item.getConverter();
        Object value = null;
        // a model item in state 11 is printed without its value
        if (item.getModelItem() != null
            && item.getModelItem().getState() != 11) {
            value = item.getModelItem().getValue();
        }
        return converter.getRenderedValueToPrint(
            value,
            true,
            item.getOptionItems(),
            ctx);
    }

    public static @NonNull String getApplicationVersion() {
        // Never returns null: an unset or null version prints as "".
        return applicationVersion == null ? "" : applicationVersion;
    }

    public static void setApplicationVersion(@Nullable String applicationVersion) {
        FormRendererUtil.applicationVersion = applicationVersion;
    }

}
