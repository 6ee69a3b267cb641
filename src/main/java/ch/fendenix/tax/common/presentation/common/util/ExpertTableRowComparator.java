/*
 * Orders the rows of an expert display table by the value in one column. At the column index, each
 * row's cell is turned into a Comparable. A value cell gives its model value or a string rendered
 * by the column's converter, a label cell gives its translated text, and any other cell gives
 * null. Two such values are compared in ascending order with nulls first and strings ordered by a
 * locale collator, and the result is negated for descending order. The same column index addresses
 * both the row's value list and the columns list, so both lists must follow the same order.
 */
package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comparator fuer die Zeilen von Tabellen im ExpertDisplayInfoDTO
 */
public class ExpertTableRowComparator implements Comparator<ExpertDisplayInfoDTO.TableDTO.RowDTO> {

	private static final Logger LOG = LoggerFactory.getLogger(ExpertTableRowComparator.class);

	private boolean asc = true;
	private int column = 0;
	private AbstractConverter.@NonNull ConverterContext ctx;
	private Collator collator = null;
	private List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> columns = null;

	/**
	 * The collator is taken once, from the context's current locale, and every compare call uses
	 * it. If localization fails, the exception is rethrown unchecked, so construction fails
	 * instead of producing a comparator that has no collator.
	 */
	public ExpertTableRowComparator(int column, boolean asc, AbstractConverter.@NonNull ConverterContext ctx,
									List<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> columns) {

		this.column = column;
		this.asc = asc;
		this.ctx = ctx;
		this.columns = columns;
		try {
			this.collator = Collator.getInstance(ctx.getLocalizationHelper().getCurrentLocale());
		} catch (LocalizationHelper.LocalizationHelperException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int compare(ExpertDisplayInfoDTO.TableDTO.RowDTO row1, ExpertDisplayInfoDTO.TableDTO.RowDTO row2) {
		int ret = compareAsc(row1, row2);
		return asc ? ret : -1 * ret; // re-negating int.min wird immer int.min sein.
	}

	/**
	 * Cells that are neither value cells nor label cells count as null.
	 */
	private int compareAsc(ExpertDisplayInfoDTO.TableDTO.RowDTO row1, ExpertDisplayInfoDTO.TableDTO.RowDTO row2) {
		return compareValuesAsc(getComparableValue(row1, column), getComparableValue(row2, column));
	}

	/**
	 * Compares two cell values in ascending order: null sorts first, and two nulls are equal.
	 * WizardTableRowComparator compares its cells with it too.
	 */
	int compareValuesAsc(@Nullable Comparable value1, @Nullable Comparable value2) {
		if (value1 == null) {
			return value2 == null ? 0 : -1;
		}
		if (value2 == null) {
			return 1;
		}
		// Two strings go through the collator, so their order follows the locale and not raw char
		// codes.
		if ((value1 instanceof String) && (value2 instanceof String)) {
			return compareAsc((String) value1, (String) value2);
		}
		return compareAsc(value1, value2);
	}

	@Nullable
	private Comparable getComparableValue(ExpertDisplayInfoDTO.TableDTO.RowDTO row, int col) {
		Object item = row.getValues().get(col);
		if (item instanceof ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) {
			// A value cell needs its column, because the column's converter renders values that
			// are not Comparable themselves.
			ExpertDisplayInfoDTO.TableDTO.ColumnDTO column = columns.get(col);
			return getItemValue(column, (ExpertDisplayInfoDTO.TableDTO.ValueCellDTO) item);
		}
		if (item instanceof ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) {
			return getLabelText((ExpertDisplayInfoDTO.TableDTO.LabelCellDTO) item);
		}
		return null;
	}

	private Comparable getItemValue(ExpertDisplayInfoDTO.TableDTO.ColumnDTO col, ExpertDisplayInfoDTO.TableDTO.ValueCellDTO item) {
		ModelItemDTO modelItem = item.getModelItem();
		Object value = modelItem == null ? null : modelItem.getValue();
		if (value instanceof Comparable) {
			return (Comparable) value;
		}
		AbstractConverter conv = col.getRendererAndInputValidator();
		if (conv == null) {
			// With no converter, the value's toString is used. A missing model item or value gives
			// null, which sorts first.
			return value == null ? null : value.toString();
		}
		return conv.getRenderedValue(value, false, item.getOptionItems(), ctx);
	}

	/**
	 * Generates the text of a given label cell
	 */
	private String getLabelText(ExpertDisplayInfoDTO.TableDTO.LabelCellDTO label) {
		if (label.getKey() == null) {
			return null;
		}
		String key = label.getKey();
		List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> args = label.getLabelAddOns();
		Object[] argsArray = null;
		// An empty add-on list is passed as null, the same as having no add-ons.
		if (args != null && !args.isEmpty()) {
			argsArray = args.toArray();
		}
		try {
			return ctx.getLocalizationHelper().translate(key, argsArray);
		} catch (LocalizationHelper.LocalizationHelperException e) {
			// After a failed translation the cell compares as the empty string. The collator
			// places that before any non-empty text, but it still sorts after null cells.
			LOG.warn("translation failed", e);
		}
		// just in case no localization was found
		return "";
	}

	private int compareAsc(String value1, String value2) {
		return this.collator.compare(value1, value2);
	}

	private int compareAsc(Comparable value1, Comparable value2) {
		// Values of the same class use their own ordering. Mixed numbers are widened to double:
		// Integer 5 against Long 7 becomes 5.0 against 7.0, which gives a negative result. Any
		// other mix, such as Integer 5 against String "x", is compared by collating "5" with "x".
		if (value1.getClass().equals(value2.getClass())) {
			return value1.compareTo(value2);
		}
		if ((value1 instanceof Number) && (value2 instanceof Number)) {
			Double d1 = ((Number) value1).doubleValue();
			Double d2 = ((Number) value2).doubleValue();
			return d1.compareTo(d2);
		}
		return compareAsc(value1.toString(), value2.toString());
	}

}
