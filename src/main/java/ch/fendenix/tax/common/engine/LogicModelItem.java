package ch.fendenix.tax.common.engine;

import ch.fendenix.tax.common.engine.modelitems.Bool;
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.modelitems.Table;
import ch.fendenix.tax.common.engine.modelitems.Text;
import ch.fendenix.tax.common.engine.modelitems.Value;
import ch.fendenix.tax.common.engine.persistence.PersistenceHint;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;
import ch.fendenix.tax.common.transfer.dto.MessageItemDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceReadDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceWriteDTO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all entries in the logic model.
 */
public abstract class LogicModelItem implements ModelChangeListener {

	private static final Logger LOG = LoggerFactory.getLogger(LogicModelItem.class);
	/**
	 * Read once when the class loads, so a later change to the application configuration does not
	 * switch how persistence writes are keyed.
	 */
	private static final boolean USING_PKEY_FOR_PWRITES = ApplicationConfig.getInstance().isUsingPKeysForPWrites();

	private static final String TABLE_INDEX_PLACEHOLDER = ".#";
	/**
	 * Splitting a path on this pattern drops each table index shape, e.g. "tab.#.field" splits
	 * into "tab" and ".field", which join to "tab.field".
	 */
	private static final Pattern TABLE_SPLITTER = Pattern.compile(TABLE_INDEX_PLACEHOLDER);

	public enum ImportProfile {
		IMPORT_NO_CASE, IMPORT_EMPTY_CASE_ONLY, IMPORT_ALL_CASES
	}

	public enum ProcessingHint {
		SIMPLE_VALUE,
		FILE,
		CUSTOM
	}

	/**
	 * fuer alle LMIs, die ein OptionItems-Objekt zurueckliefern kann (sprich: Combo-Box-LMIs)
	 */
	public interface SelectItem {
		/**
		 * liefert die OptionItems dieses LMI fuer den gegebenen dataModelKey.
		 */
		OptionItemsDTO getOptionItems(ProtectedMap dataModel, String dataModelKey);

		/**
		 * liefert true, wenn dieser LMI eine Tabelleneintraege referenziert
		 */
		boolean hasTableOption();
	}

	/**
	 * fuer alle LMIs, die ein Option-Item darstellen (sprich: Radio-Button-LMIs/Option-LMIs)
	 */
	public interface PreselectionItem {
		/**
		 * Markierung eines Options Items als Preselection.
		 */
		boolean isPreselectionItem();
	}

	/**
	 * Alle LMIs, die ein Feld bzw. Tabelle enthalten oder enthalten koennen, die von anderen Tabellen verwendet werden
	 * sollen
	 */
	public interface TableItem {
		/**
		 * Zum Referenzieren von Tabellen von anderen Tabellen aus.
		 * @param sharedTable
		 */
		void addSharedTable(TableItem sharedTable);

		Collection<TableItem> getSharedTables();

		void addTableEventListener(final TableEventListener listener);

		Collection<TableEventListener> getTableEventListeners();

		List<LogicModelItem> getChildren();

		/**
		 * Interface zum Watchen auf Tabellen.
		 */
		public interface TableEventListener {
			/**
			 * wird aufgerufen, wenn ein neuer Tabelleneintrag (Index) hinzugefuegt wurde.
			 *
			 * @param lmi
			 * @param dataModel
			 * @param tableDMK
			 * @param index
			 */
			void onTableEntryAdd(LogicModelItem lmi, ProtectedMap dataModel, String tableDMK, String index);

			/**
			 * wird aufgerufen, wenn ein Tabelleneintrag (Index) entfernt wurde.
			 *
			 * @param lmi
			 * @param dataModel
			 * @param tableDMK
			 * @param index
			 */
			void onTableEntryRemove(LogicModelItem lmi, ProtectedMap dataModel, String tableDMK, String index);

			/**
			 * wird in {@link LogicModelItem#deleteSubValues} aufgerufen, wenn ein Wert innerhalb einer Tabelle
			 * geloescht wird.
			 *
			 * @param lmi
			 * @param dataModel
			 * @param oldDTO    der bisherige Wert, kann null sein
			 * @param tableDMK
			 */
			void onTableValueRemove(LogicModelItem lmi, ProtectedMap dataModel, ModelItemDTO oldDTO, String tableDMK);
		}

	}

	@NonNull
	private String name;
	/**
	 * Holds a placeholder text until initializeLogicModel has run.
	 */
	@NonNull
	private String nameWithTableIndexShapes = "VALID_AFTER_initializeLogicModel()";
	@Nullable
	private final List<LogicModelItem> children;
	@Nullable
	private LogicModelItem parent = null;
	@NonNull
	private final Set<ModelChangeListener> modelChangeListeners = new HashSet<>();
	@NonNull
	private final List<Validator> validators = new ArrayList<>();
	@NonNull
	private final List<String> persistenceKeyTemplates;
	@Nullable
	private Module previousItem = null;
	@Nullable
	private Module nextItem = null;
	private final boolean readonly;
	@NonNull
	private ImportProfile importProfile;
	private final boolean readonlyIfTransparent;
	private final boolean inBarcode;
	private final PersistenceHint<?> persistenceHint;

	/**
	 * @deprecated use version with persistenceHint parameters
	 */
	@Deprecated
	protected LogicModelItem(
		@NonNull String name,
		@Nullable List<LogicModelItem> children,
		@Nullable String persistenceKeyTemplate,
		boolean readonly,
		@Nullable String importProfile,
		boolean readonlyIfTransparent,
		boolean barcode) {
		this(name, children, persistenceKeyTemplate, readonly, importProfile, readonlyIfTransparent, barcode,
			new SimpleValuePersistenceHint()
		);
	}

