/*
 * Reads values for PDF form fields from the tax data model. A PdfKey path is parsed into an LMK;
 * for table keys the current TableRow turns it into a concrete DMK, otherwise it becomes a
 * root-level DMK, and that DMK's external form is looked up in the input's data model map. resolve
 * returns the stored value, or for select items a localized option text unless localization is
 * RAW_VALUE; formatValue renders a PdfValue by its field type.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.modelitems.Table;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfForm;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.PdfValue;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.RunContext;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.TableRow;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.convert.Float2Converter;
import ch.fendenix.tax.common.transfer.dto.convert.FloatConverter;
import ch.fendenix.tax.common.transfer.dto.convert.IntConverter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataModelResolver extends AbstractResolver {

	private static final Logger LOG = LoggerFactory.getLogger(DataModelResolver.class);

	/**
	 * Affects only select-item values: raw stored value, option text, or option short text.
	 */
	public enum Localization {
		RAW_VALUE,
		LOCALIZED_TEXT,
		LOCALIZED_SHORT_TEXT,
	}

	private final @NonNull Localization localization;

	public DataModelResolver(@NonNull Localization localization) {
		super("model");
		this.localization = Objects.requireNonNull(localization);
	}

	@Nonnull
	static Pair<DMK, ModelItemDTO> getDmkModelItemDTOPair(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx, LMK lmk) {
		final Pair<DMK, ModelItemDTO> result;
		if (pdfKey.isTableKey()) {
			if (tableRow == null) {
				throw new IllegalStateException("pdfKey hat Tabellensyntax, wurde aber nicht als Table erkannt: " + pdfKey + ", page: " + page);
			}
			DMK dmk = null;

			// A mapping in the row redirects the column: with mapping A to B, the row DMK is
			// merged with B rather than A.
			final LMK mappedColumn = tableRow.getMappingFor(lmk);
			if (mappedColumn != null) {
				dmk = tableRow.getTableRowDMK().merge(mappedColumn);
			} else {
				// fallback if the compact mapping does not contain a relevant mapping for this column
				dmk = tableRow.getTableRowDMK().merge(lmk);
			}

			ModelItemDTO valueMiDTO = ctx.getInput().getDataModelMap().get(dmk.toExternalForm());
			result = Pair.of(dmk, valueMiDTO);
		} else {
			DMK dmk = lmk.toRootlevelDMK();
			ModelItemDTO valueMiDTO = ctx.getInput().getDataModelMap().get(dmk.toExternalForm());
			result = Pair.of(dmk, valueMiDTO);
		}
		return result;
	}

	@Override
	public boolean validate(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull RunContext ctx) {
		try {
			LMK lmk = new LMK(pdfKey.getPath());
			return ctx.getInput().getLogicModelItems().containsKey(lmk.toExternalForm());
		} catch (Exception e) {
			throw new IllegalArgumentException("not a valid PDFKey: " + pdfKey, e);
		}
	}

	@Override
	public @Nullable LMK tableLMK(@NonNull PdfKey pdfKey, @NonNull RunContext ctx) {
		if (!pdfKey.isTableKey()) {
			return null;
		}

		LMK lmk = new LMK(pdfKey.getPath());
		LogicModelItem lmi = ctx.getInput().getLogicModelItems().get(lmk.toExternalForm());
		if (lmi == null) {
			LOG.error("Could not find LMK: {}, {}", lmk, pdfKey);
			return null;
		}
		Table outermostTableLmi = lmi.findOutermostTableLmi();
		if (outermostTableLmi == null) {
			return null;
		}

		final LMK tableLMK = LMK.parse(outermostTableLmi.getName());
		return tableLMK;
	}

	@Override
	public @Nullable Object resolve(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfForm page, @NonNull RunContext ctx) {
		LMK lmk = new LMK(pdfKey.getPath());

		Pair<DMK, ModelItemDTO> result = getDmkModelItemDTOPair(pdfKey, tableRow, page, ctx, lmk);
		// A missing model item and one whose state is above 11 both resolve to null before the
		// stored value is read.
		if(result.getValue() == null) {
			return null;
		}
		if(result.getValue().getState() > 11) {
			return null;
		}

		// now we have the dmk
		return getValueFromDataModel(ctx, result.getKey(), result.getValue());
	}

	// ---------------------------------- formatting
	@Override
	public @NonNull String formatValue(@NonNull PdfKey pdfKey, @Nullable TableRow tableRow, @NonNull PdfValue resolvedValue, @NonNull RunContext ctx) {
		// Null values become an empty string for text, dates and unknown types, while a null
		// boolean prints the false text.
		String textValue = null;
		switch (resolvedValue.getFieldType()) {
			case TEXT:
				textValue = resolvedValue.getValue() == null ? "": String.valueOf(resolvedValue.getValue());
				break;
			case BOOLEAN:
				textValue = Boolean.TRUE.equals(resolvedValue.getValue()) ? ctx.getInput().getBooleanTrueText() : ctx.getInput().getBooleanFalseText();
				break;
			case DATE:
				// A new formatter is built on each call from the input's date pattern and current
				// locale.
				SimpleDateFormat sdf = new SimpleDateFormat(ctx.getInput().getDateFormat(), ctx.getInput().getLocalizationHelper().getCurrentLocale());
				try {
					textValue = formatAnyDateCalendar(sdf, resolvedValue.getValue());
				} catch(IllegalArgumentException e) {
					throw new IllegalArgumentException("Cannot format: " + resolvedValue, e);
				}
				break;
			case YEAR:
				// The cast requires YEAR values to be Calendar instances; only the year field is
				// printed, not month or day.
				Calendar yearValue = (Calendar)resolvedValue.getValue();
				assert yearValue != null;
				textValue = String.valueOf(yearValue.get(Calendar.YEAR));
				break;
			case INTEGER:
			case INTEGER_PRINT_ZERO:
			case DECIMAL:
			case DECIMAL_PRINT_ZERO:
				textValue = getStringNumberValue(resolvedValue);
				break;
			case UNKNOWN:
				// PdfValue gives null values the type UNKNOWN, so only non-null ones are logged
				// here.
				if(resolvedValue.getValue() != null) {
					LOG.warn("Unknown fieldType for: {}", resolvedValue);
				}
				textValue = resolvedValue.getValue() == null ? "" : String.valueOf(resolvedValue.getValue());
				break;
			default:
				break;
		}
		return textValue;
	}

	/**
	 * Accepts Date or Calendar, the two types PdfValue classifies as DATE; anything else throws,
	 * and formatValue rethrows that with the whole value in the message.
	 */
	private String formatAnyDateCalendar(@NonNull SimpleDateFormat sdf, @Nullable Object value) {
		if (value == null) {
			return "";
		}

		final Date dateValue;
		if (value instanceof Date) {
			dateValue = (Date)value;
		} else if (value instanceof Calendar) {
			dateValue = ((Calendar)value).getTime();
		} else {
			throw new IllegalArgumentException("Date object not supported: " + value);
		}

		String formatted = sdf.format(dateValue);
		return formatted;
	}

	@Nonnull
	private String getStringNumberValue(@Nonnull PdfValue formPrinterItem) {
		final Number value = (Number)formPrinterItem.getValue();
		if(PdfValue.FieldType.INTEGER == formPrinterItem.getFieldType()
			|| PdfValue.FieldType.INTEGER_PRINT_ZERO == formPrinterItem.getFieldType()) {
			// Zero is printed only for INTEGER_PRINT_ZERO, passed as the last flag; the decimal
			// branch uses the two-decimal format from Float2Converter.
			return IntConverter.getRenderValue(value, false, PdfValue.FieldType.INTEGER_PRINT_ZERO == formPrinterItem.getFieldType());
		} else if(PdfValue.FieldType.DECIMAL == formPrinterItem.getFieldType()
					 || PdfValue.FieldType.DECIMAL_PRINT_ZERO == formPrinterItem.getFieldType()) {
			return FloatConverter.getRenderedValue(value, false, Float2Converter.df_float_2);
		}

        return "";
    }

	private @Nullable Object getValueFromDataModel(@NonNull RunContext ctx, @NonNull DMK dmk, @Nullable ModelItemDTO miDTO) {
		if (miDTO == null) {
			return null;
		}
		if(miDTO.getState() >= 12) {
			return null;
		}

		// now we have a legit value
		final Object value = miDTO.getValue();

		// Sonderbehandlung für select-lists
		LMK lmk = dmk.toLMK();
		LogicModelItem lmi = ctx.getInput().getLogicModelItems().get(lmk.toExternalForm());
		if (!(lmi instanceof LogicModelItem.SelectItem)) {
			return value;
		}
		Object selectItemValue = getSelectItemValue((LogicModelItem.SelectItem)lmi, dmk, value, ctx);
		return selectItemValue;
	}

	private @Nullable Object getSelectItemValue(LogicModelItem.@NonNull SelectItem selectItem, @NonNull DMK dmk, @Nullable Object value, @NonNull RunContext ctx) {
		if (localization == Localization.RAW_VALUE) {
			// If we want the "raw" value, we don't need to localize the item
			return value;
		}

		// Option items are computed for this DMK from a protected view of the data model map, then
		// the stored value's string form is looked up for the current locale; a value with no
		// matching option resolves to null.
		OptionItemsDTO optionItems = selectItem.getOptionItems(new LogicModelItem.ProtectedMap(ctx.getInput().getDataModelMap(), false), dmk.toExternalForm());
		String optionKey = String.valueOf(value);

		final OptionItemDTO optionItemDTO = optionItems.get(optionKey, ctx.getInput().getLocalizationHelper().getCurrentLocale());
		if(optionItemDTO != null) {
			Object text = null;
			switch (localization) {
				case LOCALIZED_TEXT:
					text = optionItemDTO.getText();
					break;
				case LOCALIZED_SHORT_TEXT:
					text = optionItemDTO.getShortText();
					break;
				default:
					throw new IllegalArgumentException("localization failed: " + localization + "@" + dmk);
			}
			// Resource-key texts are translated through the localization helper; other texts are
			// returned as stored.
			if(optionItemDTO.isResourceKey()) {
				String translated = ctx.getInput().getLocalizationHelper().translate(String.valueOf(text));
				return translated;
			}
			return text;
		}
		return null;
	}
}
