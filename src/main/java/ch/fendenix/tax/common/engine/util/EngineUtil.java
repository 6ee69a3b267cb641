package ch.fendenix.tax.common.engine.util;

import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Helpers for dot-separated model keys, where a token starting with a digit is a table row index.
 */
public final class EngineUtil {

	public static final String DMK_NOTNULL_MSG = "Data model key cannot be null.";

	// Lazily loaded from the application configuration
	private static int nextTableEntryStartIndex = 0;

	private EngineUtil() {
	}

	/**
	 * Merges a logic model key with a data model key by merging the both dmks together.
	 *
	 * @param logicModelKey
	 * 		the logic model key to merge
	 * @param dataModelKey
	 * 		the data model key to merge
	 *
	 * @return the merged key that can be found in the data model
	 */
	@Deprecated
	public static @NonNull String mergeModelKey(final @NonNull String logicModelKey, final @NonNull String dataModelKey) {
		final StringBuilder result = new StringBuilder();

		final StringTokenizer stLMK = new StringTokenizer(logicModelKey, ".");
		final StringTokenizer stDMK = new StringTokenizer(dataModelKey, ".");
		boolean inSync = true;
		// Digit tokens of the dmk are copied as row indices. Other tokens consume the next lmk
		// token, and the walk stops after the first mismatch. StringTokenizer never yields empty
		// tokens, so charAt(0) is always valid.
		while (stDMK.hasMoreTokens() && inSync) {
			final String dmkToken = stDMK.nextToken();
			if (dmkToken.charAt(0) >= '0' && dmkToken.charAt(0) <= '9') {
				if (result.length() > 0) {
					result.append(".");
				}
				result.append(dmkToken);
			}
			else if (stLMK.hasMoreTokens()) {
				final String lmkToken = stLMK.nextToken();
				inSync = dmkToken.equals(lmkToken);
				if (result.length() > 0) {
					result.append(".");
				}
				result.append(lmkToken);
			}
			else {
				inSync = false;
			}
		}
		// Remaining lmk tokens are appended, e.g. lmk "a.b.c" with dmk "a.5.b" gives "a.5.b.c".
		while (stLMK.hasMoreTokens()) {
			if (result.length() > 0) {
				result.append(".");
			}
			result.append(stLMK.nextToken());
		}
		return result.toString();
	}

	/**
	 * Merges a logic model key with a data model key by merging the both dmks together.
	 *
	 * @param logicModelKey
	 * 		the logic model key to merge
	 * @param dataModelKey
	 * 		the data model key to merge
	 *
	 * @return the merged key that can be found in the data model
	 */
	@Deprecated
	public static @NonNull String mergeModelKey(final @NonNull LMK logicModelKey, final @NonNull DMK dataModelKey) {
		return mergeModelKey(logicModelKey.toExternalForm(), dataModelKey.toExternalForm());
	}

	/**
	 * Function to check if a data model key ends with a table index.
	 *
	 * @param dataModelKey
	 * 		data model key to be analyzed
	 *
	 * @return {@code true} if the given {@code dataModelKey} ends with a table index
	 */
	@Deprecated
	public static boolean endsWithTableIndex(@Nullable final String dataModelKey) {
		if (dataModelKey == null) {
			// Logically a null key cannot end with a table index
			return false;
		}
		// take always last part
		final int i = dataModelKey.lastIndexOf('.');
		// E.g. "a.b.3" gives true. A trailing dot gives an empty last part and false.
		final String s = i < 0 ? dataModelKey : dataModelKey.substring(i + 1);
		if (s.isEmpty()) {
			return false;
		}
		return s.charAt(0) >= '0' && s.charAt(0) <= '9';
	}

	/**
	 * Remove only the last part of a dmk.
	 *
	 * @param dataModelKey
	 * 		dmk to process
	 *
	 * @return dmk without table entry index / key
	 */
	public static @NonNull String removeLastKeyPart(final @NonNull String dataModelKey) {
		if (dataModelKey == null) {
			throw new NullPointerException(DMK_NOTNULL_MSG); //$NON-NLS-1$
		}
		final int i = dataModelKey.lastIndexOf('.');
		// E.g. "a.b.3" gives "a.b", and a key without a dot gives "".
		return i < 0 ? "" : dataModelKey.substring(0, i);
	}

	/**
	 * Get only the last part of a model key.
	 *
	 * @param dataModelKey
	 * 		The key to process
	 *
	 * @return The last part of the dmk
	 */
	public static @NonNull String getLastKeyPart(final @NonNull String dataModelKey) {
		final int i = dataModelKey.lastIndexOf('.');
		return i < 0 ? dataModelKey : dataModelKey.substring(i + 1);
	}

