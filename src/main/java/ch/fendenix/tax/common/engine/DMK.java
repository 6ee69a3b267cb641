package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.failure.NotYetImplementedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jetbrains.annotations.Contract;

/**
 * Data-Model-Key an object used to reference a place (={@link ModelItemDTO}) in the data model.<br>
 * <br>
 * Similar to a {@link LMK} in the logic-model.<br>
 * <br>
 * An DMK has a String form, eg: <code>part1.part2.part3</code>
 * <br>
 *
 * An DMK can point to one of 3 different types of places in the data-model:<br>
 * <ul>
 *   <li>a &quot;normal&quot; field, eg: custom_basic_info.first_name</li>
 *   <li>a &quot;normal&quot; field inside a table, eg: tab_1.col_1.18.ags</li>
 *   <li>a &quot;row DMK&quot; in the data-model, eg: tab_1.col_1.18 (to address the row in the table).</li>
 * </ul>
 *
 * <b>Legal DMKs:</b>
 * <ul>
 * <li>field.custom_basic_info.first_name</li>
 * <li>table.tab_1.col_1.18.ags</li>
 * </ul>
 *
 */
public class DMK implements Serializable, Comparable<DMK> {

	/**
	 * Serialized form covers externalForm and parts; changing either field changes the stream
	 * layout.
	 */
	private static final long serialVersionUID = 3067414455458680892L;

	@SuppressWarnings({ "CanBeFinal", "unused" })
	private static final String PART_SEPARATOR = ".";
	/**
	 * Regex for String.split, so the dot is escaped; PART_SEPARATOR is the literal used for
	 * joining.
	 */
	private static final String PART_SPLITTER = "\\.";

	/**
	 * Part names start with a letter or underscore, then letters, digits or underscores; \p{Alpha}
	 * is ASCII-only by default.
	 */
	private static final Pattern DMK_PART_PATTERN = Pattern.compile("^[_\\p{Alpha}][\\p{Alpha}0-9_]*$");
	/**
	 * Digits only; Long.parseLong throws for values beyond long range, and the String constructor
	 * rethrows that as IllegalArgumentException.
	 */
	private static final Pattern DMK_ROWNUM_PATTERN = Pattern.compile("^\\d+$");

	private static final Entry[] NO_ENTRIES = new Entry[0];

	private final @NonNull String externalForm;

	private final @NonNull Entry[] parts;

	/**
	 * Declared after NO_ENTRIES, because parse("") returns that array during static init; ROOT has
	 * no parts and external form "".
	 */
	public static final @NonNull DMK ROOT = parse("");

	public static final long MIN_ALLOWED_ROW_NUM = 0;

	public static class Entry implements Serializable, Comparable<Entry> {
		private static final long serialVersionUID = 919149049680266787L;

		private final @NonNull String name;
		private final @Nullable Long rowNum;

		Entry(@NonNull String name) {
			this(name, null);
		}

		Entry(@NonNull String name, @Nullable Long rowNum) {
			Objects.requireNonNull(name);
			if (!DMK_PART_PATTERN.matcher(name).matches())
				throw new IllegalArgumentException("Not a valid part name: >" + name + "<");
			// Row numbers may be absent (plain field) but never below 0.
			if (rowNum != null && rowNum < MIN_ALLOWED_ROW_NUM)
				throw new IllegalArgumentException(
					"rownum must be >= " + MIN_ALLOWED_ROW_NUM + ", part: " + name + ", rownum was: " + rowNum);
			this.name = Objects.requireNonNull(name);
			this.rowNum = rowNum;
		}

		public @NonNull String getName() {
			return name;
		}

		public @Nullable Long getRowNum() {
			return rowNum;
		}

		/**
		 * Entry is a table row reference eg: field.xyz.123
		 */
		public boolean isTableRow() {
			return rowNum != null;
		}

