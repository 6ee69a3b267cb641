package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.DMK;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LMK;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.comparators.WizardTableComparatorProvider;
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.DisplayItemUniqueID;
import ch.fendenix.tax.common.engine.wizarddisplay.WTableEntryAccessor;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.presentation.common.util.Render;
import ch.fendenix.tax.common.presentation.common.util.RenderBuilder;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.AbstractItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColDefItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ColItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HelpItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.ItemItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.LabelAddOnDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.StateItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.TableItemDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A table item.
 */
public class Table extends WizardDisplayModelItem implements WTableEntryAccessor {

	/**
	 * Used when the no-entry-text attribute is absent.
	 */
	public static final String DEFAULT_NO_ENTRY_TEXT = "label.kein.eintrag";


	// ---------------------------------------------------------------------------------------------------------------------

	/**
	 * The name.
	 */
	private final String name;

	/**
	 * Message key shown when a row is deleted; the XML default is "label.question.delete.table".
	 */
	@NonNull
	private final String deleteMessage;

	/**
	 * The table item.
	 */
	private LogicModelItem.TableItem tableItem;

	/**
	 * The header.
	 */
	private final String header;

	/**
	 * The label add ons.
	 */
	private final List<LabelAddOn> headerAddOns;

	/**
	 * The column definitions.
	 */
	private final List<ColDef> coldefs;

	/**
	 * The columns.
	 */
	private final List<Col> cols;

	/**
	 * The help item.
	 */
	private final Help help;

	/**
	 * The state key.
	 */
	@Nullable
	private final String stateKey;

	/**
	 * Indicates whether the table is a sub navigation.
	 */
	private boolean isSubnavigation;

	/**
	 * The column's index to sort by. <code>null</code> if no sort column was specified.
	 */
	private Integer sortCol;

	/**
	 * A comparator for comparing row items based on a specified sort column.
	 */
	private Comparator<RowItemDTO> rowComparator;

	/**
	 * The align attribute.
	 */
	private final String align;

	/**
	 * The colspan attribute.
	 */
	private final int colspan;

	/**
	 * The rowspan attribute.
	 */
	private final int rowspan;

	/**
	 * The viewId attribute.
	 */
	private final String viewId;

	/**
	 * the rows-per-page attribute
	 */
	private final int rowsPerPage;

	/**
	 * the readonly attribute
	 */
	private final boolean readonly;

	/**
	 * the editable attribute
	 */
	private final boolean editable;

	/**
	 * the addRows attribute
	 */
	private final boolean addRowEnabled;

	/**
	 * the deleteRows attribute
	 */
	private final boolean deleteRowEnabled;

	/**
	 * Filter enabled
	 */
	private final boolean filter;

	/**
	 * Filter for status message
	 */
	private final boolean statusFilter;

	/**
	 * Indicate wether a print row should be shown
	 */
	private final boolean showPrintRow;

	/**
	 * the exclude attribute
	 */
	private final String excludeKey;

	/**
	 * The lm item which we want to exclude from this table
	 */
	private LogicModelItem excludeRef;

	/**
	 * the button plus text attribute
	 */
	private final String buttonPlusText;

	/**
	 * the no-entry-text attribute
	 */
	private final String noEntryText;

	/**
	 * the optional XML comparator provider
	 */
	private final WizardTableComparatorProvider comparatorProvider;

	/**
	 * the optional row state lmk
	 */
	private final String rowState;

	/**
	 * the styleClass attribute
	 */
	private final String styleClass;

	/**
	 * Either the literal "true" or a model key whose Boolean value decides whether the visualize
	 * button is shown.
	 */
	@NonNull
	private final String onlyShowVisualizeButton;

	/**
	 * Message key for deleting rows whose state is missing; the XML default is an empty string.
	 */
	@NonNull
	private final String deleteStateMissingRowsMessage;

	/**
	 * When set, column definitions whose state item has state 12 are left out of the form info.
	 */
	private final boolean allowHideColumns;