	/**
	 * @param dataModelKey
	 * 		the key to process
	 *
	 * @return the data model key without any table indices
	 */
	@Deprecated
	public static @NonNull String removeTableIndices(final @NonNull String dataModelKey) {
		if (dataModelKey == null) {
			throw new NullPointerException(DMK_NOTNULL_MSG); //$NON-NLS-1$
		}
		final StringBuilder result = new StringBuilder();

		final StringTokenizer st = new StringTokenizer(dataModelKey, ".");
		while (st.hasMoreTokens()) {
			final String s = st.nextToken();
			// Drops every index token, e.g. "a.3.b.7" gives "a.b".
			if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
				continue;
			}
			if (result.length() > 0) {
				result.append(".");
			}
			result.append(s);
		}
		return result.toString();
	}

	/**
	 * Get the key of an outer table row entry.
	 *
	 * @param dataModelKey
	 * 		the key of an inner table row entry
	 *
	 * @return the key of the outermost table row entry of <code>dataModelKey</code> or <code>dataModelKey</code>
	 * itself, if <code>dataModelKey</code> is not an inner table row entry (i.e. a table row entry contained by an
	 * other table row entry)
	 */
	@Deprecated
	public static @NonNull String getOuterTableRowDmk(final @NonNull String dataModelKey) {
		if (dataModelKey == null) {
			throw new NullPointerException(DMK_NOTNULL_MSG); //$NON-NLS-1$
		}
		final StringBuilder result = new StringBuilder();

		final StringTokenizer st = new StringTokenizer(dataModelKey, ".");
		while (st.hasMoreTokens()) {
			final String s = st.nextToken();
			result.append(s);
			// Returns the prefix up to the first index token, e.g. "a.3.b.7.c" gives "a.3". A key
			// without an index is returned unchanged.
			if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
				if (result.length() > 0) {
					return result.toString();
				}
			}
			result.append(".");
		}
		return dataModelKey;
	}

	/**
	 * Creates the persistent key for a data model key and a template.
	 *
	 * @param persistenceKeyTemplate
	 * 		persistence key template containing hashes for table entry numbers
	 * @param dataModelKey
	 * 		data model key containing table entry numbers
	 *
	 * @return persistent key with actual table entry numbers
	 */
	@Deprecated
	public static @NonNull String convertPersistenceKey(
		@NonNull final String persistenceKeyTemplate,
		@NonNull final String dataModelKey) {
		Objects.requireNonNull(persistenceKeyTemplate);
		Objects.requireNonNull(dataModelKey);

		String persistenceKey = persistenceKeyTemplate;

		final StringTokenizer stDMK = new StringTokenizer(dataModelKey, ".");

		int sharpPos = persistenceKey.indexOf('#');
		// Each '#' is filled in order by the next digit token of the dmk, and non-digit tokens are
		// skipped. E.g. "p.#.q.#" with "a.3.b.7" gives "p.3.q.7". Surplus '#' stay in place when
		// the dmk runs out of indices.
		while (sharpPos > -1 && stDMK.hasMoreTokens()) {
			final String s = stDMK.nextToken();
			if (s.charAt(0) >= '0' && s.charAt(0) <= '9') {
				persistenceKey = persistenceKey.substring(0, sharpPos) + s + persistenceKey.substring(sharpPos + 1);
			}
			sharpPos = persistenceKey.indexOf('#');
		}
		return persistenceKey;
	}

	/**
	 * Creates the persistent key for a data model key and a template.
	 *
	 * @param persistenceKeyTemplate
	 * 		persistence key template containing hashes for table entry numbers
	 * @param dataModelKey
	 * 		data model key containing table entry numbers
	 *
	 * @return persistent key with actual table entry numbers
	 */
	public static @NonNull String convertPersistenceKey(
		@NonNull final String persistenceKeyTemplate,
		@NonNull final DMK dataModelKey) {
		return convertPersistenceKey(persistenceKeyTemplate, dataModelKey.toExternalForm());
	}

	/**
	 * Determines the index of the new entry to be added to the given table
	 * <p>
	 * In addition to the indices of the existing entries of the table, the indices of all table entries from any linked
	 * shared table are also considered for finding the next unique table index.
	 *
	 * @param dataModel
	 * 		data model resulting from operations (containing information about existing entries of the table)
	 * @param tableItem
	 * 		table item to which the new entry is to be added
	 * @param dataModelKey
	 * 		dmk identifying the table item
	 *
	 * @return an integer viewed as the index for the new table entry
	 */
	public static int getNextTableItemIndex(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		final LogicModelItem.@NonNull TableItem tableItem,
		@NonNull final String dataModelKey) {
		// The configured start index is a floor. The result is the larger of the floor and one
		// above the highest index in this table or any shared table. E.g. floor 1 with indices {1,
		// 4} and shared {7} gives 8.
		int result = getNextTableEntryStartIndex();

		int index;

		index = maxTableIndex(dataModel, (LogicModelItem)tableItem, dataModelKey);
		// strictly 'bigger than', as we cannot allow table indices to be
		// re-used
		if (result <= index) {
			result = index + 1;
		}

		for (LogicModelItem.TableItem tableItem2 : tableItem.getSharedTables()) {
			LogicModelItem sharedTableItem = (LogicModelItem)tableItem2;
			index = maxTableIndex(dataModel, sharedTableItem, dataModelKey);
			// strictly 'bigger than', as we cannot allow table indices to be
			// re-used
			if (result <= index) {
				result = index + 1;
			}
		}

		return result;
	}

	/**
	 * Determines the index of the new entry to be added to the given table
	 * <p>
	 * In addition to the indices of the existing entries of the table, the indices of all table entries from any linked
	 * shared table are also considered for finding the next unique table index.
	 *
	 * @param dataModel
	 * 		data model resulting from operations (containing information about existing entries of the table)
	 * @param tableItem
	 * 		table item to which the new entry is to be added
	 * @param dataModelKey
	 * 		dmk identifying the table item
	 *
	 * @return an integer viewed as the index for the new table entry
	 */
	public static int getNextTableItemIndex(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		final LogicModelItem.@NonNull TableItem tableItem,
		@NonNull final DMK dataModelKey) {
		return getNextTableItemIndex(dataModel, tableItem, dataModelKey.toExternalForm());
	}

	public static @Nullable String getTableDataModelKey(@NonNull final String tableEntryDMK) {
		boolean tableFound = false;
		String tableDMK = tableEntryDMK;
		// Walks back from the end and returns the key preceding the rightmost index token. E.g.
		// "a.3.b.5.c" gives "a.3.b". It returns null when there is no index or nothing precedes
		// it.
		while (!tableDMK.isEmpty()) {
			if (tableFound) {
				return tableDMK;
			}
			if (endsWithTableIndex(tableDMK)) {
				tableFound = true;
			}
			tableDMK = removeLastKeyPart(tableDMK);
		}
		return null;
	}

	/**
	 * Maps the list of PersistenceReadDTOs by their data model key templates
	 */
	public static @NonNull Map<String, PersistenceReadDTO> getMapOfPersistenceReadDTOs(
		List<PersistenceReadDTO> persistenceReadDTOs) {
		final Map<String, PersistenceReadDTO> mappedPersistenceReadDTOs = new HashMap<>();
		for (final PersistenceReadDTO dto : persistenceReadDTOs) {
			// A later DTO with the same template replaces an earlier one.
			mappedPersistenceReadDTOs.put(dto.getDataModelKeyTemplate(), dto);
		}
		return mappedPersistenceReadDTOs;
	}

	private static int getNextTableEntryStartIndex() {
		if (nextTableEntryStartIndex == 0) {
			nextTableEntryStartIndex = ApplicationConfig.getInstance().getStartIndexForUserInsertedTableEntries();
		}
		return nextTableEntryStartIndex;
	}

	private static int maxTableIndex(
		final LogicModelItem.@NonNull ProtectedMap dataModel,
		@NonNull final LogicModelItem tableItem,
		@NonNull final String dataModelKey) {
		// 0 when the table has no entry or no index set, leaving only the floor to decide.
		int result = 0;
		final String mergedName = mergeModelKey(tableItem.getName(), dataModelKey);
		final ModelItemDTO modelItemDTO = dataModel.get(mergedName);
		if (modelItemDTO != null && modelItemDTO.getValue() instanceof Set) {
			@SuppressWarnings("rawtypes")
			final Set indices = (Set)modelItemDTO.getValue();
			for (final Object indice : indices) {
				// Each index is parsed from its text form, so a non-numeric element throws
				// NumberFormatException.
				int index = Integer.parseInt(indice.toString());
				if (result < index) {
					result = index;
				}
			}
		}
		return result;
	}

	@Deprecated
	public static @NonNull Set<DMK> findRowDMKs(
		final @NonNull Map<String, ModelItemDTO> dataModel,
		final @NonNull DMK tableDMK) {
		final Set<DMK> result = new HashSet<>();
		for (final Map.Entry<String, ModelItemDTO> entry : dataModel.entrySet()) {
			final DMK rowEntryDMK = DMK.parse(entry.getKey());
			// Scans the whole data model. Collecting into a set yields each row once, however many
			// of its fields are present.
			if (tableDMK.containsChild(rowEntryDMK)) {
				final DMK tableRowDMK = rowEntryDMK.getRowDMKForTableDMK(tableDMK);
				result.add(tableRowDMK);
			}
		}
		return result;
	}

}