		/**
		 * Entry is a field reference eg: field.xyz
		 */
		public boolean isField() {
			return !isTableRow();
		}

		public @NonNull String toExternalForm() {
			// for no row: fieldname
			// for field in row: fieldname.rowNum
			// there is NO row classifier (neither "field."/"table." need to be present)
			if (isField())
				return name;
			// A row entry renders as name plus row, e.g. col_1 with 18 gives "col_1.18".
			return name + "." + rowNum;
		}

		@Override
		public String toString() {
			ToStringBuilder tsb = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
			tsb.append(name);
			if (isTableRow()) {
				tsb.append(rowNum);
			}
			return tsb.toString();
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;
			if (obj == this)
				return true;
			if (!getClass().equals(obj.getClass()))
				return false;
			Entry rhs = (Entry) obj;
			return new EqualsBuilder().append(this.name, rhs.name).append(this.rowNum, rhs.rowNum).isEquals();
		}

		@Override
		public int hashCode() {
			return new HashCodeBuilder().append(name).append(rowNum).toHashCode();
		}

		/**
		 * CompareToBuilder ranks a null rowNum below any number, so a plain field sorts before a
		 * row entry of the same name.
		 */
		@Override
		public int compareTo(@NonNull Entry o) {
			return new CompareToBuilder()
				.append(this.name, o.name)
				.append(this.rowNum, o.rowNum).toComparison();
		}
	}

	/**
	 * Stores the array without copying; every caller in this class passes a fresh array from
	 * copyOf or a new array.
	 */
	private DMK(@NonNull Entry[] parts) {
		externalForm = joinParts(parts);
		this.parts = parts;
	}

	@SuppressWarnings("AutoBoxing")
	public DMK(@NonNull String dmk) {
		Objects.requireNonNull(dmk);
		try {
			// externalForm is rebuilt from the parsed parts, so equals and hashCode agree with
			// DMKs built via append or toTableRow.
			this.parts = parseParts(dmk);
			this.externalForm = joinParts(this.parts);
		} catch (RuntimeException rte) {
			throw new IllegalArgumentException("Not a valid DMK: >" + dmk + "<", rte);
		}
	}

	@SuppressWarnings("CodeBlock2Expr")
	@Contract("null -> null; !null -> !null")
	public static @Nullable DMK parse(final @Nullable String dmkString) {
		if (dmkString == null)
			return null;
		return new DMK(dmkString);
	}

	private static String joinParts(@NonNull Entry[] parts) {
		StringBuilder bld = new StringBuilder();
		for (Entry part : parts) {
			if (bld.length() > 0) {
				bld.append(DMK.PART_SEPARATOR);
			}
			bld.append(part.toExternalForm());
		}
		return bld.toString();
	}

	private static Entry[] parseParts(@NonNull String dmk) {
		if (dmk.isEmpty())
			return NO_ENTRIES;
		// Needed because String.split drops trailing empty strings, so "a.b." would otherwise
		// parse like "a.b".
		if (dmk.endsWith(DMK.PART_SEPARATOR))
			throw new IllegalArgumentException("DMK ending in '" + DMK.PART_SEPARATOR + "' is not allowed: " + dmk);
		String[] partNames = dmk.split(PART_SPLITTER);
		if (partNames.length == 0)
			throw new IllegalArgumentException("No parts in DMK???: " + dmk);
		// A number needs a preceding name to attach to; this guarantees entries is non-empty when
		// the first row number is seen.
		if (DMK_ROWNUM_PATTERN.matcher(partNames[0]).matches())
			throw new IllegalArgumentException("DMK must start with Text (not numbers!)" + dmk);

		final ArrayList<Entry> entries = new ArrayList<>(partNames.length);
		for (String name : partNames) {
			// An empty part (from "a..b" or a leading dot) matches neither pattern and ends in the
			// exception below.
			if (DMK_PART_PATTERN.matcher(name).matches()) {
				// plain name
				entries.add(new Entry(name));
			} else if (DMK_ROWNUM_PATTERN.matcher(name).matches()) {
				// row number, update last field inserted
				if (entries.get(entries.size() - 1).isTableRow()) {
					throw new IllegalArgumentException("DMK must not contain to numbers in a row: " + dmk);
				}
				final int lastFieldPos = entries.size() - 1;
				final Entry entry = entries.get(lastFieldPos);
				if (entry.isTableRow()) {
					throw new IllegalArgumentException("Two row numbers in a row for: " + dmk + "@" + name);
				}
				final long rowNum = Long.parseLong(name);
				// A row number is folded into the preceding name, e.g. "tab_1.col_1.18.ags" gives
				// entries col_1 with 18 and ags.
				entries.set(lastFieldPos, new Entry(entry.getName(), rowNum));
			} else {
				throw new IllegalArgumentException("DMK part does not match any pattern: " + dmk + "@" + name);
			}
		}
		return entries.toArray(NO_ENTRIES);
	}

