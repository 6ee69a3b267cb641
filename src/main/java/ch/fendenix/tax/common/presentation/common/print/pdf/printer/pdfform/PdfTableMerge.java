/*
 * Describes how rows of one or more mapped tables fold into a base table: for each mapped table
 * LMK it keeps a map from base-table column to mapped-table column. It can be made directly from a
 * ready map, which is wrapped read-only, or fluently. In the fluent path, Builder.beginTable opens
 * a ColumnMappingBuilder for one mapped table, withMapping adds checked column pairs, endTable
 * stores that table's map in the parent builder and returns it, and build creates the merge.
 * PdfForm files merges by getBaseTable.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.tax.common.engine.LMK;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Describes how the content of multiple tables is merged into one single base table.
 */
public class PdfTableMerge {

    private final @NonNull LMK baseTable;
    /**
     * key: mapped table; value: map with key: base column, value: mapped column
     */
    private final @NonNull Map<LMK, Map<LMK, LMK>> columMapping;

    public PdfTableMerge(@NonNull LMK baseTable, @NonNull Map<LMK, Map<LMK, LMK>> columMapping) {
        this.baseTable = Objects.requireNonNull(baseTable);
        this.columMapping = Collections.unmodifiableMap(columMapping);
    }

    /**
     * Takes the builder's outer map directly; each inner column map was already wrapped read-only
     * by withColumMapping.
     */
    private PdfTableMerge(Builder builder) {
        baseTable = Objects.requireNonNull(builder.baseTable);
        columMapping = Objects.requireNonNull(builder.columMapping);
    }

    @Override
    public String toString() {
        // Lists only the base table and the mapped table keys, not the column pairs.
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
            .append(baseTable)
            .append(columMapping.keySet())
            .build();
    }

    public @NonNull LMK getBaseTable() {
        return baseTable;
    }

    public static @NonNull  Builder newBuilder(@NonNull LMK baseTable) {
        return new Builder(baseTable);
    }

    public static @NonNull  Builder newBuilder(@NonNull String baseTableLMK) {
        // Parses the string with LMK.parse, as the other String overloads in this file do.
        return newBuilder(LMK.parse(baseTableLMK));
    }

    /**
     * @return Map with key: LMK of the mapped table and value Map with
     * key: column LMK of the base table; value: column LMK of the mapped table
     */
    public @NonNull Map<LMK, Map<LMK, LMK>> getColumMapping() {
        return columMapping;
    }

    /**
     * Fluent Builder for a PdfTableMerge
     */
    public static final class Builder {
        private final @NonNull LMK baseTable;
        private final @NonNull Map<LMK, Map<LMK, LMK>> columMapping;

        {
            // The instance initializer gives each builder its own empty map before the constructor
            // runs.
            columMapping = new HashMap<>();
        }

        public Builder(@NonNull LMK baseTable) {
            this.baseTable = Objects.requireNonNull(baseTable);
        }

        private @NonNull Builder withColumMapping(@NonNull LMK mappedTable, @NonNull Map<LMK, LMK> columnMapping) {
            // Ending a second table with the same mapped table LMK replaces the earlier column
            // map.
            columMapping.put(mappedTable, Collections.unmodifiableMap(columnMapping));
            return this;
        }

        public @NonNull ColumnMappingBuilder beginTable(@NonNull LMK mappedTable) {
            // Mappings gathered by the returned builder only reach this builder when endTable is
            // called on it.
            return new ColumnMappingBuilder(this, mappedTable);
        }

        public @NonNull ColumnMappingBuilder beginTable(@NonNull String mappedTableLMK) {
            return beginTable(LMK.parse(mappedTableLMK));
        }

        public @NonNull PdfTableMerge build() {
            return new PdfTableMerge(this);
        }

        public @NonNull List<PdfTableMerge> buildAsList() {
            // Wraps the single merge in an immutable one-element list for callers that take a list
            // of merges.
            return Collections.singletonList(build());
        }
    }

    /**
     * One can have multiple ColumnMappingBuilder for tables that should be merged into one
     */
    public static final class ColumnMappingBuilder {
        private final PdfTableMerge.@NonNull Builder builder;
        private final @NonNull LMK mappedTable;
        private final @NonNull Map<LMK, LMK> columnMapping;

        {
            columnMapping = new HashMap<>();
        }

        public ColumnMappingBuilder(PdfTableMerge.@NonNull Builder builder, @NonNull LMK mappedTable) {
            this.builder = Objects.requireNonNull(builder);
            this.mappedTable = Objects.requireNonNull(mappedTable);
        }

        public ColumnMappingBuilder withMapping(@NonNull LMK baseColumn, @NonNull LMK mappedColumn) {
            Objects.requireNonNull(baseColumn);
            Objects.requireNonNull(mappedColumn);
            // The mapped column is checked first, then the base column, each with LMK.contains. A
            // failure throws IllegalArgumentException before anything is recorded.
            if (! mappedTable.contains(mappedColumn)) {
                throw new IllegalArgumentException("mapped table does not contain mapped column: " + mappedTable + " -> " +  mappedColumn);
            }
            if (! builder.baseTable.contains(baseColumn)) {
                throw new IllegalArgumentException("base table does not contain base column: " + builder.baseTable + " -> " +  baseColumn);
            }
            // Mapping the same base column again replaces its earlier mapped column.
            columnMapping.put(baseColumn, mappedColumn);
            return this;
        }

        public ColumnMappingBuilder withMapping(@NonNull String baseColumnLMK, @NonNull String mappedColumnLMK) {
            return withMapping(LMK.parse(baseColumnLMK), LMK.parse(mappedColumnLMK));
        }

        public PdfTableMerge.Builder endTable() {
            // Returns the parent builder, so the next table can be begun or build called in the
            // same chain.
            return builder.withColumMapping(mappedTable, columnMapping);
        }
    }

}
