/*
 * Applies stored column sorts, in place, to the tables of a wizard display or an expert display.
 * Sorts are looked up per table by the table's logic model key. A table is left unchanged if it
 * has no rows, has no sort entry or has a column index outside its range. Expert tables are sorted
 * with ExpertTableRowComparator and wizard tables with WizardTableRowComparator, each built from
 * the sort's column index, direction and converter context.
 */
package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.convert.AbstractConverter;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Helper Klasse zum Sortieren der Rows einer Tabelle
 */
public final class TableSortHelper {

	private TableSortHelper() {
		// Utility Class
	}

	public static void sortTables(Map<String, TableSort> tableSorts, WizardDisplayInfoDTO diDTO, AbstractConverter.@NonNull ConverterContext ctx) {
		if (diDTO == null || diDTO.getFormItemDTO().getChildren() == null) {
			return;
		}
		// Only direct children of the form item are visited; tables nested deeper down are not
		// sorted here.
		for (Object child : diDTO.getFormItemDTO().getChildren()) {
			if (child instanceof WizardDisplayInfoDTO.TableItemDTO) {
				sortTable((WizardDisplayInfoDTO.TableItemDTO) child, ctx, tableSorts);
			}
		}
	}

	public static void sortTables(Map<String, TableSort> tableSorts, ExpertDisplayInfoDTO diDTO, AbstractConverter.@NonNull ConverterContext ctx) {
		if (diDTO == null) {
			return;
		}
		for (Object child : diDTO.getItems()) {
			if (child instanceof ExpertDisplayInfoDTO.TableDTO) {
				sortTable((ExpertDisplayInfoDTO.TableDTO) child, ctx, tableSorts);
			}
		}
	}

	public static void sortTable(ExpertDisplayInfoDTO.TableDTO table, AbstractConverter.@NonNull ConverterContext ctx, Map<String, TableSort> sorts) {
		if (table.getAllRows() == null || table.getAllRows().isEmpty()) {
			return;
		}
		TableSort tableSort = sorts.get(table.getLogicModelKey());
		if (tableSort == null || tableSort.getIndex() < 0 || tableSort.getIndex() >= table.getInputColumns().size()) {
			return;
		}
		ExpertDisplayInfoDTO.TableDTO.ColumnDTO col = (ExpertDisplayInfoDTO.TableDTO.ColumnDTO) table.getInputColumns().get(tableSort.getIndex());
		// The stored index counts input columns, but the comparator indexes rows by all columns.
		// The column's position in the full list is therefore found by equality; for example,
		// input column 1 might be position 3 among all columns.
		int allColumnsIndex = 0;
		Iterator<ExpertDisplayInfoDTO.TableDTO.ColumnDTO> it = table.getAllColumns().iterator();
		while ( it.hasNext() && ! it.next().equals(col) ) {
		    allColumnsIndex++;
		}
		ExpertTableRowComparator comp = new ExpertTableRowComparator(allColumnsIndex,
			tableSort.isAsc(), ctx, table.getAllColumns());
		// All three row lists are sorted with the same comparator, so they end up in the same
		// order. Collections.sort is stable, so rows whose cells compare equal keep their relative
		// order.
		Collections.sort(table.getAllRows(), comp);
		Collections.sort(table.getInputRows(), comp);
		Collections.sort(table.getPrintRows(), comp);
	}

	public static void sortTable(WizardDisplayInfoDTO.TableItemDTO table, AbstractConverter.@NonNull ConverterContext ctx, Map<String, TableSort> sorts) {
		if (table.getRows() == null || table.getRows().isEmpty()) {
			return;
		}
		TableSort tableSort = sorts.get(table.getLogicModelKey());
		// For wizard tables the index is checked against the column count and then passed to the
		// comparator unchanged.
		if (tableSort == null || tableSort.getIndex() < 0 || tableSort.getIndex() >= table.getCntCols()) {
			return;
		}
		WizardTableRowComparator comp = new WizardTableRowComparator(tableSort.getIndex(), tableSort.isAsc(), ctx);
		Collections.sort(table.getRows(), comp);
	}

}