	public static DMK root() {
		return ROOT;
	}

	/**
	 * @return this + entry
	 */
	public @NonNull DMK append(@NonNull Entry entry) {
		Entry[] newParts = Arrays.copyOf(parts, parts.length + 1);
		newParts[newParts.length - 1] = entry;
		return new DMK(newParts);
	}

	/**
	 * @return this + entry
	 */
	public @NonNull DMK append(@NonNull String entryName) {
		return append(new Entry(entryName, null));
	}

	/**
	 * For/On "rownum" DMKs (ends with ".7", aka DMK pointing at the whole row, eg: ANBG_1.13), this method returns a new
	 * DMK with a new rownum.<br>
	 * Eg: tab1.field1.13.toTableRow(3) =&gt; tab_1.field1.3
	 *
	 * @param rowNum new row number.
	 * @return a DMK with a new rowNumber
	 */
	public @NonNull DMK toTableRow(final long rowNum) {
		// Replaces or adds the row number on the last part, e.g. tab_1.col_1.18 with 3 gives
		// tab_1.col_1.3; ROOT has no last part and throws.
		if (rowNum < MIN_ALLOWED_ROW_NUM)
			throw new IllegalArgumentException("rowNum not allowed: " + rowNum);
		final String lastPartName = parts[parts.length - 1].getName();
		return getParent() // strip last row number
			.append(new Entry(lastPartName, rowNum));
	}

	/**
	 * @return the parent DMK (= DMK &quot;without&quot; last part)
	 */
	public @NonNull DMK getParent() {
		if (isRoot())
			throw new IllegalArgumentException("A root DMK does not have a parent");
		// A single-part DMK's parent is the shared ROOT instance.
		if (isToplevel())
			return ROOT;
		return new DMK(Arrays.copyOf(parts, parts.length - 1));
	}

	public boolean isToplevel() {
		return parts.length == 1;
	}

	public boolean isFlat() {
		for (Entry part : this.parts) {
			if (part.isTableRow())
				return false;
		}
		return true;
	}

	public boolean isRoot() {
		return parts.length == 0;
	}

	public boolean isRowDMK() {
		return !isRoot() && parts[parts.length - 1].isTableRow();
	}

	/**
	 * Returns the row number, if this DMK is a "row" dmk (ie a dmk ending with a number).
	 */
	public long getRowNum() {
		if (!isRowDMK())
			throw new IllegalArgumentException("This DMK is no table row: " + this);
		final Entry part = parts[parts.length - 1];
		return Objects.requireNonNull(part.rowNum, "this entry is no row: " + part.name);
	}