	/**
	 * Sets this item as parent of each child. persistenceKeyTemplate is a comma separated list,
	 * e.g. "a.#, b.#" gives "a.#" and "b.#".
	 */
	protected LogicModelItem(
		@NonNull String name,
		@Nullable List<LogicModelItem> children,
		@Nullable String persistenceKeyTemplate,
		boolean readonly,
		@Nullable String importProfile,
		boolean readonlyIfTransparent,
		boolean barcode,
		@NonNull PersistenceHint<?> persistenceHint) {
		this.name = Objects.requireNonNull(name);
		this.children = children;
		if (children != null) {
			for (LogicModelItem lmi : children) {
				lmi.parent = this;
			}
		}
		this.persistenceKeyTemplates = new ArrayList<>();
		if (persistenceKeyTemplate != null) {
			// aus persistenceKeyTemplate werden mehrere einträge in der persistenceKeyTemplates list (csv->list)
			StringTokenizer tokenizer = new StringTokenizer(persistenceKeyTemplate, ",");
			while (tokenizer.hasMoreTokens()) {
				persistenceKeyTemplates.add(tokenizer.nextToken().trim());
			}
		}
		this.readonly = readonly;
		this.readonlyIfTransparent = readonlyIfTransparent;
		this.inBarcode = barcode;

		// Case-insensitive: any value containing "emptycase" selects IMPORT_EMPTY_CASE_ONLY,
		// exactly "true" selects IMPORT_ALL_CASES, anything else or null keeps IMPORT_NO_CASE.
		this.importProfile = ImportProfile.IMPORT_NO_CASE;
		if (importProfile != null) {
			importProfile = importProfile.toLowerCase();
			if (importProfile.contains("emptycase")) {
				this.importProfile = ImportProfile.IMPORT_EMPTY_CASE_ONLY;
			} else if ("true".equals(importProfile)) {
				this.importProfile = ImportProfile.IMPORT_ALL_CASES;
			}
		}

		this.persistenceHint = Objects.requireNonNull(persistenceHint);
	}

	@Override
	@NonNull
	public final String getName() {
		return this.name;
	}

	@NonNull
	public final LMK getLMK() {
		return LMK.parse(name);
	}

	// returns the name prefixed by the item path including the table index shapes '.#'
	public final @NonNull String getNameWithTableIndexShapes() {
		return this.nameWithTableIndexShapes;
	}

	public final @Nullable LogicModelItem getParent() {
		return parent;
	}

	public final @Nullable List<LogicModelItem> getChildren() {
		return children;
	}

	public final @Nullable Module getPreviousItem() {
		return previousItem;
	}