	/**
	 * Creates a new {@link Table}.
	 *
	 * @param name the name of the table
	 * @param header the header of the table
	 * @param headerAddOns label add ons
	 * @param stateKey the state key
	 * @param coldefs the column definitions
	 * @param help a Help item
	 * @param cols the columns
	 * @param sort the column to sort by (index starts with 0). null indicates no predefined sort order.
	 * @param editable true indicates that the table is editable
	 * @param addRowEnabled indicates whether the table is allowed to add new rows
	 * @param deleteRowEnabled indicates whether the table is allowed to delete rows
	 * @param excludeKey the lm item which we want to exclude from this table
	 * @param align the alignment
	 * @param colspan the colspan
	 * @param rowspan the rowspan
	 * @param readonly the readonly attribute
	 * @param viewId the viewId
	 * @param rowsPerPage optional rowsPerPage
	 * @param filter if filter is set
	 * @param statusFilter if statusFilter is set
	 * @param showPrintRow indicates whether a print row should be shown
	 * @param buttonPlusText optional button plus text
	 * @param noEntryText optional no-entry-text attribute
	 * @param comparatorProvider the optional comparatorProvider
	 * @param rowState the optional rowState
	 * @param styleClass the styleClass
	 * @param onlyShowVisualizeButton visualize only applied if lmk of attr == true
	 * @param deleteMessage the message when a table row is deleted
	 * @param allowHideColumns if set, columns whose state item is deleted are omitted
	 */
	@SuppressWarnings({ "PMD.ExcessiveParameterList" })
	public Table(
		String name, String header, List<LabelAddOn> headerAddOns, @Nullable String stateKey, List<ColDef> coldefs, Help help,
		List<Col> cols, String sort, boolean editable, boolean addRowEnabled, boolean deleteRowEnabled,
		String excludeKey, String align,
		int colspan, int rowspan, boolean readonly, String viewId, int rowsPerPage, boolean filter, boolean statusFilter,
		boolean showPrintRow, String buttonPlusText, String noEntryText, WizardTableComparatorProvider comparatorProvider,
		@Nullable String rowState, @Nullable String styleClass, @NonNull String onlyShowVisualizeButton,
		@NonNull final String deleteMessage, @NonNull String deleteStateMissingRowsMessage, boolean allowHideColumns) {

		this.name = name;
		this.help = help;
		this.cols = cols;
		this.header = header;
		this.stateKey = stateKey;
		this.coldefs = coldefs;
		this.noEntryText = noEntryText;

		// Integer.parseInt throws NumberFormatException for a non-numeric sort attribute.
		if (sort != null) {
			// sort is 0-based, sortCol is stored 1-based
			sortCol = Integer.parseInt(sort) + 1;

		}
		this.editable = editable;
		this.addRowEnabled = addRowEnabled;
		this.deleteRowEnabled = deleteRowEnabled;
		this.excludeKey = excludeKey;
		this.align = align;
		this.colspan = colspan;
		this.rowspan = rowspan;
		this.readonly = readonly;
		this.viewId = viewId;
		this.headerAddOns = headerAddOns;
		this.rowsPerPage = rowsPerPage;
		this.filter = filter;
		this.statusFilter = statusFilter;
		this.showPrintRow = showPrintRow;
		this.buttonPlusText = buttonPlusText;
		this.comparatorProvider = comparatorProvider;
		this.rowState = rowState;
		this.styleClass = styleClass;
		this.onlyShowVisualizeButton = onlyShowVisualizeButton;
		this.deleteMessage = deleteMessage;
		this.deleteStateMissingRowsMessage = deleteStateMissingRowsMessage;
		this.allowHideColumns = allowHideColumns;
	}