	/**
	 * Find the innermost row-DMK if this is a DMK of a column. If it's a DMK of a row (=&gt; isRowDMK) it returns this).<br>
	 * Can find the row of e.g. <pre>tab_1.table.8.column.field</pre>: <pre>tab_1.table.8</pre>
	 *
	 * @return the (one and only) row or null, if row could not be found
	 */
	public @Nullable DMK findInnermostTableRowDMK() {
		// Scans from the end, e.g. t.a.1.b.2.c gives t.a.1.b.2, while the outermost search gives
		// t.a.1.
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].isTableRow()) {
				return new DMK(Arrays.copyOf(parts, i + 1));
			}
		}
		return null;
	}

	/**
	 * Find the outermost row-DMK if this is a DMK of a column. If it's a DMK of a row (=&gt; isRowDMK) it returns this).<br>
	 * Can find the row of e.g. <pre>tab_1.table.8.column.field</pre>: <pre>tab_1.table.8</pre>
	 *
	 * @return the (one and only) row or null, if row could not be found
	 */
	public @Nullable DMK findOutermostTableRowDMK() {
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].isTableRow()) {
				return new DMK(Arrays.copyOf(parts, i + 1));
			}
		}
		return null;
	}

	/**
	 * Row numbers are dropped, e.g. tab_1.col_1.18.ags gives LMK tab_1.col_1.ags.
	 */
	public LMK toLMK() {
		if (isRoot())
			throw new NotYetImplementedException("Maybe introduce a root level LMK?");
		final StringBuilder bld = new StringBuilder();
		for (Entry part : parts) {
			if (bld.length() != 0)
				bld.append(PART_SEPARATOR);
			bld.append(part.getName());
		}
		return new LMK(bld.toString());
	}

	/**
	 * Returns the row-dmk for this dmk inside the given table dmk.<br>
	 * Eg.<br>
	 * <ul>
	 * <li>anbg.tab_1.0.col_1 =&gt; anbg.tab_1.0 (anbg.tab_1)</li>
	 * <li>anbg.tab_1 =&gt; ERROR (anbg.tab_1)</li>
	 * </ul>
	 */
	public @NonNull DMK findRowInTable(@NonNull DMK tableDMK) {
		if (!tableDMK.containsChild(this))
			throw new IllegalArgumentException("TableDMK " + tableDMK + " does not contain " + this);
		// containsChild guarantees this has at least as many parts, e.g. table anbg.tab_1 and
		// anbg.tab_1.0.col_1 give anbg.tab_1.0.
		final int tableRowPartsCount = tableDMK.parts.length;
		DMK tableRowDMK = new DMK(Arrays.copyOf(this.parts, tableRowPartsCount));
		return tableRowDMK;
	}

	/**
	 * @deprecated use {@link #findRowInTable(DMK)}
	 */
	@Deprecated
	public @NonNull DMK getRowDMKForTableDMK(@NonNull DMK tableDMK) {
		return findRowInTable(tableDMK);
	}

	/**
	 * Builds a DMK from the parts of the given LMK, taking over the row numbers of this DMK part by part.
	 */
	public DMK merge(@NonNull LMK lmk) {
		// merge zweier zusammengewürfelter listen....
		final String[] lmkParts = lmk.getParts();
		// Names come from the LMK and row numbers from this DMK by position, e.g. a.1.b.2 merged
		// with a.b.c gives a.1.b.2.c; parts beyond the LMK length are dropped.
		final int maxLen = Math.min(this.parts.length, lmkParts.length);
		final Entry[] merged = new Entry[lmkParts.length];
		for (int i = 0; i < maxLen; i++) {
			merged[i] = new Entry(lmkParts[i], this.parts[i].rowNum);
		}
		for (int i = maxLen; i < lmkParts.length; i++) {
			merged[i] = new Entry(lmkParts[i], null);
		}
		return new DMK(merged);
	}

	/**
	 * Finds all Sets of row DMKs in the data-model for which this DMK applies.<br>
	 *
	 * @return all row DMKs for this DMK, or an empty Optional, if the data-model holds no value for this DMK.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "AutoBoxing" })
	public @NonNull Optional<Set<DMK>> findRowDMKs(@NonNull Map<String, ModelItemDTO> dataModel) {
		Objects.requireNonNull(dataModel);
		final Object tableValue = dataModel.getOrDefault(toExternalForm(), new ModelItemDTO(null)).getValue();
		if (tableValue == null)
			return Optional.empty();
		// The table entry's value must be a Set of row-number strings, e.g. tab_1 holding
		// {"0","3"} yields tab_1.0 and tab_1.3; any other type or a non-numeric string throws.
		final Set<String> tableRowDMKs = (Set<String>) tableValue;
		final Set<DMK> result =
			tableRowDMKs.stream()
				.map(Long::parseLong)
				.map(this::toTableRow)
				.collect(Collectors.toSet());
		return Optional.of(result);
	}

	@Override
	public int compareTo(@NonNull DMK o) {
		final int partsCount = Math.min(this.parts.length, o.parts.length);
		for (int i = 0; i < partsCount; i++) {
			int cmp = this.parts[i].compareTo(o.parts[i]);
			if (cmp != 0)
				return cmp;
		}
		// On a common prefix the shorter DMK sorts first, e.g. a before a.b.
		return Integer.compare(this.parts.length, o.parts.length);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o == null || !getClass().equals(o.getClass()))
			return false;
		DMK other = (DMK) o;
		return this.externalForm.equals(other.externalForm);
	}

	@Override
	public int hashCode() {
		return externalForm.hashCode();
	}

	public @NonNull String toExternalForm() {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append('.');
			Entry part = parts[i];
			sb.append(part.toExternalForm());
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append(externalForm)
			.toString();
	}

	/**
	 * Natural &quot;is-a-child-of&quot; relation where the row suffix of the last part of <tt>this</tt> is substituted
	 * by a wildcard for comparison.
	 *
	 * @param otherDMK the DMK to check for being a child. Can actually be inside <tt>this</tt> through nested tables.
	 * @return true if <tt>otherDMK</tt> is inside <tt>this</tt>
	 */
	public boolean containsChild(@NonNull DMK otherDMK) {
		// ROOT contains every non-root DMK because the loop below is skipped; ROOT does not
		// contain itself.
		if (this.isRoot() && otherDMK.isRoot())
			return false;
		if (otherDMK.parts.length < this.parts.length)
			return false;
		for (int i = 0; i < this.parts.length; i++) {
			final Entry thisPart = this.parts[i];
			final Entry otherPart = otherDMK.parts[i];
			if (i < this.parts.length - 1) {
				// all parts which are not the last part, must be equal
				if (!thisPart.equals(otherPart))
					return false;
				continue;
			}
			// last part must either:
			// a) be equal, and otherPart must be longer
			// b) thisPart must be a "normal" part and otherPart a "row" part of the same name (=> wildcard!)
			if (thisPart.isTableRow() || !otherPart.isTableRow()) {
				final boolean otherDMKIsChild = thisPart.equals(otherPart)
					&& otherDMK.parts.length > this.parts.length;
				return otherDMKIsChild;
			}
			return thisPart.getName().equals(otherPart.getName());
		}
		return true;
	}

	/**
	 * Gets a {@link ModelItemDTO} for this DMK from a data model.
	 *
	 * @param dataModel to get field from
	 *
	 * @return ModelItemDTO
	 */
	@SuppressWarnings("UnusedDeclaration")
	public @NonNull Optional<ModelItemDTO> modelItem(@NonNull Map<String, ModelItemDTO> dataModel) {
		return Optional.ofNullable(dataModel.get(toExternalForm()));
	}

	/**
	 * Returns the value for this DMK in the dataModel.
	 */
	public @NonNull Optional<Object> modelValue(@NonNull Map<String, ModelItemDTO> dataModel) {
		// A null value yields an empty Optional, same as a missing key.
		return modelItem(dataModel).map(ModelItemDTO::getValue);
	}

}