	public final @Nullable Module getNextItem() {
		return nextItem;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public boolean isReadonlyIfTransparent() {
		return readonlyIfTransparent;
	}

	public @NonNull PersistenceHint<?> getPersistenceHint() {
		return persistenceHint;
	}

	/**
	 * adds the given {@link ModelChangeListener} to the collection of listeners for this {@link LogicModelItem}. The
	 * listeners are notified via {@link ModelChangeListener#dataChanged(ProtectedMap, String, ModelItemDTO,
	 * ModelItemDTO, String)} and {@link ModelChangeListener#stateChanged(ProtectedMap, String, ModelItemDTO,
	 * ModelItemDTO, String)} when the value or state of this {@link LogicModelItem} changes.
	 *
	 * @param aListener the new {@link ModelChangeListener}
	 */
	public final void addDataModelListener(@NonNull ModelChangeListener aListener) {
		this.modelChangeListeners.add(aListener);
	}

	public final void addValidator(@NonNull Validator validator) {
		this.validators.add(validator);
	}

	/**
	 * Registers this item and its subtree, depth first, under their full names and links Modules
	 * into a previous/next chain. Must run before getName() returns the full path and before
	 * getNameWithTableIndexShapes() holds a real value. tables is the number of enclosing table
	 * levels. Returns the last Module of the chain so far, which may be the given previous.
	 */
	public final @Nullable Module initializeLogicModel(
		@NonNull Map<String, LogicModelItem> logicModelItems,
		@NonNull List<PersistenceReadDTO> persistenceReadDTOs,
		@NonNull String itemPath,
		int tables,
		@Nullable Module previous,
		@Nullable Map<String, String> persistenceKeys
	)
		throws InvalidModelException {
		StringBuilder itemPathWithoutShapes = new StringBuilder();
		for (String part : TABLE_SPLITTER.split(itemPath)) {
			itemPathWithoutShapes.append(part);
		}

		/*
		 * check and remember current item name with and without any appended table index shapes '.#'
		 * as well as the full prefix notation ('nameWithTableIndexShapes' and 'completeNameWithoutShapes)
		 */

		if (this.name.isEmpty()) {
			throw new InvalidModelException("invalid model item name in " + itemPathWithoutShapes);
		}

		this.nameWithTableIndexShapes = itemPath.isEmpty() ? this.name : itemPath + '.' + this.name;

		String completeNameWithoutShapes =
			itemPathWithoutShapes.length() > 0 ? itemPathWithoutShapes + "." + this.name : this.name;

		// check characters

		if (name.indexOf('.') != -1) {
			throw new InvalidModelException("invalid character (.) in " + completeNameWithoutShapes);
		}

		if (name.indexOf('#') != -1) {
			throw new InvalidModelException("invalid character (#) in " + completeNameWithoutShapes);
		}

		if (name.charAt(0) >= '0' && name.charAt(0) <= '9') {
			throw new InvalidModelException("invalid name (initial digit) in " + completeNameWithoutShapes);
		}

		// From here on name is the full path without shapes, e.g. "tab.field". The character
		// checks above apply to the simple name only, while the duplicate check below compares
		// full paths.
		this.name = completeNameWithoutShapes;

		// initialize this LMI

		if (logicModelItems.containsKey(name)) {
			throw new InvalidModelException("duplicate logic model item: " + name);
		}
		logicModelItems.put(name, this);

		// A template already claimed by another item is only logged; the first item keeps it in
		// persistenceKeys, but both items still get a PersistenceReadDTO.
		for (String persistenceKeyTemplate : persistenceKeyTemplates) {
			if (persistenceKeys != null) {
				if (persistenceKeys.containsKey(persistenceKeyTemplate)) {
					LOG.warn(
						"warning: duplicate persistence keys in {} and {} ({})",
						name,
						persistenceKeys.get(persistenceKeyTemplate),
						persistenceKeyTemplate);
				} else {
					persistenceKeys.put(persistenceKeyTemplate, name);
				}
			}

			// Counts every '#' in the template. It must equal the number of enclosing tables, e.g.
			// a field inside one table needs a template with exactly one '#'.
			int sharpCount = 0;
			int p = persistenceKeyTemplate.indexOf('#');
			while (p >= 0) {
				p = persistenceKeyTemplate.indexOf('#', p + 1);
				sharpCount++;
			}

			if (sharpCount != tables) {
				throw new InvalidModelException("invalid pKey (wrong # count) in " + completeNameWithoutShapes);
			}

			// jetzt wird der lmi zu der persistenceReadDTO list hinzugefügt
			persistenceReadDTOs.add(new PersistenceReadDTO(this.nameWithTableIndexShapes, persistenceKeyTemplate,
				importProfile
			));
		}

		if (this instanceof Module) {
			previousItem = previous;
			if (previous != null) {
				((LogicModelItem) previous).nextItem = (Module) this;
			}
			previous = (Module) this;
		}

		if (children != null) {

			for (Object child : children) {
				// Each TableItem level adds one table and one ".#" shape for its children, e.g.
				// children of table "tab" under the root get path "tab.#" and tables = 1.
				int t = this instanceof TableItem ? tables + 1 : tables;
				String s = nameWithTableIndexShapes + (this instanceof TableItem ? TABLE_INDEX_PLACEHOLDER : "");
				LogicModelItem childItem = (LogicModelItem) child;
				// A nested TableItem starts its own Module chain from null, and its return value
				// is dropped, so Modules inside it are never linked into the surrounding chain;
				// other children continue the current chain.
				if (childItem instanceof TableItem) {
					childItem.initializeLogicModel(logicModelItems, persistenceReadDTOs, s, t, null, persistenceKeys);
				} else {
					previous = childItem.initializeLogicModel(logicModelItems, persistenceReadDTOs, s, t, previous,
						persistenceKeys
					);
				}
			}
		}

		return previous;
	}

	/**
	 * Children first, then this item's validators, then the subclass hook, so a parent's
	 * references are set up after its whole subtree.
	 */
	public final void initializeReferences(Map<String, LogicModelItem> logicModel)
		throws InvalidModelException {
		if (children != null) {
			for (Object child : children) {
				((LogicModelItem) child).initializeReferences(logicModel);
			}
		}

		for (Validator validator : validators) {
			validator.initializeReferences(logicModel, this);
		}

		additionalInitializeReferences(logicModel);
	}

	protected void additionalInitializeReferences(Map<String, LogicModelItem> logicModel)
		throws InvalidModelException {
		// do nothing - to be overridden
	}

	@Override
	public void dataChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {
		dataChangedWithConditionalActiveValidation(dataModel, dataModelKey, changedEventsOnlyOutsideOfThisTable, true);
	}

	/**
	 * Recomputes this item's value after another item changed. activeValidation = false keeps the
	 * stored value and takes only state and messages from the validators.
	 */
	protected void dataChangedWithConditionalActiveValidation(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable String changedEventsOnlyOutsideOfThisTable,
		boolean activeValidation) {
		String dmk = EngineUtil.mergeModelKey(getName(), dataModelKey);
		// Skips keys inside the table row whose change caused this event, so a row does not react
		// to itself.
		if (changedEventsOnlyOutsideOfThisTable != null && dmk.startsWith(changedEventsOnlyOutsideOfThisTable)) {
			return;
		}

		ModelItemDTO oldDTO = dataModel.get(dmk);
		ModelItemDTO dto = oldDTO;

		// A missing entry is validated as an empty DTO, so validators still run and a state is
		// stored.
		if (dto == null) {
			dto = new ModelItemDTO();
		}

		// run validations
		ModelItemDTO newDTO = validateItemValue(dataModel, dmk, dto);

		// avoid forcing clones if we won't update active values.
		if (!activeValidation && !dto.valueIsEqual(newDTO)) {
			newDTO = newDTO.clone(dto.getValue());
		}

		// store result
		dataModel.put(this, dmk, newDTO, persistenceKeyTemplates, oldDTO);
		this.updateItemStates(dataModel, dmk, newDTO.getState(), newDTO, oldDTO);

		// fire events
		if (!newDTO.valueIsEqual(oldDTO)) {
			this.fireDataChangedEvent(dataModel, dmk, oldDTO, newDTO, changedEventsOnlyOutsideOfThisTable);
		}

		if (oldDTO == null || newDTO.getState() != oldDTO.getState()) {
			this.fireStateChangedEvent(dataModel, dmk, oldDTO, newDTO, changedEventsOnlyOutsideOfThisTable);
		}
	}

	@Override
	public void stateChanged(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {
	}

	public void setValue(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO,
		@Nullable String changedEventsOnlyOutsideOfThisTable) {
		setValueWithOptionalValidation(
			dataModel,
			dataModelKey,
			modelItemDTO,
			changedEventsOnlyOutsideOfThisTable,
			true,
			true);
	}

	/**
	 * Table indices are registered first, so a value in a new row has its row entry and defaults
	 * before it is stored.
	 */
	protected void setValueWithOptionalValidation(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		@NonNull ModelItemDTO modelItemDTO,
		@Nullable String changedEventsOnlyOutsideOfThisTable,
		boolean validationRequired,
		boolean activeValidation) {
		updateTableIndices(dataModel, dataModelKey);

		ModelItemDTO oldDTO = dataModel.get(dataModelKey);
		// A table's own value is its set of indices: writes at a row key, or on a table that
		// already has rows, are ignored.
		if (this instanceof TableItem) {
			if (EngineUtil.endsWithTableIndex(dataModelKey)) {
				return;
			}
			if (oldDTO != null && oldDTO.getValue() instanceof Set && !((Set) oldDTO.getValue()).isEmpty()) {
				return;
			}
		}

		ModelItemDTO newDTO = modelItemDTO;

		if (validationRequired) {
			// run validations
			newDTO = validateItemValue(dataModel, dataModelKey, modelItemDTO);

			// avoid forcing clones if we won't update active values.
			if (!activeValidation && !modelItemDTO.valueIsEqual(newDTO)) {
				newDTO = newDTO.clone(modelItemDTO.getValue());
			}
		}

		// store result
		dataModel.put(this, dataModelKey, newDTO, persistenceKeyTemplates, oldDTO);
		this.updateItemStates(dataModel, dataModelKey, newDTO.getState(), newDTO, oldDTO);

		// fire events
		if (!newDTO.valueIsEqual(oldDTO)) {
			this.fireDataChangedEvent(dataModel, dataModelKey, oldDTO, newDTO, changedEventsOnlyOutsideOfThisTable);
		}

		if (oldDTO == null || newDTO.getState() != oldDTO.getState()) {
			this.fireStateChangedEvent(dataModel, dataModelKey, oldDTO, newDTO, changedEventsOnlyOutsideOfThisTable);
		}
	}

	@SuppressWarnings("unchecked")
	public boolean deleteValue(ProtectedMap dataModel, String dataModelKey) {
		// leaf items are themselves cleaned up
		// table indices need to be removed

		boolean result = deleteSubValues(dataModel, dataModelKey, true, null);

		// loesche nicht mehr existierende Felder, bis keine Verbesserungen mehr eintreten
		if (result) {
			// Further passes run while a pass still removes a non-readonly value, limited by the
			// counter; hitting the limit is logged as an error.
			int i;
			for (i = 0; i < 10 && deleteSubValues(dataModel, dataModelKey, true, null); i++) {
				// continue
			}
			if (i >= 10) {
				LOG.error("Loeschen abgebrochen. Stabilitaet wurde nach {} Versuchen nicht erreicht.", i);
			}
		}

		// After deletion, state 1 is pushed up with no DTOs, so the table or parent rebuilds its
		// state from what remains.
		if (this instanceof TableItem && EngineUtil.endsWithTableIndex(dataModelKey)) {
			String tableDMK = EngineUtil.removeLastKeyPart(dataModelKey);
			this.updateItemStates(dataModel, tableDMK, 1, null, null);
		} else {
			if (parent != null) {
				String parentDMK = EngineUtil.mergeModelKey(parent.getName(), dataModelKey);
				parent.updateItemStates(dataModel, parentDMK, 1, null, null);
			}
		}

		return result;
	}

	/**
	 * removes the values of this {@link LogicModelItem} and of its sub items from the data model.
	 *
	 * @param dataModel the data model
	 * @param dataModelKey
	 * @param removeThisToo if true, data model value for this {@link LogicModelItem}'s name is removed, additionally.
	 * @param dataChangedEventsOnlyOutsideOfThisTable set to null when deleting a table, set to {@link
	 *                                                EngineUtil#mergeModelKey(String, String)} when deleting only one line
	 *                                                from a table.
	 * @return true if at least one non-readonly value with data was deleted
	 */
	@SuppressWarnings("unchecked")
	public final boolean deleteSubValues(
		@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey,
		boolean removeThisToo,
		@Nullable String dataChangedEventsOnlyOutsideOfThisTable) {
		// LMI functionality to clear the map beneath it's dataModelKey
		boolean result = false;

		// A whole-table key is not passed down to the children; the rows in its index set are
		// deleted one by one instead, which reaches the children with row keys.
		boolean isWholeTableDMK = this instanceof TableItem && !EngineUtil.endsWithTableIndex(dataModelKey);

		if (this.getChildren() != null && !isWholeTableDMK) {
			for (Object object : this.getChildren()) {
				LogicModelItem element = (LogicModelItem) object;
				String dceooott = dataChangedEventsOnlyOutsideOfThisTable;
				// Inside a table row, children's events are limited to keys outside this row.
				if (dceooott == null && this instanceof TableItem) {
					dceooott = EngineUtil.mergeModelKey(getName(), dataModelKey);
				}
				String childDMK = EngineUtil.mergeModelKey(element.getName(), dataModelKey);
				result |= element.deleteSubValues(
					dataModel,
					childDMK,
					true,
					dceooott);
			}
		}

		// proactively delete table content for indices (in case there are no or
		// less table entries)
		if (isWholeTableDMK) {
			ModelItemDTO tableEntry = (ModelItemDTO) dataModel.get(dataModelKey);
			if (tableEntry != null && tableEntry.getValue() instanceof Set) {
				for (Object indexObject : (Set<?>) (tableEntry.getValue())) {
					String index = indexObject.toString();
					result |= deleteSubValues(dataModel, dataModelKey + "." + index, true, null);
				}
			}
		}

		// Every deletion, also of an absent value, notifies the listeners of the nearest enclosing
		// table; oldDTO may be null and tableDMK is the table's model name, not a data key with
		// indices.
		findContainingTable().ifPresent(it -> {
			ModelItemDTO oldDTO = dataModel.get(dataModelKey);
			String tableDMK = it.getName();
			Collection<TableItem.TableEventListener> tableEventListeners = it.getTableEventListeners();

			if (tableEventListeners != null) {
				tableEventListeners.forEach(listener -> listener
					.onTableValueRemove(this, dataModel, oldDTO, tableDMK));
			}
		});

		if (removeThisToo) {
			ModelItemDTO oldDTO = dataModel.remove(this, dataModelKey, persistenceKeyTemplates);

			// check if this is a TableItem from which a value was removed. then update table data
			if (this instanceof TableItem && EngineUtil.endsWithTableIndex(dataModelKey)) {
				// Removing a row also drops its index from a copy of the table's index set;
				// onTableEntryRemove fires only if the index was present.
				String tableDMK = EngineUtil.removeLastKeyPart(dataModelKey);
				ModelItemDTO tableDTO = (ModelItemDTO) dataModel.get(tableDMK);
				if (tableDTO != null && tableDTO.getValue() != null) {
					Set<Object> newValue = new HashSet<>((Set<Object>) tableDTO.getValue());
					String index = EngineUtil.getLastKeyPart(dataModelKey);
					if (newValue.remove(index)) {
						dataModel.put(
							this,
							tableDMK,
							tableDTO.clone(newValue),
							persistenceKeyTemplates,
							tableDTO);

						Collection<TableItem.TableEventListener> tableEventListeners =
							((TableItem) this).getTableEventListeners();
						if (tableEventListeners != null) {
							for (TableItem.TableEventListener listener : tableEventListeners) {
								listener.onTableEntryRemove(this, dataModel, tableDMK, index);
							}
						}
					}
				}
			}

			if (null != oldDTO) {
				// firing an Event on only the Parent DMK would be a situation that we would like to avoid
				String dceooott = dataChangedEventsOnlyOutsideOfThisTable;
				// Deleting a row of this table limits the events to keys outside that row.
				if (dceooott == null && this instanceof TableItem) {
					String s = EngineUtil.mergeModelKey(getName(), dataModelKey);
					if (EngineUtil.endsWithTableIndex(s)) {
						dceooott = s;
					}
				}
				fireDataChangedEvent(dataModel, dataModelKey, oldDTO, null, dceooott);
				fireStateChangedEvent(dataModel, dataModelKey, oldDTO, null, dceooott);

				// trigger dialog if manually entered data is lost
				boolean moduleOrTable = this instanceof Module || this instanceof TableItem;
				// By default a value counts as lost when it was touched or holds a value; with
				// hideDeleteWarnigsOfUntouchedValues it must be both.
				boolean dtoValueHasChanged = oldDTO.isTouched() || oldDTO.getValue() != null;
				if (ApplicationConfig.getInstance().hideDeleteWarnigsOfUntouchedValues()) {
					// only touched values with content trigger a delete warning
					dtoValueHasChanged = oldDTO.isTouched() && oldDTO.getValue() != null;
				}
				// Readonly items, Modules and tables never make the result true.
				result |= !readonly && !moduleOrTable && dtoValueHasChanged;
			}
		}

		return result;
	}

	protected boolean hasAnInitialGreenState() {
		return this instanceof Module || isReadonly();
	}

	/**
	 * checks whether the value represented by this {@link LogicModelItem} needs an automatic default value when the
	 * current model is loaded. the value should only be set if the current value of the model item is untouched, so it
	 * can safely be overwritten by a default defined for the model item.
	 *
	 * default implementation returns null. overwrite if needed.
	 *
	 * @param dataModel
	 * @param dataModelKey
	 * @return the default value's {@link ModelItemDTO}, null otherwise
	 */
	protected @Nullable ModelItemDTO getDefaultValue(ProtectedMap dataModel, String dataModelKey) {
		return null;
	}

	/**
	 * puts the default value supplied by {@link #getDefaultValue(ProtectedMap, String)} into the {@link ProtectedMap}
	 * and does the same recursively for all descendants, including all existing table entries.
	 *
	 * @param dataModel    the data model as a {@link ProtectedMap} to extract the current data model key and put any
	 *                     generated value into
	 * @param dataModelKey data model key of this {@link LogicModelItem} instance
	 */
	protected final void initializeDefaultValues(ProtectedMap dataModel, String dataModelKey) {
		ModelItemDTO defaultValue = getDefaultValue(dataModel, dataModelKey);
		if (defaultValue != null) {
			String dmk = EngineUtil.mergeModelKey(this.getName(), dataModelKey);
			ModelItemDTO oldDTO = dataModel.get(dmk);
			// wenn es noch kein DTO gibt oder (noch kein value gesetzt ist und es unberuehrt oder readonly ist)
			if (oldDTO == null || oldDTO.getValue() == null && (!oldDTO.isTouched() || isReadonly())) {
				ModelItemDTO newDTO = validateItemValue(dataModel, dmk, defaultValue);
				dataModel.put(this, dmk, newDTO, persistenceKeyTemplates, oldDTO);
				// A null old state DTO with a stored DTO makes the state be rebuilt from the
				// children instead of treated as a propagation from below.
				updateItemStates(dataModel, dmk, newDTO.getState(), newDTO, null);

				fireDataChangedEvent(dataModel, dmk, oldDTO, newDTO, null);
				fireStateChangedEvent(dataModel, dmk, oldDTO, newDTO, null);
			}
		}
		// rekursiv fuer alle children aufrufen
		if (children != null) {
			for (Object child : children) {
				LogicModelItem lmi = (LogicModelItem) child;
				// Defaults reach table children once per existing row, using the row key; a table
				// without rows gets none.
				if (lmi instanceof TableItem) {
					String dmk = EngineUtil.mergeModelKey(lmi.getName(), dataModelKey);
					ModelItemDTO tableDTO = (ModelItemDTO) dataModel.get(dmk);
					if (tableDTO != null && tableDTO.getValue() instanceof Set) {
						for (Object indexObject : (Set<?>) (tableDTO.getValue())) {
							lmi.initializeDefaultValues(dataModel, dmk + "." + indexObject.toString());
						}
					}
				} else {
					lmi.initializeDefaultValues(dataModel, dataModelKey);
				}
			}
		}
	}

	public final @NonNull List<Validator> getValidators() {
		return this.validators;
	}

	/**
	 * Runs all validators of this item on the given value
	 */
	@SuppressWarnings("unchecked")
	private ModelItemDTO validateItemValue(@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {

		// Modules, readonly items and touched values start at state 1, others at state 3.
		int initialState = hasAnInitialGreenState() || modelItemDTO.isTouched()
			? 1
			: 3;

		/*
		 * untouched entries within tables start with state 1, too
		 */
		if (initialState != 1 && EngineUtil.endsWithTableIndex(dataModelKey)) {
			initialState = 1;
		}

		// Validation starts from a copy with the initial state, so the caller's DTO keeps its own
		// state.
		ModelItemDTO result = (modelItemDTO.clone(initialState, null));

		for (Validator v : this.validators) {
			ModelItemDTO newResult = v.validate(dataModel, dataModelKey, result);
			if (newResult == null) {
				LOG.warn("Validator {} returned a null value!", v.getClass().getName());
				continue;
			}
			// Each validator gets the previous result. If that result's state is more important,
			// the validator's DTO is kept but with the previous state, so a later validator cannot
			// lower an earlier state.
			result =
				result.hasMoreImportantState(newResult.getState()) ?
					(ModelItemDTO) (newResult.clone(result.getState())) : newResult;
		}
		// avoid forcing clones if we won't update active values.
		if (!(dataModel.allowActiveValidations() || isReadonly()) && !result.valueIsEqual(modelItemDTO)) {
			// Without active validations, only readonly items may have their value changed by
			// validators; others keep the given value.
			result = result.clone(modelItemDTO.getValue());
		}

		// remove messages from results with state 11 or 12
		int resultState = result.getState();
		// For state 11 or 12 the messages collection of the result is emptied in place.
		if (resultState == 11 || resultState == 12) {
			Collection<?> messages = result.getMessages();
			if (messages != null && !messages.isEmpty()) {
				messages.clear();
			}
		}

		return result;
	}

	protected final void fireDataChangedEvent(@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey, @Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		// Listener order follows the HashSet. Listeners that trigger each other in a cycle end in
		// a StackOverflowError, rethrown with the item name.
		try {
			for (ModelChangeListener l : modelChangeListeners) {
				l.dataChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
			}
		} catch (StackOverflowError soe) {
			String error = "stack overflow error in method fireDataChangedEvent of " + name + "; ";
			LOG.error(error);
			throw new RuntimeException(error, soe);
		}
	}

	private void fireStateChangedEvent(@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey, @Nullable ModelItemDTO oldValue,
		@Nullable ModelItemDTO newValue, @Nullable String changedEventsOnlyOutsideOfThisTable) {
		try {
			for (ModelChangeListener l : modelChangeListeners) {
				l.stateChanged(dataModel, dataModelKey, oldValue, newValue, changedEventsOnlyOutsideOfThisTable);
			}
		} catch (StackOverflowError soe) {
			String error = "stack overflow error in method fireDataChangedEvent of " + name + "; ";
			throw new RuntimeException(error, soe);
		}
	}

	@SuppressWarnings("unchecked")
	private void updateTableIndices(ProtectedMap dataModel, String dataModelKey) {
		// Non-table items pass the key up unchanged; a TableItem first merges its name into the
		// key.
		String dmk = dataModelKey;
		if (this instanceof TableItem) {
			dmk = EngineUtil.mergeModelKey(name, dataModelKey);
			if (EngineUtil.endsWithTableIndex(dmk)) {
				String index = EngineUtil.getLastKeyPart(dmk);
				String s = EngineUtil.removeLastKeyPart(dmk);
				ModelItemDTO oldDTO = dataModel.get(s);
				ModelItemDTO dto;
				if (oldDTO != null && oldDTO.getValue() != null) {
					// A known index returns at once, without visiting the parents.
					if (((Set<?>) oldDTO.getValue()).contains(index)) {
						return;
					}
					// The index set is copied before adding, so the stored DTO is not changed in
					// place.
					dto = oldDTO.clone(new HashSet<>((Set<?>) oldDTO.getValue()));
				} else {
					dto = new ModelItemDTO();
					dto = dto.clone(new HashSet<>());
				}
				Set<String> indexes = (Set<String>) dto.getValue();
				assert indexes != null : "DTO does not have set value: " + dataModelKey + " = + " + dto;
				indexes.add(index);
				dto.setTouched();
				dataModel.put(this, s, dto, persistenceKeyTemplates, oldDTO);
				dataModel.getTableUpdates().put(s, dto);
				// A new row gets its defaults right after its index is stored and before
				// onTableEntryAdd fires.
				this.initializeDefaultValues(dataModel, dmk);

				Collection<TableItem.TableEventListener> tableEventListeners =
					((TableItem) this).getTableEventListeners();
				if (tableEventListeners != null) {
					for (TableItem.TableEventListener listener : tableEventListeners) {
						listener.onTableEntryAdd(this, dataModel, s, index);
					}
				}
			}
		}

		// Walks up to the root so enclosing tables also register their row indices.
		if (parent != null) {
			parent.updateTableIndices(dataModel, dmk);
		}
	}

	/**
	 * Stores newState for this key and propagates it to the table or the parent. Null storedDTO
	 * and oldStateDTO mark a call coming up from a child or table row; the stored DTO is then
	 * loaded from the map.
	 */
	private void updateItemStates(@NonNull ProtectedMap dataModel,
		@NonNull String dataModelKey, int newState, @Nullable ModelItemDTO storedDTO,
		@Nullable ModelItemDTO oldStateDTO) {
		// stores the state of this item and propagates it up to the parent items
		boolean propagatedFromSubhierarchy = storedDTO == null && oldStateDTO == null;

		if (propagatedFromSubhierarchy) {
			oldStateDTO = dataModel.get(dataModelKey);
			storedDTO = oldStateDTO;
		}

		// schon gespeicherter Zustand identisch? -> wieder raus
		if (oldStateDTO != null && oldStateDTO.getState() == newState) {
			return;
		}

		// gespeicherter Zustand nicht propagierbar? dann hat ein neuer Zustand aus dem Teilbaum keinen Einfluss
		if (propagatedFromSubhierarchy && oldStateDTO != null && !oldStateDTO.hasPropagatableState()) {
			return;
		}

		// A new state that is less important than the stored one cannot simply replace it, so the
		// state is rebuilt from the rows or children: the most important propagatable state among
		// them wins.
		if (oldStateDTO == null || oldStateDTO.hasMoreImportantState(newState)) {
			// den wichtigsten Zustand der Tabelleneintraege bzw. der Kinder ermitteln
			if (this instanceof TableItem && !EngineUtil.endsWithTableIndex(dataModelKey)) {
				if (storedDTO != null && storedDTO.getValue() instanceof Set) {
					for (Object indexObject : ((Set<?>) storedDTO.getValue())) {
						ModelItemDTO subDTO = dataModel.get(dataModelKey + "." + indexObject);
						if (subDTO != null && subDTO.hasMoreImportantState(newState) && subDTO.hasPropagatableState()) {
							newState = subDTO.getState();
						}
					}
				}
			} else {
				if (children != null) {
					for (LogicModelItem lmi : children) {
						if (!lmi.isImportantState()) {
							continue;
						}
						String s = EngineUtil.mergeModelKey(lmi.getName(), dataModelKey);
						ModelItemDTO subDTO = dataModel.get(s);
						// A missing value of a non-readonly child counts as state 3, unless
						// newState is already at least as important.
						if (subDTO == null && !lmi.isReadonly() && ModelItemDTO.isMoreImportantState(
							3,
							newState)) {
							newState = 3;
						}
						if (subDTO != null && subDTO.hasMoreImportantState(newState)
							&& subDTO.hasPropagatableState()) {
							newState = subDTO.getState();
						}
					}
				}
			}
		}

		ModelItemDTO newDTO = storedDTO != null ? storedDTO : new ModelItemDTO();

		// set new state if state changed.
		if (newState != newDTO.getState()) {
			newDTO = newDTO.clone(newState);
			dataModel.put(this, dataModelKey, newDTO, persistenceKeyTemplates, storedDTO);
			fireStateChangedEvent(dataModel, dataModelKey, storedDTO, newDTO, null);
		}

		// State nicht weitergebbar? dann an den Parent nur Zustand 1 weitergeben
		if (!newDTO.hasPropagatableState()) {
			// A non-propagatable state is kept on this item, but parents receive state 1 so it
			// does not spread upwards.
			newState = 1;
		}

		// Rows report to their own table key, everything else to the parent item's key.
		if (this instanceof TableItem && EngineUtil.endsWithTableIndex(dataModelKey)) {
			String parentDataModelKey = EngineUtil.removeLastKeyPart(dataModelKey);
			updateItemStates(dataModel, parentDataModelKey, newState, null, null);
		} else {
			if (parent != null) {
				String parentDataModelKey = EngineUtil.mergeModelKey(parent.getName(), dataModelKey);
				parent.updateItemStates(dataModel, parentDataModelKey, newState, null, null);
			}
		}
	}

	public @NonNull List<String> getPersistenceKeyTemplates() {
		return this.persistenceKeyTemplates;
	}

	/**
	 * Read-only through the Map interface; changes go only through the LogicModelItem-aware put
	 * and remove, which also record persistence writes and undo information.
	 */
	public static class ProtectedMap implements Map<String, ModelItemDTO> {

		protected final @NonNull Map<String, ModelItemDTO> nestedMap;
		protected final @NonNull Map<String, List<PersistenceWriteDTO>> changedMap;
		private final @NonNull Map<String, Object> clipboard;
		private final @NonNull Map<String, ModelItemDTO> undoInfoMap;
		private final @NonNull Set<MessageItemDTO> deleteWarnings = new HashSet<>();
		private final boolean allowActiveValidations;
		private final @NonNull Map<String, ModelItemDTO> tableUpdates;
		private final @NonNull Set<String> recursions;
		private final @NonNull Map<String, ModelItemDTO> asyncUpdates;
		private final @NonNull Map<String, Object> sessionAttributes;

		private boolean recalculating = false;

		public ProtectedMap(@NonNull Map<String, ModelItemDTO> nestedMap, boolean allowActiveValidations) {
			this.allowActiveValidations = allowActiveValidations;
			this.nestedMap = Objects.requireNonNull(nestedMap);
			changedMap = new HashMap<>();
			clipboard = new HashMap<>();
			undoInfoMap = new HashMap<>();
			tableUpdates = new HashMap<>();
			recursions = new HashSet<>();
			asyncUpdates = new LinkedHashMap<>();
			sessionAttributes = new HashMap<>();
		}

		/**
		 * The copy shares nestedMap, changedMap and undoInfoMap with the given map, so its writes
		 * show in both; everything else starts empty and active validations are off.
		 */
		public ProtectedMap(@NonNull ProtectedMap protectedMap) {
			assert protectedMap != null;
			this.allowActiveValidations = false;
			this.nestedMap = protectedMap.nestedMap;
			this.changedMap = protectedMap.changedMap;
			this.clipboard = new HashMap<>();
			this.undoInfoMap = protectedMap.undoInfoMap;
			this.tableUpdates = new HashMap<>();
			this.recursions = new HashSet<>();
			this.asyncUpdates = new LinkedHashMap<>();
			this.sessionAttributes = new HashMap<>();
			this.recalculating = false;
		}

		@Override
		public ModelItemDTO get(Object key) {
			return nestedMap.get(key);
		}

		public @NonNull Map<String, List<PersistenceWriteDTO>> getChangedMap() {
			return changedMap;
		}

		public @NonNull Map<String, Object> getClipboard() {
			return clipboard;
		}

		public @NonNull Map<String, ModelItemDTO> getUndoInfoMap() {
			return undoInfoMap;
		}

		public @NonNull Map<String, ModelItemDTO> getTableUpdates() {
			return tableUpdates;
		}

		public @NonNull Collection<MessageItemDTO> getDeleteWarnings() {
			return deleteWarnings;
		}

		/**
		 * adds a *delete warning* to the getter {@link #getDeleteWarnings()}, that are to remind the user, that his data
		 * will be deleted.
		 *
		 * @param messageItemDTO the {@link MessageItemDTO} that is to be added to {@link #getDeleteWarnings()}
		 */
		public void addDeleteWarning(@NonNull MessageItemDTO messageItemDTO) {
			deleteWarnings.add(messageItemDTO);
		}

		public boolean allowActiveValidations() {
			return allowActiveValidations;
		}

		@Override
		public @NonNull Set<java.util.Map.Entry<String, ModelItemDTO>> entrySet() {
			return Collections.unmodifiableSet(nestedMap.entrySet());
		}

		@Override
		public @NonNull Set<String> keySet() {
			return Collections.unmodifiableSet(nestedMap.keySet());
		}

		public Set<String> getRunningLoops() {
			return recursions;
		}

		public @NonNull Map<String, ModelItemDTO> getAsyncUpdates() {
			return asyncUpdates;
		}

		public @NonNull Map<String, Object> getSessionAttributes() {
			return sessionAttributes;
		}

		public void setRecalculating(boolean recalculating) {
			this.recalculating = recalculating;
		}

		public boolean isRecalculating() {
			return recalculating;
		}

		/**
		 * Stores the given {@link ModelItemDTO} for a data model key.
		 *
		 * If the given value equals the old value, nothing is changed. Otherwise values of readonly items, touched
		 * values, values stored while recalculating and values with state 11 of items which are readonly if
		 * transparent are added to {@link #changedMap} as {@link PersistenceWriteDTO}s. The first old value per data
		 * model key is recorded in {@link #undoInfoMap}. Finally the value is put into {@link #nestedMap}.
		 *
		 * @param lmi calling {@link LogicModelItem}
		 * @param dataModelKey dataModelKey to insert the value to
		 * @param value ModelItemDTO to be inserted in the Map
		 * @param persistenceKeyTemplates persistenceKeyTemplates used to create the persistence keys
		 * @param oldValue ModelItemDTO to be overwritten
		 * @return oldValue if it equals value, otherwise the value previously stored in the nested map
		 */
		protected @Nullable ModelItemDTO put(
			@NonNull LogicModelItem lmi,
			@NonNull String dataModelKey,
			@NonNull ModelItemDTO value,
			@NonNull List<String> persistenceKeyTemplates,
			@Nullable ModelItemDTO oldValue) {
			// Compares with the caller's oldValue, not with the stored entry; an equal value
			// leaves the map, changedMap and undoInfoMap untouched.
			if (value.equals(oldValue)) {
				return oldValue;
			}

			// BEGIN code for adding data to the Map (used as persistence cache)
			if (
			lmi.isReadonly()
				|| lmi.isReadonlyIfTransparent() && value.getState() == 11
				|| value.isTouched()
				|| recalculating
			) {
				List<PersistenceWriteDTO> dtos = null;
				if (USING_PKEY_FOR_PWRITES) {
					// One write per template, each key derived from the data model key; an item
					// without templates records no write in this mode.
					if (!persistenceKeyTemplates.isEmpty()) {
						dtos = new ArrayList<>(persistenceKeyTemplates.size());
						for (String persistenceKeyTemplate : persistenceKeyTemplates) {
							String persistenceKey = EngineUtil.convertPersistenceKey(
								persistenceKeyTemplate,
								dataModelKey
							);
							PersistenceWriteDTO dto = new PersistenceWriteDTO(
								persistenceKey,
								value,
								lmi.getPersistenceHint()
							);
							dtos.add(dto);
						}
					}
				} else if (!lmi.isReadonly() && (lmi instanceof Value
					|| lmi instanceof Text
					|| lmi instanceof Bool
					|| lmi instanceof Select)) {
					// Without persistence keys, only non-readonly Value, Text, Bool and Select
					// items record a write, with a null key.
					dtos = Collections.singletonList(new PersistenceWriteDTO(null, value, lmi.getPersistenceHint()));
				}

				if (dtos != null) {
					// A later change of the same key replaces the writes recorded before.
					changedMap.put(dataModelKey, dtos);
				}
			}

			// undo-map function; only the very first change per data model key is recorded
			if (!this.undoInfoMap.containsKey(dataModelKey)) {
				// A null old value is stored as well, so undo can tell that the key did not exist
				// before.
				this.undoInfoMap.put(dataModelKey, oldValue);
			}

			// END persistence cache

			return this.nestedMap.put(dataModelKey, value);
		}

		/**
		 * removes a value from the map, and if necessary creates a "deletion" persistence entry called PersistenceWriteDTO
		 * which is stored in {@link #changedMap}.
		 *
		 * @param lmi
		 * @param dataModelKey
		 * @param persistenceKeyTemplates
		 * @return the removed ModelItemDTO, null if there was none
		 */
		protected @Nullable ModelItemDTO remove(
			@NonNull LogicModelItem lmi,
			@NonNull String dataModelKey,
			@NonNull List<String> persistenceKeyTemplates) {
			ModelItemDTO oldDTO = this.nestedMap.remove(dataModelKey);

			if (oldDTO != null) {
				// Removing a table row key records no persistence write; in the mode without
				// persistence keys every other removal records one, whatever the item type.
				if (!EngineUtil.endsWithTableIndex(dataModelKey)) {
					List<PersistenceWriteDTO> dtos = null;
					// BEGIN code for adding data to the Map (used as persistence cache). See description in "put"
					if (USING_PKEY_FOR_PWRITES) {
						if (!persistenceKeyTemplates.isEmpty()) {
							dtos = new ArrayList<>(persistenceKeyTemplates.size());
							for (String persistenceKeyTemplate : persistenceKeyTemplates) {
								String persistenceKey = EngineUtil
									.convertPersistenceKey(persistenceKeyTemplate, dataModelKey);
								PersistenceWriteDTO dto =
									new PersistenceWriteDTO(persistenceKey, null, lmi.getPersistenceHint());
								dtos.add(dto);
							}
						}
					} else {
						dtos = Collections
							.singletonList(new PersistenceWriteDTO(null, null, lmi.getPersistenceHint()));
					}

					if (dtos != null) {
						this.changedMap.put(dataModelKey, dtos);
					}
					// END adding data to the Map (used as persistence cache).

				}

				if (!this.undoInfoMap.containsKey(dataModelKey)) {
					this.undoInfoMap.put(dataModelKey, oldDTO);
				}
			}

			return oldDTO;
		}

		@Override
		public int size() {
			return nestedMap.size();
		}

		@Override
		public boolean isEmpty() {
			return nestedMap.isEmpty();
		}

		@Override
		public boolean containsKey(@NonNull Object key) {
			return nestedMap.containsKey(key);
		}

		@Override
		public boolean containsValue(Object value) {
			return nestedMap.containsValue(value);
		}

		/**
		 * Use put(LogicModelItem, String, ModelItemDTO, List, ModelItemDTO) instead.
		 */
		@Override
		public ModelItemDTO put(@NonNull String key, @Nullable ModelItemDTO value) {
			throw new UnsupportedOperationException("ProtectedMaps are read-only.");
		}

		@Override
		public ModelItemDTO remove(@NonNull Object key) {
			throw new UnsupportedOperationException("ProtectedMaps are read-only.");
		}

		@Override
		public void putAll(@NonNull Map<? extends String, ? extends ModelItemDTO> m) {
			throw new UnsupportedOperationException("ProtectedMaps are read-only.");
		}

		@Override
		public void clear() {
			throw new UnsupportedOperationException("ProtectedMaps are read-only.");
		}

		@Override
		public @NonNull Collection<ModelItemDTO> values() {
			return Collections.unmodifiableCollection(nestedMap.values());
		}
	}

	/**
	 * In the context of {@link #updateItemStates(LogicModelItem.ProtectedMap, String, int, ModelItemDTO, ModelItemDTO)},
	 * this method returns true to indicate that, while propagating errors from children this model item's error state
	 * should be considered.
	 */
	protected boolean isImportantState() {
		return true;
	}

	public boolean isInBarcode() {
		return inBarcode;
	}

	@NonNull
	List<String> getListenersNames() {
		if (this.modelChangeListeners.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> listenersNames = new ArrayList<>(this.modelChangeListeners.size());
		for (ModelChangeListener listener : this.modelChangeListeners) {
			listenersNames.add(listener.getName());
		}

		return listenersNames;
	}

	@NonNull
	ImportProfile getImportProfile() {
		return this.importProfile;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
			.append("name", name)
			.build();
	}

	/**
	 * this method returns the outermost Table {@link LogicModelItem} for this {@link LogicModelItem}. this is handy when
	 * looking for all values belonging to a table.
	 *
	 * @return the outermost table {@link LogicModelItem} if this {@link LogicModelItem} is located within a table
	 */
	public @Nullable Table findOutermostTableLmi() {
		// Root first, so the first Table found is the outermost one; null outside any table.
		List<LogicModelItem> hierarchy = new LinkedList<>();
		LogicModelItem lmiHierarchy = this;
		while (lmiHierarchy != null) {
			hierarchy.add(lmiHierarchy);
			lmiHierarchy = lmiHierarchy.getParent();
		}
		Collections.reverse(hierarchy);
		Table tableLmi = null;
		for (LogicModelItem entry : hierarchy) {
			if (entry instanceof Table) {
				tableLmi = ((Table) entry);
				break;
			}
		}

		return tableLmi;
	}

	/**
	 * Searches for a parent table of the current LMI by traversing up the LMI hierarchy.
	 * Returns an Optional containing the nearest parent table if found, otherwise an empty Optional.
	 *
	 * @return an Optional containing the nearest parent table, or empty if no parent table is found
	 */
	public @NonNull Optional<Table> findContainingTable() {
		// Starts at the parent, so a Table never finds itself; returns the nearest Table above.
		LogicModelItem current = this;
		do {
			current = current.getParent();
			if (current instanceof Table) {
				return Optional.of((Table) current);
			}
		} while (current != null);

		return Optional.empty();
	}
}
