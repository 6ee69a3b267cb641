package ch.fendenix.tax.common.presentation.common.util;

import java.io.Serializable;

/**
 * Sortierung einer Tabelle: die Spalte, nach der sortiert wird, und die Richtung. TableSortHelper
 * looks these up by the table's logic model key; an index below 0 leaves the table unsorted.
 */
public class TableSort implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int index;
	private final boolean asc;

	public TableSort(int index, boolean asc) {
		this.index = index;
		this.asc = asc;
	}

	public int getIndex() {
		return index;
	}

	public boolean isAsc() {
		return asc;
	}
}
