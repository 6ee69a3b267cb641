/*
 * Models one node of a navigation tree that is read from XML, checked against the logic model at
 * initialization and rendered into navigation DTOs on each request. XMLFactory turns child
 * elements into sub-nodes or label add-ons and links each sub-node to its parent.
 * additionalInitialization then derives the table nesting depth from the parent and resolves item
 * names, rejecting any reference with more index shapes than that depth. getDTO recurses through
 * the sub-nodes, pushing each table row index onto the shared tableIndizes stack and popping it
 * again, so on a normal return the stack holds what it held before. A navigationPath stack, when
 * given, limits which branches get their children built.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.modelitems.Table;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class ExpertNavigationItem extends ExpertDisplayModelItem {
	/*
	 * Prefix which, followed by the name of the navigation item, forms the default description key.
	 */
	public static final String FORM_NAME_NAV_PREFIX = "nav.expert.";

	private ExpertNavigationItem parent;
	private final String name;
	private final String descKey;
	private final String iconName;
	private final List<ExpertNavigationItem> subItems;
	private final String stateItemNames;
	private final String printStateItemNames;
	private final String tableItemName;
	/**
	 * Count of ancestors that are table navigations, which is the number of row indices in effect
	 * below this node; set in additionalInitialization, for example 1 for a child of a top-level
	 * table navigation.
	 */
	private int superTablestructs;
	private List<LogicModelItem> stateItems; // not NULL
	private List<LogicModelItem> printStateItems; // not NULL
	private LogicModelItem tableItem;
	private final boolean extraForm;

	private final boolean printGesamtausdruck;
	private final boolean printEinzeldruck;
	private final String entryDescKey;
	private final String newEntryDescKey;
	private final String entryKey;
	private final String newEntryKey;
	private final List<ExpertLabelAddOn> entryDescAddOns;
	private boolean showNewEntry = true;
	private boolean deletableEntry = true;

	/**
	 * Sub-items come first, then label add-ons, each in the order they were parsed; either list
	 * may be null and then adds nothing.
	 */
	private final List<ExpertDisplayModelItem> children;

	private final String deleteItemName;
	private LogicModelItem deleteItem;

	/**
	 * Orders table row keys numerically, so rows "2" and "10" come out as 2, 10 rather than the
	 * string order "10", "2".
	 */
	private static Comparator<Object> tableRowSorter = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof String && o2 instanceof String) {
				// all keys need to be parseable as Integer
				return Integer.valueOf((String) o1).compareTo(Integer.valueOf((String) o2));
			}
			// Pairs that are not both strings compare equal, so the stable Collections.sort leaves
			// them in their incoming order.
			return 0;
		}
	};

	public ExpertNavigationItem(String name, String iconName, List<ExpertNavigationItem> subItems,
			String stateItemNames, String tableItemName, boolean extraForm, String printStateItemNames,
			String entryDescKey, List<ExpertLabelAddOn> entryDescAddOns,
			String newEntryDescKey, String newEntryKey, String entryKey, boolean showNewEntry, boolean deletableEntry,
			final String descKey, String deleteItem,
			final boolean printGesamtausdruck, final boolean printEinzeldruck) {
		super(null, ExpertDisplayInfoDTO.OUTPUT_NO_PAGE, true);
		this.name = name;
		this.iconName = iconName;
		this.subItems = subItems;
		this.stateItemNames = stateItemNames;
		this.tableItemName = tableItemName;
		this.extraForm = extraForm;
		this.printStateItemNames = printStateItemNames;
		this.entryDescKey = entryDescKey;
		this.newEntryDescKey = newEntryDescKey;
		this.entryDescAddOns = entryDescAddOns;
		this.entryKey = entryKey;
		this.showNewEntry = showNewEntry;
		this.deletableEntry = deletableEntry;
		this.newEntryKey = newEntryKey;
		this.descKey = descKey;
		this.deleteItemName = deleteItem;
		this.printGesamtausdruck = printGesamtausdruck;
		this.printEinzeldruck = printEinzeldruck;

		children = new ArrayList<ExpertDisplayModelItem>();
		if (subItems != null) {
			children.addAll(subItems);
		}
		if (entryDescAddOns != null) {
			children.addAll(entryDescAddOns);
		}
	}

	/**
	 * Key with no row indices; it equals the result of getAccessKey(stack) for an empty stack.
	 */
	public String getAccessKey() {
		return name + "#";
	}

	public String getName() {
		return name;
	}

	public List<LogicModelItem> getStateItems() {
		return stateItems;
	}

	@Override
	public List<ExpertDisplayModelItem> getChildren() {
		return children;
	}

	public int getSuperTablestructs() {
		return superTablestructs;
	}

	public List<ExpertNavigationItem> getSubItems() {
		return subItems;
	}

	/**
	 * A node is a table navigation exactly when a table attribute was given, and each child of
	 * such a node gets one more level in superTablestructs.
	 */
	protected boolean isTableNavigation() {
		return tableItemName != null;
	}

	private void setParent(ExpertNavigationItem parent) {
		this.parent = parent;
	}

	@Override
	public ExpertNavigationItem getParent() {
		return parent;
	}


	@Override
	protected void additionalInitialization(Map<String, LogicModelItem> logicModel,
			Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {
		super.additionalInitialization(logicModel, navigationItems);

		// Relies on the parent having been initialized first, because its superTablestructs is
		// read here; for example, a parent with depth 1 that is itself a table navigation gives 2.
		if (parent == null) {
			superTablestructs = 0;
		}
		else {
			superTablestructs = parent.getSuperTablestructs();
			if (parent.isTableNavigation()) {
				superTablestructs++;
			}
		}
		if (tableItemName != null) {
			tableItem = logicModel.get(tableItemName);
			// A name missing from the logic model also ends up here, because null is not an
			// instance of Table.
			if (!(tableItem instanceof Table)) {
				throw new InvalidModelException("invalid reference to table item (" + tableItemName + ") in "
						+ this.getClass().getName() + " (" + this.name + ")");
			}
			String nwtis = tableItem.getNameWithTableIndexShapes();
			// A table item whose name holds one index shape is accepted only below at least one
			// table navigation.
			if (ExpertDisplayUtil.getShapeCount(nwtis) > superTablestructs) {
				throw new InvalidModelException("invalid reference to table item (" + tableItemName + ") in "
						+ this.getClass().getName() + " (" + this.name + ")");
			}
		}
		// Must run after superTablestructs is set, because resolveStateItems checks each item's
		// shape count against it; an empty state list is rejected, while printStateItems may stay
		// empty.
		stateItems = resolveStateItems(stateItemNames, logicModel);
		if (stateItems.isEmpty()) {
			throw new InvalidModelException("missing stateItems in " + this.getClass().getName() + " (" + this.name + ")");
		}
		printStateItems = resolveStateItems(printStateItemNames, logicModel);
		if (deleteItemName != null) {
			deleteItem = logicModel.get(deleteItemName);
			if (deleteItem == null) {
				throw new InvalidModelException("invalid reference to delete item (" + deleteItemName + ") in "
						+ this.getClass().getName() + " (" + this.name + ")");
			}
		}
	}

	/**
	 * Splits a comma-separated list and trims each part, so "a, b" looks up "a" and "b"; null or
	 * empty input gives an immutable empty list, and an unknown name or one with more index shapes
	 * than superTablestructs throws.
	 */
	private List<LogicModelItem> resolveStateItems(String names, Map<String, LogicModelItem> logicModel)
			throws InvalidModelException {
		if (names == null || names.isEmpty()) {
			return Collections.emptyList();
		}
		List<LogicModelItem> items = new ArrayList<LogicModelItem>();
		StringTokenizer st = new StringTokenizer(names, ",");
		while (st.hasMoreTokens()) {
			String s = st.nextToken().trim();
			LogicModelItem lmi = logicModel.get(s);
			if (lmi == null) {
				throw new InvalidModelException("invalid state reference into logic Model (" + s + ") in "
						+ this.getClass().getName() + " (" + this.name + ")");
			}
			String nwtis = lmi.getNameWithTableIndexShapes();
			if (ExpertDisplayUtil.getShapeCount(nwtis) > superTablestructs) {
				throw new InvalidModelException("invalid state reference into logic Model (" + s + ") in "
						+ this.getClass().getName() + " (" + this.name + ")");
			}
			items.add(lmi);
		}
		return items;
	}

	/**
	 * Builds the DTO for this node at the row position held in tableIndizes. It returns null when
	 * the state is 12, or 11 in readonly mode, so the caller drops the node. Sub-items are built
	 * only when this node lies on navigationPath or no path is given; otherwise subItemDTOs stays
	 * null.
	 */
	public ExpertDisplayInfoDTO.NavigationDTO getDTO(ExpertDisplayModel.@NonNull ProtectedMap dataModel,
			@Nullable String formKey, @NonNull FastStack tableIndizes,
			@Nullable FastStack navigationPath, boolean readonly) {
		// Indices are joined by dots, so indices 3 and 7 give "X#3.7"; this matches the index
		// part of the dotted access key built by getAccessKey.
		StringBuilder tableKey = new StringBuilder("X#");
		Iterator<Object> i = tableIndizes.iterator();
		while (i.hasNext()) {
			tableKey.append(i.next());
			if (i.hasNext()) {
				tableKey.append('.');
			}
		}
		int state = calcState(stateItems, dataModel, tableKey.toString());
		if (state == 12) {
			return null;
		}
		if (state == 11 && readonly) {
			return null; // hide deactivated navigation items in readonly mode
		}
		// Uses the same rule as the state but over printStateItems; with none configured,
		// calcState yields 1.
		int printState = calcState(printStateItems, dataModel, tableKey.toString());
		List<ExpertDisplayInfoDTO.NavigationDTO> subItemDTOs = null;
		ExpertDisplayInfoDTO.NavigationDTO newEntryItem = null;
		// A null path expands every branch; otherwise only the node on top of the path expands,
		// and after the pop its descendants compare against the next path element.
		if (navigationPath == null || (!navigationPath.isEmpty() && navigationPath.peek() == this)) {
			if (navigationPath != null) {
				// equals this
				// remove from path to prevent future usage
				navigationPath.pop();
			}
			subItemDTOs = new ArrayList<ExpertDisplayInfoDTO.NavigationDTO>();
			if (tableItem != null) {
				// Index for the placeholder row: 90000, unless an existing row reaches it, in
				// which case one above the highest; for example rows 1, 3, 90004 give 90005.
				int newIndex = 90000;
				String tableDMK = ExpertDisplayUtil.getModelItemKey(tableItem, tableKey.toString());
				// The table item's value is read as a set of row keys; a missing DTO or null value
				// skips the row loop, leaving only the new-row entries.
				ModelItemDTO miDTO = dataModel.getWithoutTouch(tableDMK);
				if (miDTO != null && miDTO.getValue() != null) {
					@SuppressWarnings("unchecked")
					List<Object> sortedRows = new ArrayList<Object>((Set<Object>) miDTO.getValue());
					Collections.sort(sortedRows, tableRowSorter);
					for (Object currentTableEntryIndex : sortedRows) {
						int ctei = Integer.valueOf(currentTableEntryIndex.toString());
						if (ctei >= newIndex) {
							// find highest number for new entry
							newIndex = ctei + 1;
						}
						// Pushed so that the access keys, sub-items and selection all see this
						// row's index; it is popped again at the end of the iteration.
						tableIndizes.push(currentTableEntryIndex);
						// With no formKey every row counts as selected; otherwise
						// ExpertDisplayUtil decides from the row index and superTablestructs.
						boolean tableEntryIsSelected =
								formKey == null
										|| ExpertDisplayUtil.isTableEntrySelected(superTablestructs,
												currentTableEntryIndex, formKey);
						String fak = getAccessKey(tableIndizes);
						// Row key is the table key plus the row, for example tableDMK + ".4"; its
						// DTO supplies the row's state.
						String rowDMK = tableDMK + '.' + currentTableEntryIndex;
						ModelItemDTO rowDTO = dataModel.getWithoutTouch(rowDMK);
						// Add-ons are evaluated against the row's own access key, before that key
						// may be replaced by the first sub-item's key below.
						List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> descAddOns = getDescAddOns(dataModel, fak);
						List<ExpertDisplayInfoDTO.NavigationDTO> tableEntrySubItemDTOs =
								getSubItemDTOs(dataModel, formKey, tableIndizes, navigationPath, readonly);
						if (tableEntrySubItemDTOs != null && !tableEntrySubItemDTOs.isEmpty()) {
							ExpertDisplayInfoDTO.NavigationDTO entry = tableEntrySubItemDTOs.get(0);
							fak = entry.getAccessKey(); // Navigation springt auf erstes Sub-Item
						}
						ExpertDisplayInfoDTO.NavigationDTO newDTO = new ExpertDisplayInfoDTO.NavigationDTO(rowDTO.getState(), entryKey,
								fak, null,
								tableEntrySubItemDTOs,
								tableEntryIsSelected, rowDMK, false,
								printState, entryDescKey, descAddOns, deletableEntry, true, null,
								getUniqueItemIdentifier().appendLocal("." + formKey + '.' + currentTableEntryIndex),
								printGesamtausdruck, printEinzeldruck);
						subItemDTOs.add(newDTO);
						tableIndizes.pop();
					}
				}
				// Readonly views get neither the placeholder row nor the new-entry link.
				if (!readonly) {
					tableIndizes.push(Integer.valueOf(newIndex).toString());
					// add new Entry
					List<ExpertDisplayInfoDTO.NavigationDTO> tableEntrySubItemDTOs =
							getSubItemDTOs(dataModel, formKey, tableIndizes, navigationPath, readonly);
					String fak = getAccessKey(tableIndizes);
					if (tableEntrySubItemDTOs != null && !tableEntrySubItemDTOs.isEmpty()) {
						// select DTO of first entry
						ExpertDisplayInfoDTO.NavigationDTO entry = tableEntrySubItemDTOs.get(0);
						fak = entry.getAccessKey();
					}
					// The placeholder row is listed only when formKey selects index newIndex.
					if (ExpertDisplayUtil.isTableEntrySelected(superTablestructs, newIndex, formKey)) {
						ExpertDisplayInfoDTO.NavigationDTO newDTO = new ExpertDisplayInfoDTO.NavigationDTO(3, entryKey, fak,
								null, tableEntrySubItemDTOs, true, null, false,
								printState, entryDescKey, getDescAddOns(dataModel, fak), true, true, null,
								getUniqueItemIdentifier().appendLocal("." + formKey + '.' + newIndex), printGesamtausdruck,
								printEinzeldruck);

						subItemDTOs.add(newDTO);
					}

					// The new-entry link shares the placeholder's access key, so it leads to the
					// same target; it is also handed to this node's own DTO below.
					if (showNewEntry) {
						newEntryItem = new ExpertDisplayInfoDTO.NavigationDTO(3,
								newEntryKey, fak,
								null, null, false, null, false,
								printState, newEntryDescKey, null, false, false, null,
								getUniqueItemIdentifier().appendLocal("." + formKey + '.' + "NEW"),
								printGesamtausdruck, printEinzeldruck);
						subItemDTOs.add(newEntryItem);
					}

					// Restores tableIndizes to the enclosing rows before the node's own key is
					// built.
					tableIndizes.pop();
				}
			}
			else {
				// Non-table nodes pass the index stack unchanged to their sub-items.
				subItemDTOs = getSubItemDTOs(dataModel, formKey, tableIndizes, navigationPath, readonly);
			}
		}
		// The node's own key uses only the enclosing rows; for example, name "kids" under row 2
		// gives "kids#2", and the node is selected only when that equals formKey exactly.
		String fak = getAccessKey(tableIndizes);
		boolean selected = fak.equals(formKey);
		String dmkDelete = null;
		if (deleteItem != null) {
			// A delete key exists only when a deleteItem is configured, and its presence is what
			// marks the node deletable.
			dmkDelete = ExpertDisplayUtil.getModelItemKey(deleteItem, fak);
		}
		return new ExpertDisplayInfoDTO.NavigationDTO(state, name, fak, iconName, subItemDTOs, selected, dmkDelete,
				extraForm, printState, descKey, null, dmkDelete != null, true, newEntryItem,
				getUniqueItemIdentifier().appendLocal("." + formKey), printGesamtausdruck, printEinzeldruck);
	}

	/**
	 * Empty item lists give 1. Otherwise the loop tracks the most important propagatable state and
	 * the least important state overall. If that least important state is not propagatable it
	 * wins; otherwise the most important propagatable state does. The start values 1 and 12 seed
	 * the two comparisons.
	 */
	private int calcState(List<LogicModelItem> items, ExpertDisplayModel.ProtectedMap dataModel, String tableKey) {
		int state = 1;
		if (!items.isEmpty()) {
			int maxPropagateableState = 1;
			int minState = 12;
			for (LogicModelItem lmi : items) {
				ModelItemDTO miDTO = dataModel.getWithoutTouch(ExpertDisplayUtil.getModelItemKey(lmi, tableKey));
				int newState = miDTO.getState();
				if (ModelItemDTO.isPropagatableState(newState)) {
					if (ModelItemDTO.isMoreImportantState(newState, maxPropagateableState)) {
						maxPropagateableState = newState;
					}
				}
				if (!ModelItemDTO.isMoreImportantState(newState, minState)) {
					minState = newState;
				}
			}
			if (!ModelItemDTO.isPropagatableState(minState)) {
				state = minState;
			}
			else {
				state = maxPropagateableState;
			}
		}
		return state;
	}

	/**
	 * Builds name#i1.i2 from the current index stack, for example "kids#2.5"; with an empty stack
	 * the result is "kids#".
	 */
	private String getAccessKey(FastStack tableIndizes) {
		StringBuilder result = new StringBuilder(name);
		result.append('#');
		Iterator j = tableIndizes.iterator();
		while (j.hasNext()) {
			result.append(j.next().toString());
			if (j.hasNext()) {
				result.append('.');
			}
		}
		return result.toString();
	}

	/**
	 * Returns null rather than an empty list when there are no sub-items or every sub-item
	 * returned null, which is why callers check both; all sub-items share and consume the same
	 * navigationPath.
	 */
	private List<ExpertDisplayInfoDTO.NavigationDTO> getSubItemDTOs(ExpertDisplayModel.ProtectedMap dataModel,
			String formKey, FastStack tableIndizes, FastStack navigationPath, boolean readonly) {
		List<ExpertDisplayInfoDTO.NavigationDTO> result = null;
		if (subItems != null) {
			for (Object element : subItems) {
				ExpertNavigationItem subItem = (ExpertNavigationItem) element;
				ExpertDisplayInfoDTO.NavigationDTO subItemDTO = subItem.getDTO(dataModel, formKey, tableIndizes, navigationPath, readonly);
				if (subItemDTO != null) {
					if (result == null) {
						result = new ArrayList<ExpertDisplayInfoDTO.NavigationDTO>();
					}
					result.add(subItemDTO);
				}
			}
		}
		return result;
	}

	/**
	 * Evaluates each label add-on, in order, within a request context bound to the given access
	 * key; returns null when none are configured.
	 */
	private List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> getDescAddOns(ExpertDisplayModel.ProtectedMap dataModel,
			String fak) {
		List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> labelAddOnDTOs = null;
		if (entryDescAddOns != null && !entryDescAddOns.isEmpty()) {
			ExpertDisplayModel.RequestContext requestContext = new ExpertDisplayModel.RequestContext(dataModel, fak,
					null, null, null, null, null, null);
			labelAddOnDTOs = new ArrayList<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO>();
			for (ExpertLabelAddOn labelAddOn : entryDescAddOns) {
				ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO labelAddOnDTO = labelAddOn.getLabelAddOnDTO(requestContext);
				labelAddOnDTOs.add(labelAddOnDTO);
			}
		}
		return labelAddOnDTOs;
	}


	/**
	 * Parses a navigation element. Each child element goes through the factory's parser for its
	 * tag name and must yield a navigation item or a label add-on; anything else raises
	 * ElementParserException.
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			List<ExpertNavigationItem> subItems = null;
			List<ExpertLabelAddOn> descAddOns = null;
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof ExpertNavigationItem) {
						if (subItems == null) {
							subItems = new ArrayList<ExpertNavigationItem>();
						}
						subItems.add((ExpertNavigationItem) ref);
					}
					else if (ref instanceof ExpertLabelAddOn) {
						if (descAddOns == null) {
							descAddOns = new ArrayList<ExpertLabelAddOn>();
						}
						descAddOns.add((ExpertLabelAddOn) ref);
					}
					else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				}
				catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			String name = element.getAttributeValue("name");
			String descKey = element.getAttributeValue("descKey");
			// For example, name "kids" without a descKey attribute gives "nav.expert.kids".
			if (descKey == null) {
				descKey = FORM_NAME_NAV_PREFIX + name;
			}

			// Boolean attributes default to true, except extraForm, which defaults to false.
			ExpertNavigationItem eni = new ExpertNavigationItem(name,
					element.getAttributeValue("icon"),
					subItems,
					element.getAttributeValue("stateItems"),
					element.getAttributeValue("table"),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("extraForm"), false),
					element.getAttributeValue("printStateItems"),
					element.getAttributeValue("entryDescKey"),
					descAddOns,
					element.getAttributeValue("newEntryDescKey"),
					element.getAttributeValue("newEntryKey"),
					element.getAttributeValue("entryKey"),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("showNewEntry"), true),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("deletableEntry"), true),
					descKey,
					element.getAttributeValue("deleteItem"),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("printGesamtausdruck"), true),
					ExpertDisplayUtil.getBoolean(element.getAttributeValue("printEinzeldruck"), true));
			// Parents can be linked only once the parent object exists; additionalInitialization
			// later reads them to derive superTablestructs.
			if (subItems != null) {
				for (ExpertNavigationItem subItem : subItems) {
					subItem.setParent(eni);
				}
			}
			return new ClassObjectPair(ExpertNavigationItem.class, eni);
		}

	}
}
