/*
 * Represents one row of a table being printed: the row's DMK together with a mapping from base
 * column LMKs to the columns that replace them in that row. Rows sort by their DMK alone, so two
 * rows with equal DMKs but different mappings compare as equal.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class TableRow implements Comparable<TableRow> {
	private final @NonNull DMK tableRowDMK;
	private final @NonNull Map<LMK, LMK> tableMergeColumnMappings;

	public TableRow(@NonNull DMK dmk, @NonNull Map<LMK, LMK> mappings) {
		this.tableRowDMK = Objects.requireNonNull(dmk);
		this.tableMergeColumnMappings = Objects.requireNonNull(mappings);
	}

	@Override
	public int compareTo(@NonNull TableRow o) {
		return getTableRowDMK().compareTo(o.getTableRowDMK());
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(tableRowDMK)
				.append(tableMergeColumnMappings.size())
				.build();
	}

	public @NonNull DMK getTableRowDMK() {
		return tableRowDMK;
	}

	public @NonNull Map<LMK, LMK> getTableMergeColumnMappings() {
		return tableMergeColumnMappings;
	}

	/**
	 * Returns null when the column has no mapping; DataModelResolver then merges the base column
	 * itself into the row DMK instead.
	 */
	public @Nullable LMK getMappingFor(@NonNull LMK baseColumn) {
		return tableMergeColumnMappings.get(baseColumn);
	}
}