	/**
	 * Creates a new {@link Table}.
	 *
	 * @param name the name of the table
	 * @param header the header of the table
	 * @param headerAddOns label add ons
	 * @param stateKey the state key
	 * @param coldefs the column definitions
	 * @param help a Help item
	 * @param cols the columns
	 * @param sort the column to sort by (index starts with 0). null indicates no predefined sort order.
	 * @param editable true indicates that the table is editable
	 * @param addRowEnabled indicates whether the table is allowed to add new rows
	 * @param deleteRowEnabled indicates whether the table is allowed to delete rows
	 * @param excludeKey the lm item which we want to exclude from this table
	 * @param align the alignment
	 * @param colspan the colspan
	 * @param rowspan the rowspan
	 * @param readonly the readonly attribute
	 * @param viewId the viewId
	 * @param rowsPerPage optional rowsPerPage
	 * @param filter if filter is set
	 * @param statusFilter if statusFilter is set
	 * @param showPrintRow indicates whether a print row should be shown
	 * @param buttonPlusText optional button plus text
	 * @param noEntryText optional no-entry-text attribute
	 * @param comparatorProvider the optional comparatorProvider
	 * @param rowState the optional rowState
	 * @param styleClass the styleClass
	 * @param onlyShowVisualizeButton visualize only applied if lmk of attr == true
	 * @param deleteMessage the message when a table row is deleted
	 */
	@SuppressWarnings({ "PMD.ExcessiveParameterList" })
	public Table(
		String name, String header, List<LabelAddOn> headerAddOns, @Nullable String stateKey, List<ColDef> coldefs, Help help,
		List<Col> cols, String sort, boolean editable, boolean addRowEnabled, boolean deleteRowEnabled,
		String excludeKey, String align,
		int colspan, int rowspan, boolean readonly, String viewId, int rowsPerPage, boolean filter, boolean statusFilter,
		boolean showPrintRow, String buttonPlusText, String noEntryText, WizardTableComparatorProvider comparatorProvider,
		@Nullable String rowState, @Nullable String styleClass, @NonNull String onlyShowVisualizeButton, @NonNull final String deleteMessage,
		@NonNull String deleteStateMissingRowsMessage) {

		// This constructor always enables hiding of invisible columns. It is the one the XML
		// factory uses.
		this(name, header, headerAddOns, stateKey, coldefs, help, cols, sort, editable, addRowEnabled, deleteRowEnabled, excludeKey,
			 align, colspan, rowspan, readonly, viewId, rowsPerPage, filter, statusFilter, showPrintRow, buttonPlusText, noEntryText,
			 comparatorProvider, rowState, styleClass, onlyShowVisualizeButton, deleteMessage, deleteStateMissingRowsMessage, true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<WizardDisplayModelItem> getChildren() {

		// Children are collected in the order help, columns, column definitions.
		List<WizardDisplayModelItem> result = new ArrayList<>();

		if (help != null) {
			result.add(help);
		}

		if (cols != null) {
			result.addAll(cols);
		}

		if (coldefs != null) {
			result.addAll(coldefs);
		}

		// Returns null instead of an empty list, so callers must handle null.
		if (result.isEmpty()) {
			//noinspection AssignmentToNull
			result = null;
		}

		return result;
	}

	/**
	 * Returns the column definitions.
	 *
	 * @return the column definitions
	 */
	public List<ColDef> getColdefs() {
		return coldefs;
	}

	/**
	 * Returns the columns of this table.
	 *
	 * @return the columns of this table.
	 */
	public List<Col> getCols() {
		return cols;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the state key of this table.
	 *
	 * @return the state key, or <code>null</code> if none was specified
	 */
	@Nullable
	public String getStateItem() {
		return stateKey;
	}

	/**
	 * Returns whether this table is editable.
	 *
	 * @return true if the table is editable
	 */
	public boolean isEditable() {
		return editable;
	}

	/**
	 * Returns the header of the table.
	 *
	 * @return the header of the table.
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems) throws InvalidModelException {

		// A configured state key must exist in the logic model; a null state key is allowed.
		if (stateKey != null && logicModelItems.get(stateKey) == null) {
			throw new InvalidModelException("invalid state-reference in table: " + header);
		}

		// name must resolve to a TableItem. Any other item type, or no item at all, makes the
		// model invalid.
		if (name == null || !(logicModelItems.get(name) instanceof LogicModelItem.TableItem)) {
			throw new InvalidModelException("invalid name-reference in table: " + name);
		}

		tableItem = (LogicModelItem.TableItem) logicModelItems.get(name);
		if (tableItem == null) {
			throw new InvalidModelException("invalid table reference (" + name + ") in " + this.getClass().getName());
		}

		// Any Module child turns the table into a sub navigation. The flag is only ever set to
		// true here, never reset.
		for (Object element : tableItem.getChildren()) {
			if (element instanceof Module) {
				isSubnavigation = true;
			}
		}

		// sortCol is 1-based, so the 0-based index is sortCol - 1. For example, sort "2" gives
		// sortCol 3, which needs at least 3 columns. Without cols, any sort value is rejected.
		if (sortCol != null && (cols == null || sortCol - 1 >= cols.size())) {
			throw new InvalidModelException("invalid sort column index (out of range)");
		}

		// Built even when sortCol is null; the comparator then receives null. It is only used when
		// no comparatorProvider is configured.
		rowComparator = new RowIterator.RowDTOComparator(sortCol);

		// excludeRef stays null when excludeKey does not resolve, which disables exclusion in
		// getFormInfo.
		if (logicModelItems.get(this.excludeKey) != null) {
			this.excludeRef = logicModelItems.get(this.excludeKey);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Nullable
	@SuppressWarnings("PMD.NPathComplexity")
	@Override
	public TableItemDTO getFormInfo(ProtectedMap dataModel, String itemDMK) {

		DMK dmk = DMK.parse(itemDMK);

		@SuppressWarnings("CollectionWithoutInitialCapacity")
		List<LabelAddOnDTO> labelAddOnDTOs = new ArrayList<>();
		if (headerAddOns != null) {
			for (LabelAddOn labelAddOn : headerAddOns) {
				LabelAddOnDTO formInfo = labelAddOn.getFormInfo(dataModel, dmk.toExternalForm());
				if (formInfo != null) {
					labelAddOnDTOs.add(formInfo);
				}
			}
		}
		// Empty lists are sent as null in the DTO, here and for column definitions and rows below.
		if (labelAddOnDTOs.isEmpty()) {
			//noinspection AssignmentToNull
			labelAddOnDTOs = null;
		}

		@SuppressWarnings("CollectionWithoutInitialCapacity")
		List<ColDefItemDTO> coldefDTOs = new ArrayList<>();
		for (ColDef colDef : coldefs) {
			boolean colVisible = true;
			if(colDef.getStateKey() != null) {
				colVisible = isColVisible(dataModel, dmk.merge(colDef.getStateKey()));
			}

			// A column is dropped only when it is invisible and allowHideColumns is set. Otherwise
			// its definition is still sent, even if its state item has state 12.
			if (!colVisible && allowHideColumns) {
				continue;
			}

			ColDefItemDTO formInfo = colDef.getFormInfo(dataModel, dmk.toExternalForm());

			if (formInfo != null) {
				coldefDTOs.add(formInfo);
			}
		}
		if (coldefDTOs.isEmpty()) {
			//noinspection AssignmentToNull
			coldefDTOs = null;
		}

		String excludeIdx = null;
		if (this.excludeRef != null) {
			ModelItemDTO excludeDTO = dataModel.get(dmk.merge(this.excludeRef.getLMK()).toExternalForm());

			// With an exclude reference configured but no value for it in the data model, the
			// whole table yields null and is not rendered.
			if (excludeDTO == null || excludeDTO.getValue() == null) {
				return null;
			}
			// Compared against the last key part of each row key, so it must hold a row index,
			// e.g. "3" for a row key ending in ".3".
			excludeIdx = excludeDTO.getValue().toString();
		}

		ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO toRemove = null;
		//noinspection CollectionWithoutInitialCapacity
		List<ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO> rowDTOs = new ArrayList<>();
		RenderBuilder reRender = RenderBuilder.create(viewId != null ? viewId : "");

		// Rows are assembled column by column. currentRow restarts at 0 for each column, so the
		// i-th item of every column lands in row i, and the first column to reach index i creates
		// that row. This only lines up if every column lists its items in the same row order.
		for (Col col : cols) {
			ColItemDTO colDTO = col.getFormInfo(dataModel, dmk.toExternalForm());
			int currentRow = 0;

			if (colDTO.getItems() != null) {
				for (ItemItemDTO itemDTO : colDTO.getItems()) {
					String tableRowDMK = EngineUtil.removeLastKeyPart(itemDTO.getDataModelKey());
					// A row whose rowState item is missing or has state 12 is skipped without
					// advancing currentRow. Every column must therefore skip the same rows, or
					// later items shift into the previous row.
					if (this.rowState != null) {
						ModelItemDTO rowStateItem = dataModel.get(DMK.parse(tableRowDMK)
								.merge(LMK.parse(this.rowState)).toExternalForm());
						if (rowStateItem == null || rowStateItem.getState() == 12) {
							continue;
						}
					}

					if (rowDTOs.size() <= currentRow) {
						// The re-render target of a row is taken only from the item that creates
						// the row, and only when it is not a self-render.
						if (!Render.isRenderSelf(itemDTO.getReRender())) {
							reRender.append(itemDTO.getReRender());
						}

						// Strips further key parts until a row key remains, so items nested deeper
						// than one level below the row still map to their row. The rowState check
						// above uses the key with only one part removed.
						while (!DMK.parse(tableRowDMK).isRowDMK()) {
							tableRowDMK = EngineUtil.removeLastKeyPart(tableRowDMK);
						}
						ModelItemDTO miDTO = dataModel.get(tableRowDMK);

						@SuppressWarnings("CollectionWithoutInitialCapacity")
						List<AbstractItemDTO> children = new ArrayList<>();
						// A row without a model item gets state 3, the same state used for the
						// empty row in getEmptyRow.
						int state = miDTO == null ? 3 : miDTO.getState();
                        DisplayItemUniqueID tableId = getUniqueItemIdentifier();

						// Each row starts with its row-state item, followed by one item per
						// column, matching the layout built by getEmptyRow.
						StateItemDTO rowStateDTO = new StateItemDTO(tableId.appendLocal(tableRowDMK + ".row-state"), state);
						children.add(rowStateDTO);

                        RowItemDTO row = new RowItemDTO(tableId.appendLocal(tableRowDMK), state, tableRowDMK, children, null,
														deleteRowEnabled, null, null);

						rowDTOs.add(row);

						// The excluded row is still created here and only removed after all
						// columns are processed. Removing it now would shift the row indices, and
						// later columns would attach their items to the wrong rows.
						if (excludeIdx != null && EngineUtil.getLastKeyPart(tableRowDMK).equals(excludeIdx)) {
							toRemove = row;
						}
					}

					RowItemDTO row = rowDTOs.get(currentRow);
					row.addChild(itemDTO);
					currentRow++;
				}
			}
		}
		if (toRemove != null) {
			rowDTOs.remove(toRemove);
		}

		// A comparator from the XML provider takes precedence over the sort column. Sorting
		// happens after the excluded row has been removed.
		if (comparatorProvider != null) {
			rowDTOs.sort(comparatorProvider.newComparator(dataModel));
		} else {
			rowDTOs.sort(rowComparator);
		}

		if (rowDTOs.isEmpty()) {
			//noinspection AssignmentToNull
			rowDTOs = null;
		}

		HelpItemDTO helpDTO = null;
		if (help != null) {
			Object formInfo = help.getFormInfo(dataModel, itemDMK);
			if (formInfo != null) {
				helpDTO = (HelpItemDTO) formInfo;
			}
		}

		final RowItemDTO emptyRow = this.getEmptyRow(dataModel, itemDMK);
		final String newName = EngineUtil.mergeModelKey(getName(), itemDMK);
		// The table's own state is used unless a state key is configured, in which case the state
		// of that item overrides it.
		int state = dataModel.getTable(newName).getState();
		if (this.stateKey != null) {
			state = dataModel.getWithoutTouch(EngineUtil.mergeModelKey(this.stateKey, itemDMK)).getState();
		}

		// The literal "true" always shows the button. Any other value, including the XML default
		// "false", is merged with itemDMK and looked up as a model key. The button then shows only
		// if that item holds Boolean true; a missing item or a non-Boolean value gives false.
		boolean show = this.onlyShowVisualizeButton.equals("true");
		if (!show) {
			ModelItemDTO onlyShowVisDTO = dataModel.getWithoutTouch(EngineUtil.mergeModelKey(this.onlyShowVisualizeButton, itemDMK));
			//noinspection MagicConstant
			show = onlyShowVisDTO != null && onlyShowVisDTO.getValue() instanceof Boolean && (Boolean) onlyShowVisDTO.getValue();
		}

		return new TableItemDTO(
			getUniqueItemIdentifier(),
			state,
			newName,
			header,
			labelAddOnDTOs,
			coldefDTOs,
			rowDTOs,
			helpDTO,
			isSubnavigation,
			editable,
			emptyRow,
			deleteRowEnabled,
			addRowEnabled,
			align,
			colspan,
			rowspan,
			readonly,
			viewId,
			rowsPerPage,
			filter,
			statusFilter,
			showPrintRow,
			buttonPlusText,
			noEntryText,
			reRender.build(),
			stateKey,
			styleClass,
			show,
			deleteMessage,
			deleteStateMissingRowsMessage);
	}

	private boolean isColVisible(ProtectedMap dataModel, @NonNull DMK dmk){
		ModelItemDTO modelItem = dataModel.getModelItem(dmk);

		return modelItem.getState() != 12;

	}

	/**
	 * Returns an empty row item for this table.
	 *
	 * @param dataModel the data model
	 * @param key the dmk
	 * @return an empty row item.
	 */
	private ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.RowItemDTO getEmptyRow(ProtectedMap dataModel, String key) {

		// The empty row uses the next free table index. For example, if mergedName is "a.b" and
		// nextKey is 5, the row key is "a.b.5".
		int nextKey = EngineUtil.getNextTableItemIndex(dataModel, tableItem, key);
		String mergedName = DMK.parse(key).merge(LMK.parse(getName())).toExternalForm();
		String newRowDmk = mergedName + "." + nextKey;

		//noinspection CollectionWithoutInitialCapacity
		List<AbstractItemDTO> emptyCols = new ArrayList<>();
		emptyCols.add(new StateItemDTO(getUniqueItemIdentifier().appendLocal(newRowDmk + ".row-state"), 3));

		for (Col col : cols) {

			String newDmk = DMK.parse(newRowDmk).merge(LMK.parse(col.getDataModelKey())).toExternalForm();
			// Only its state 3 is used; the value stays null.
			ModelItemDTO miDTO = new ModelItemDTO(null, 3);
			OptionItemsDTO optionItems = null;

			// Select columns get their option items computed for the new row key, so the template
			// row can offer choices before the row exists.
			if (col.getValueModelItem() instanceof LogicModelItem.SelectItem) {
				optionItems = ((LogicModelItem.SelectItem) col.getValueModelItem()).getOptionItems(dataModel, newDmk);
			}

			ItemItemDTO child =
				new ItemItemDTO(col.getUniqueItemIdentifier().appendLocal(newDmk), miDTO.getState(), col.getType(), newDmk,
												   null, 1, 1, 0, optionItems, new ArrayList<>(),
												   col.isReadonly(), col.getAlign(), col.getStyle(), col.getStyleClass(),
												   null, null, col.isNegative(), col.getRendererAndValidator(), false,
												col.getValueKey(), null, null, null, null, null, false);

			emptyCols.add(child);

		}

		// The template row is never deletable, regardless of deleteRowEnabled.
		return new RowItemDTO(getUniqueItemIdentifier().appendLocal(newRowDmk), 3, newRowDmk, emptyCols, null,
												  false, null, null);
	}

	// --------------------------------------------------------------------------------------------------------

	/**
	 * Class for parsing Table entries from an XML config file.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {

			List<Element> elements = element.getChildren();
			List<ColDef> coldefs = new ArrayList<>();
			List<Col> cols = new ArrayList<>();
			List<LabelAddOn> labelAddOns = new ArrayList<>();
			Help help = null;
			WizardTableComparatorProvider comparator = null;

			// Every child element must have a registered parser, and the parsed object must be one
			// of the handled types, or parsing fails.
			for (Element subElement : elements) {

				try {
					// sub elements must be parsed no matter what type they are
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);

					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();

					// parsed object has to be handled depending on its type
					if (ref instanceof Help) {
						// If several Help children or comparator providers are present, the last
						// one wins.
						help = (Help) ref;
					} else if (ref instanceof LabelAddOn) {
						labelAddOns.add((LabelAddOn) ref);
					} else if (ref instanceof ColDef) {
						coldefs.add((ColDef) ref);
					} else if (ref instanceof Col) {
						cols.add((Col) ref);
					} else if (ref instanceof WizardTableComparatorProvider) {
						comparator = (WizardTableComparatorProvider) ref;
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// The header-add-on attribute is used only when there is no LabelAddOn child element.
			if (labelAddOns.isEmpty()) {
				String headerAddOnAtt = element.getAttribute("header-add-on");
				if (headerAddOnAtt != null) {
					labelAddOns.add(new LabelAddOn(element.getAttributeValue("header-add-on")));
				}
			}

			if (labelAddOns.isEmpty()) {
				//noinspection AssignmentToNull
				labelAddOns = null;
			}

			//transmit align-attributes to column-definitions
			for (int i = 0; i < cols.size(); i++) {
				// Alignment is copied by position from column i to column definition i. Extra
				// definitions keep their own alignment and extra columns are ignored.
				if (coldefs.size() > i) {
					coldefs.get(i).setAlign(cols.get(i).getAlign());
				}
			}

			// a help attribute replaces a help child element
			if (element.getAttribute("help") != null) {
				help = new Help(element.getAttributeValue("help"));
			}

			int rowsPerPage = 0;
			if (element.getAttribute("rows-per-page") != null) {
				// Defaults to 0 when absent; a non-numeric value throws NumberFormatException.
				rowsPerPage = Integer.parseInt(element.getAttribute("rows-per-page"));
			}

			// Other defaults applied below: editable false, add-rows and delete-rows true, align
			// "fill", colspan and rowspan 1, and onlyShowVisualizeButton "false". Empty column and
			// column definition lists are passed as null.
			String noEntryText = element.getAttributeValue("no-entry-text");
			if (noEntryText == null) {
				noEntryText = DEFAULT_NO_ENTRY_TEXT;
			}

			//noinspection MagicConstant
			return new ClassObjectPair(Table.class,
									   new Table(element.getAttributeValue("name"), element
										   .getAttributeValue("header"), labelAddOns, element
														 .getAttributeValue("state"), coldefs.isEmpty() ? null : coldefs, help, cols
														 .isEmpty() ? null : cols, element.getAttributeValue("sort"), WizardDisplayUtil
														 .getBoolean(element.getAttributeValue("editable"), false), WizardDisplayUtil
														 .getBoolean(element.getAttributeValue("add-rows"), true), WizardDisplayUtil
														 .getBoolean(element.getAttributeValue("delete-rows"), true), element
														 .getAttributeValue("exclude-ref"), WizardDisplayUtil.getString(element
														 .getAttributeValue("align"), "fill"), WizardDisplayUtil.getInt(element
														 .getAttributeValue("colspan"), 1), WizardDisplayUtil.getInt(element
														 .getAttributeValue("rowspan"), 1), WizardDisplayUtil.getBoolean(element
														 .getAttributeValue("readonly"), false), element.getAttributeValue("viewId"),
									   rowsPerPage, WizardDisplayUtil.getBoolean(element.getAttributeValue("filter"), false),
									   WizardDisplayUtil.getBoolean(element.getAttributeValue("statusFilter"), false),
									   WizardDisplayUtil.getBoolean(element.getAttributeValue("showPrintRow"), false),
									   element.getAttributeValue("button-plus-text"), noEntryText, comparator,
									   element.getAttribute("rowState"), element.getAttributeValue("styleClass"),
									   WizardDisplayUtil.getString(element.getAttributeValue("onlyShowVisualizeButton"), "false"),
									   WizardDisplayUtil.getString(element.getAttributeValue("custom-delete-msg-key"), "label.question.delete.table"),
									   WizardDisplayUtil.getString(element.getAttributeValue("delete-state-missing-rows-msg-key"), "")
									  ));
		}

	}

}
