/*
 * Holds the fields of one parsed PDF template, split into page-level fields and row-slot fields
 * grouped by the table they belong to. A Builder collects the fields, creating a table's group on
 * first use, and build wraps its collections in unmodifiable views. getRowsForTable regroups one
 * table's fields by the row number read from each field name, and printers use that grouping to
 * map data rows onto numbered slots.
 */
package ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform;

import ch.fendenix.lib.pdfforms.PdfField;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.presentation.common.print.pdf.printer.pdfform.resolvers.PdfKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.annotation.concurrent.NotThreadSafe;

import org.checkerframework.checker.nullness.qual.NonNull;

@SuppressWarnings(value = { "checkstyle:RedundantModifier" })
public class PdfFieldBag {

	private final @NonNull Set<PdfField> fields;

	private final @NonNull Map<LMK, Set<PdfField>> tableFields;

	public PdfFieldBag(
			@NonNull Set<PdfField> fields,
			@NonNull Map<LMK, Set<PdfField>> tableFields) {
		// The collections are wrapped, not copied, so later changes to the passed set and map stay
		// visible through this bag.
		this.fields = Collections.unmodifiableSet(Objects.requireNonNull(fields));
		this.tableFields = Collections.unmodifiableMap(Objects.requireNonNull(tableFields));
	}

	// Also includes tables registered with no fields, since Builder.withTable creates an empty
	// group.
	public @NonNull Set<LMK> getTableLMKs() {
		return tableFields.keySet();
	}

	public Set<LMK> getTableLMKsForParent(DMK parent, Map<String, LogicModelItem> logicModel) {
		// A table counts as nested in the parent when the logic model gives it a containing table
		// with the parent's LMK. Tables with no containing table map to null and never match, and
		// a null parent throws NullPointerException.
		LMK parentLmk = Objects.requireNonNull(parent).toLMK();
		Set<LMK> entries = new HashSet<>();
		// iterates al over all tables in order to find the table which is embedded in the given parent
		for (LMK tableLmk : tableFields.keySet()) {
			LMK containingTableLMK = tableLmk.findContainingTable(logicModel)
					.map(LogicModelItem::getLMK)
					.orElse(null);
			// if the parent and the container is equal then we have a nested table
			if (tableLmk != null
					&& parentLmk.equals(containingTableLMK)) {
				entries.add(tableLmk);
			}
		}
		return entries;
	}

	public @NonNull Set<PdfField> getFieldsForTable(@NonNull LMK tableLMK) {
		Set<PdfField> pdfFields = tableFields.get(tableLMK);
		// Unlike getRowsForTable, an unknown table is an error here.
		if (pdfFields == null) {
			throw new IllegalArgumentException("Table not defined: " + tableLMK);
		} else {
			return pdfFields;
		}
	}

	public @NonNull SortedMap<Integer, Set<PdfField>> getRowsForTable(
			@NonNull LMK tableLMK,
			@NonNull RunContext ctx) {
		// note that this won't return any nested tables

		Set<PdfField> pdfFields = tableFields.get(tableLMK);
		// The TreeMap keeps slots ordered by row number. Example: fields a, b and c with rows 2, 1
		// and 2 give {1=[b], 2=[a, c]}. An unknown table yields an empty map.
		SortedMap<Integer, Set<PdfField>> results = new TreeMap<>();
		if (pdfFields == null) {
			return results;
		}
		// now for each field we need to lookup to which table row it belongs
		for (PdfField pdfField : pdfFields) {
			// Every call parses the names again and builds fresh sets, so callers can change the
			// result without touching the bag.
			PdfKey pdfKey = PdfKey.parseSimpleUri(pdfField.getName());
			int rowNum = pdfKey.getPdfRow();
			if (!results.containsKey(rowNum)) {
				results.put(rowNum, new HashSet<PdfField>());
			}
			results.get(rowNum).add(pdfField);
		}
		return results;
	}

	public @NonNull Set<PdfField> getFields() {
		return fields;
	}

	public @NonNull Map<LMK, Set<PdfField>> getTableFields() {
		return tableFields;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Builder toBuilder() {
		// The new builder gets its own copies of the field set and of each table's set, so editing
		// it leaves this bag unchanged.
		return new Builder(fields, tableFields);
	}

	@NotThreadSafe
	public static class Builder {
		private final Set<PdfField> fields;
		private final Map<LMK, Set<PdfField>> tableFields;

		private Builder() {
			this.fields = new HashSet<>();
			this.tableFields = new HashMap<>();
		}

		private Builder(@NonNull Set<PdfField> fields, Map<LMK, Set<PdfField>> tableFields) {
			this.fields = new HashSet<>(fields);
			this.tableFields = new HashMap<>();
			for (Map.Entry<LMK, Set<PdfField>> entry : tableFields.entrySet()) {
				Set<PdfField> values = new HashSet<>();
				values.addAll(entry.getValue());
				this.tableFields.put(entry.getKey(), values);
			}
		}

		/**
		 * Behaves the same as builder() and returns an empty builder.
		 */
		public static Builder dvbTaxForm() {
			return new Builder();
		}

		public Builder withField(@NonNull PdfField pdfField) {
			fields.add(pdfField);
			return this;
		}

		public Builder withTable(@NonNull LMK tableLMK) {
			// Idempotent: an existing group keeps its fields.
			if (!tableFields.containsKey(tableLMK)) {
				tableFields.put(tableLMK, new HashSet<PdfField>());
			}
			return this;
		}

		public Builder withTableField(@NonNull LMK tableLMK, @NonNull PdfField pdfField) {
			withTable(tableLMK);
			tableFields.get(tableLMK).add(pdfField);
			return this;
		}

		public PdfFieldBag build() {
			// The bag wraps this builder's live collections, so calls on the builder after build
			// also change the built bag.
			return new PdfFieldBag(fields, tableFields);
		}
	}
}
