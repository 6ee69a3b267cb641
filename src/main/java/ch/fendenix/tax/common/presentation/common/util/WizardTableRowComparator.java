package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;
import ch.fendenix.tax.common.transfer.util.WizardLabelAddOnHelper;

import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comparator fuer die Zeilen von Tabellen im WizardDisplayInfoDTO
 */
public class WizardTableRowComparator implements Comparator<WizardDisplayInfoDTO.RowItemDTO> {

	private static final Logger LOG = LoggerFactory.getLogger(WizardTableRowComparator.class);

	private boolean asc = true;
	private int column = 0;
	private AbstractConverter.@NonNull ConverterContext ctx;
	/** Compares the cell values, with the collator of the current locale. */
	private final ExpertTableRowComparator values;

	/**
	 * Sorts rows by the item at index column of each row's cols. The first col of a table row is
	 * its state item, so the value columns start at index 1.
	 */
	public WizardTableRowComparator(int column, boolean asc, AbstractConverter.@NonNull ConverterContext ctx) {
		this.column = column;
		this.asc = asc;
		this.ctx = ctx;
		this.values = new ExpertTableRowComparator(column, true, ctx, null);
	}

	/**
	 * Missing cols and cols that are neither items nor labels count as null.
	 */
	@Override
	public int compare(WizardDisplayInfoDTO.RowItemDTO row1, WizardDisplayInfoDTO.RowItemDTO row2) {
		int ret = values.compareValuesAsc(getComparableValue(row1, column), getComparableValue(row2, column));
		return asc ? ret : -1 * ret;
	}

	@Nullable
	private Comparable getComparableValue(WizardDisplayInfoDTO.RowItemDTO row, int col) {
		List<WizardDisplayInfoDTO.AbstractItemDTO> cols = row.getCols();
		if (cols == null || col >= cols.size()) {
			return null;
		}
		Object item = cols.get(col);
		if (item instanceof WizardDisplayInfoDTO.ItemItemDTO) {
			return getItemValue((WizardDisplayInfoDTO.ItemItemDTO) item);
		}
		if (item instanceof WizardDisplayInfoDTO.LabelItemDTO) {
			return getLabelText((WizardDisplayInfoDTO.LabelItemDTO) item);
		}
		return null;
	}

	/**
	 * A Comparable value is used as is. Otherwise the item's rendered text is used, or toString
	 * when the item has no converter.
	 */
	private Comparable getItemValue(WizardDisplayInfoDTO.ItemItemDTO item) {
		Object value = item.getValue();
		if (value instanceof Comparable) {
			return (Comparable) value;
		}
		AbstractConverter<?> conv = item.getRendererAndInputValidator();
		if (conv == null) {
			return value == null ? null : value.toString();
		}
		return conv.getRenderedValue(value, false, item.getOptionItems(), ctx.withDmk(item.getDataModelKey()));
	}

	/**
	 * Generates the text of a given label
	 */
	private String getLabelText(WizardDisplayInfoDTO.LabelItemDTO label) {
		if (label.getName() == null) {
			return null;
		}
		try {
			return ctx.getLocalizationHelper().translate(label.getName().toString(),
				(Object[]) WizardLabelAddOnHelper.getReplacements(label.getLabelAddOns(), ctx));
		} catch (LocalizationHelper.LocalizationHelperException e) {
			LOG.warn("translation failed", e);
		}
		// just in case no localization was found
		return "";
	}

}
