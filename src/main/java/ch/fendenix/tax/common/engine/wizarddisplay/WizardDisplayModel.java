package ch.fendenix.tax.common.engine.wizarddisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.ModelRoot;
import ch.fendenix.tax.common.engine.modelitems.Module;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.util.WizardModelVisitor;
import ch.fendenix.tax.common.engine.wizarddisplay.items.Form;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The {@link ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModel} defines the visual appearance of a module in
 * the tax login. Every module will have an appropriate {@link Form} which holds all its visible elements.
 *
 * After defining them, they must be validated and correctly initialized (the referenced items in the logic model
 * must be resolved).
 *
 * This is done by the method {@link #initializeWizardDisplayModel(Map, Map)}
 *
 */
public class WizardDisplayModel {

	/**
	 * The tmoState value the transparency rules treat as released.
	 */
	public static final int TMO_STATE_RELEASED = 100; //Freigegeben

	private final Map<String, Form> formsMap;

	/**
	 * Initializes the {@link WizardDisplayModel}
	 *
	 * @param forms
	 *            List containing all forms belonging to the module
	 */
	public WizardDisplayModel(final List<Form> forms) {
		if (forms == null) {
			throw new NullPointerException("Forms list cannot be null.");
		}
		// LinkedHashMap keeps the list order of forms; initialization and visit follow that order.
		formsMap = new LinkedHashMap<>(forms.size());
		for (Form form : forms) {
			// A second form with the same name is rejected, so each name maps to exactly one form.
			if (formsMap.put(form.getName(), form) != null) {
				throw new IllegalArgumentException(
					"Multiple form available for the same module: " + form.getName());
			}
		}
	}

	/**
	 * This method is responsible to initialize the whole model in a  correct way
	 * We first run the {@link #preInitialization(Map, WizardDisplayModelItem, Deque)} method
	 * to verify that all references to the logic model are valid.
	 * <p>
	 * Then we add the wizardDisplayModelItem to a map which allows to access the items
	 * using their data model keys.
	 * <p>
	 * Finally each form is initialized.
	 *
	 * @param logicModelItems         Logic model items for this particular module
	 * @param wizardDisplayModelItems Map containing all items of the wizard display model
	 */
	public void initializeWizardDisplayModel(final Map<String, LogicModelItem> logicModelItems,
		final Map<String, Form> wizardDisplayModelItems) throws InvalidModelException {
		// Child item initialization
		for (Form form : formsMap.values()) {
			// A fresh deque per form, so accessor names never reach another form. The form is put
			// in the shared map before its own initialization runs.
			preInitialization(logicModelItems, form, new ArrayDeque<String>());
			final String key = form.getName();
			wizardDisplayModelItems.put(key, form);
			form.initializeWizardDisplayModel(logicModelItems, wizardDisplayModelItems);
		}
	}

	/**
	 * This method is called when the {@link WizardDisplayModel} is first created.
	 * It calls itself recursively to verify that item value holders are accessing only accepted items
	 *
	 * @param logicModel             Logic model items for this particular module
	 * @param item                   WizardDisplayModelItem that should be initialized
	 * @param tableEntryAccessors Table entry accessors that was traversed prior to hit this item, if item
	 *                            is an instance of {@link WTableEntryAccessor} it will be added to the queue so that nested children will have it properly set.
	 * @throws InvalidModelException if a WItemValueHolder refers to an unknown item or to an item outside of its table.
	 */
	private void preInitialization(
		final Map<String, LogicModelItem> logicModel,
		final WizardDisplayModelItem item,
		final Deque<String> tableEntryAccessors)  throws InvalidModelException {
		assert tableEntryAccessors != null;
		final List<? extends WizardDisplayModelItem> children = item.getChildren();
		// Items without children end the recursion and push nothing.
		if (children == null) {
			return;
		}
		// Register table entry accessor
		final boolean tableEntryAccessor = item instanceof WTableEntryAccessor;
		if (tableEntryAccessor) {
			tableEntryAccessors.push(((WTableEntryAccessor) item).getName());
		}
		// The innermost open accessor, or null outside all of them. Accessors are pushed before
		// and popped after the children, so each nested level sees its own.
		String currentAccessorName = tableEntryAccessors.peek();
		for (WizardDisplayModelItem child : children) {
			// The parent is set before descending, so every child has it during its own checks.
			child.setParent(item);
			if (child instanceof WItemValueHolder) {
				//If child is a value holder, verify that valueKey is within accessible accessor items
				final String valueKey = ((WItemValueHolder) child).getValueKey();
				final LogicModelItem lmi = logicModel.get(valueKey);
				if (lmi == null) {
					throw new InvalidModelException(
						String.format("Unable to find item %s defined in children item value holder.", valueKey));
				}
				final String indexedName = lmi.getNameWithTableIndexShapes();
				final int lastTableIndex = indexedName.lastIndexOf(".#");
				if (lastTableIndex != -1) {
					// Example: the shaped name "a.#.b.#.c" is cut at the last ".#" to "a.#.b", and
					// the shapes are then dropped, giving parentTable "a.b". The innermost
					// accessor name must start with it.
					final String parentTable = indexedName.substring(0, lastTableIndex).replaceAll("\\.#", "");
					// A table field outside any table entry accessor has no accessor name and
					// fails here.
					if (currentAccessorName == null || !currentAccessorName.startsWith(parentTable)) {
						throw new InvalidModelException(String.format("Cannot reference item %s in %s, outside of table %s.",
								lmi.getName(), currentAccessorName, parentTable));
					}
				}
			}
			preInitialization(logicModel, child, tableEntryAccessors);
		}
		// Pops only what this call pushed, keeping the deque balanced across the recursion.
		if (tableEntryAccessor) {
			//We finished with the current table entry, so remove it from the stack.
			final String accessorName = tableEntryAccessors.pop();
			assert item instanceof WTableEntryAccessor && accessorName.equals(currentAccessorName);
		}
	}

	/**
	 * Creates a {@link WizardDisplayInfoDTO.BreadcrumbsItemDTO} tree,
	 * once traversed bottom up it should return a breadcrumb list containing the root at the top.
	 *
	 * @param logicModelItems logic model items for this particular module
	 * @return WizardDisplayInfoDTO.BreadcrumbsItemDTO
	 */
	public WizardDisplayInfoDTO.BreadcrumbsItemDTO getBreadcrumbsRoot(Map<String, LogicModelItem> logicModelItems, String dmk) {
		final String navItemDMK;
		final String title;
		if (dmk == null) {
			throw new NullPointerException("key cannot be null");
		}
		LogicModelItem current = logicModelItems.get(EngineUtil.removeTableIndices(dmk));
		// An unknown key gives a placeholder breadcrumb without a child instead of null.
		if (current == null) {
			title = "keinTitel";
			navItemDMK = "nix-key";
			WizardDisplayInfoDTO.BreadcrumbsItemDTO child = null;
			return new WizardDisplayInfoDTO.BreadcrumbsItemDTO(title, navItemDMK, child);
		}
		WizardDisplayInfoDTO.BreadcrumbsItemDTO rootBreadcrumb = null;
		do {
			assert current != null;
			final String currentLmk = current.getName();
			if (current instanceof Module) {
				// Built from the item upward. Each breadcrumb found wraps the previous one as its
				// child, so the outermost module ends up as root.
				rootBreadcrumb =
					new WizardDisplayInfoDTO.BreadcrumbsItemDTO(((Module) current).getTitle(),
						EngineUtil.mergeModelKey(currentLmk, dmk), rootBreadcrumb);
			}
			// The parent is found by dropping the last key part, not via getParent.
			current = logicModelItems.get(EngineUtil.removeLastKeyPart(currentLmk));
		}
		while (current != null);
		// null when no Module lies on the path.
		return rootBreadcrumb;
	}

	/**
	 * Returns the list of navigation items for the current DM + TMO.
	 * Returns {@code null} if the top most parent module is neither at the root nor within a table.
	 *
	 * @param caller the caller type
	 */
	public List<WizardDisplayInfoDTO.NavigationsItemDTO> getNavigationsInfo(final Module module,
		final WizardDisplayModelItem.ProtectedMap dataModel, ModelRoot tmoRoot, final String navKey,
		final int tmoState, final int caller) {
		List<WizardDisplayInfoDTO.NavigationsItemDTO> result = null;
		List<LogicModelItem> topLMIs = null;

		// find top most parent
		Object parent = module.getParent();
		// Climbs past all enclosing modules to the first non-module ancestor.
		while (parent instanceof Module) {
			parent = ((LogicModelItem) parent).getParent();
		}

		// switch on topMost parent
		if (parent == null) {
			topLMIs = tmoRoot.getLogicModel().getTopLevelItems();
		}
		// Inside a table, navigation lists the table's children. Any other ancestor leaves topLMIs
		// null, and the method returns null.
		if (parent instanceof LogicModelItem.TableItem) {
			topLMIs = ((LogicModelItem) parent).getChildren();
		}

		// call method to create actual tree with correct datamodelkeys
		if (topLMIs != null) {
			result = getChildNavigationItems(dataModel, topLMIs, module, navKey, tmoState, caller);
		}
		return result;
	}

	/**
	 * Generates a list of NavigationsItemDTOs that contains its own children.
	 * Only the branch leading to "current" is descended into.
	 * <p>
	 * @param childLMIs list to work on.
	 * @param current current LogicModelItem to find.
	 * @param dataModelKey data model key used to build the data model key of every NavItem
	 * @param tmoState current state of the overall process
	 * @param caller current user
	 * @return list of children (nested NavigationsItemDTO).
	 */
	private List<WizardDisplayInfoDTO.NavigationsItemDTO> getChildNavigationItems(
		final WizardDisplayModelItem.ProtectedMap dataModel,
		final List<? extends LogicModelItem> childLMIs, LogicModelItem current,
		final String dataModelKey, final int tmoState, final int caller) {
		final List<WizardDisplayInfoDTO.NavigationsItemDTO> result = new ArrayList<>();

		if (childLMIs != null) {
			for (LogicModelItem lmi : childLMIs) {
				if (!(lmi instanceof Module)) {
					// only modules appear in the navigation
					continue;
				}
				final Module module = (Module) lmi;
				final String navItemDMK =
					EngineUtil.mergeModelKey(lmi.getName(), dataModelKey);
				// A module with no data model entry under this key is left out of the navigation.
				ModelItemDTO dto = dataModel.getWithoutTouch(navItemDMK);
				final int navigationState = getNavigationState(dataModel, module, dataModelKey, tmoState, caller);

				// for Every LogicModelItem we have to check disposability (dto may be null)
				if (dto == null || !isAvailableInNavigation(module, navigationState)) {
					continue;
				}

				//here we add possible children.
				List<WizardDisplayInfoDTO.NavigationsItemDTO> childNavItems = null;
				// Descends only into modules that are the current item or contain it by key path. Only the
				// branch toward current is expanded; the others get null children.
				if (current.getName().equals(lmi.getName())
					|| current.getName().startsWith(lmi.getName() + ".")) { // current lies within this module
					childNavItems = getChildNavigationItems(dataModel, lmi.getChildren(), current, dataModelKey, tmoState, caller);
				}

				// here we add the current node
				final WizardDisplayInfoDTO.NavigationsItemDTO navigationItem =
					new WizardDisplayInfoDTO.NavigationsItemDTO(navItemDMK,
						((Module) lmi).getTitle(), navigationState,
						current.getName().equals(lmi.getName()),
						childNavItems);
				result.add(navigationItem);
			}
		}
		return result;
	}

	/**
	 * This method checks if the {@link Module} is disabled for special users.
	 *
	 * @param module {@link Module} which should be checked
	 * @return {@code true} if the {@link Module} must be disabled otherwise {@code false}
	 */
	private boolean isDisabledModule(final Module module, final int caller) {
		boolean result = false;
		// Caller codes 1 and 2 are compared as they stand; either flag alone is enough to disable.
		if (module.isDisabledIfCd() && (caller == 1)) {
			result = true;
		}
		if (module.isDisabledIfOnline() && (caller == 2)) {
			result = true;
		}
		return result;
	}

	/**
	 * This method checks if the {@link Module} is transparent for special states of the TMO.
	 *
	 * @param module {@link Module} which should be checked
	 * @param tmoState the curret TMO state
	 * @return {@code true} if the {@link Module} is transparent otherwise {@code false}
	 */
	private boolean isTransparentModule(final Module module, final int tmoState) {
		boolean result = false;
		// Each flag is checked on its own; any matching one makes the module transparent.
		if (module.isTransparentIfNotReleasable() && ModelItemDTO.isMoreImportantState(tmoState, 2)) {
			result = true;
		}
		if (module.isTransparentIfNotReleased() && ((tmoState != TMO_STATE_RELEASED))) {
			result = true;
		}
		if (module.isTransparentIfReleased() && ((tmoState == TMO_STATE_RELEASED))) {
			result = true;
		}
		// && binds tighter than ||, so this is true for tmoState 7, or for 6 while not released.
		// Since 6 never equals TMO_STATE_RELEASED, it is in effect true for 6 or 7.
		if (module.isTransparentIfReceipted() && ((tmoState == 7) ||  (tmoState == 6) && (tmoState != TMO_STATE_RELEASED))) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns the key of the item that owns the first table above this module. Returns null for
	 * non-modules and for modules outside any table.
	 */
	public String getBack(String key, Map<String, LogicModelItem> logicModelItems) {

		LogicModelItem logicModelItem = logicModelItems.get(EngineUtil.removeTableIndices(key));
		if (!(logicModelItem instanceof Module)) {
			return null;
		}

		LogicModelItem current = logicModelItem;
		while (current.getParent() != null) {
			if (current.getParent() instanceof LogicModelItem.TableItem) {
				final String modulName = current.getParent().getParent().getName();
				return EngineUtil.mergeModelKey(modulName, key);
			}
			current = current.getParent();
		}
		return null;
	}

	/**
	 * Returns the previous module that is available in the navigation, skipping transparent modules.
	 *
	 * @param moduleDMK    DataModelKey of the current item
	 * @param dataModel    current data model
	 * @param logicModelItems   all logic model items
	 * @param tmoState     current state of the overall process
	 * @param caller       current user
	 * @return moduleDMK or null
	 */
	public String getPrev(final String moduleDMK,
	    final WizardDisplayModelItem.ProtectedMap dataModel,
		final Map<String, LogicModelItem> logicModelItems,
		final int tmoState, final int caller) {
		return getNeighbor(moduleDMK, dataModel, logicModelItems, tmoState, caller, false);
	}

	/**
	 * Returns the next module that is available in the navigation, skipping transparent modules.
	 *
	 * @param moduleDMK    DataModelKey of the current item
	 * @param dataModel    current data model
	 * @param logicModelItems   all logic model items
	 * @param tmoState     current state of the overall process
	 * @param caller       current user
	 * @return moduleDMK or null
	 */
	public String getNext(final String moduleDMK,
	    final WizardDisplayModelItem.ProtectedMap dataModel,
		final Map<String, LogicModelItem> logicModelItems,
		final int tmoState, final int caller) {
		return getNeighbor(moduleDMK, dataModel, logicModelItems, tmoState, caller, true);
	}

	private String getNeighbor(
	    final String moduleDMK,
	    final WizardDisplayModelItem.ProtectedMap dataModel,
		final Map<String, LogicModelItem> logicModelItems, final int tmoState, final int caller,
		final boolean next) {
		final LogicModelItem logicModelItem =
			logicModelItems.get(EngineUtil.removeTableIndices(moduleDMK));
		// Only module keys are accepted; anything else throws instead of returning null.
		if (!(logicModelItem instanceof Module)) {
			throw new IllegalArgumentException("Not a module data model key: " + moduleDMK);
		}
		Module neighbor = (Module) logicModelItem;
		// Follows the next or previous chain until it finds a module that is neither in state 11
		// nor unavailable. Returns null when the chain ends.
		while ((neighbor = next ? neighbor.getNextItem() : neighbor.getPreviousItem()) != null) {
			int navigationState =
				getNavigationState(dataModel, neighbor, moduleDMK, tmoState, caller);
			if (navigationState == 11 || !isAvailableInNavigation(neighbor, navigationState)) {
				continue;
			}
			return EngineUtil.mergeModelKey(neighbor.getName(), moduleDMK);
		}
		return null;
	}


	private boolean isAvailableInNavigation(final Module module, final int navigationState) {
		Form wForm = formsMap.get(module.getName());
		// Modules without a form, or with an extra form, never appear in navigation or as
		// neighbors.
		if ((wForm == null) || (wForm.isExtraFrom())) {
			return false;
		}
		// State 12 hides the module as well.
		return (navigationState != 12);
	}

	public String getParent(final String key, final Map<String, LogicModelItem> logicModelItems) {
		final LogicModelItem logicModelItem = logicModelItems.get(EngineUtil.removeTableIndices(key));
		if (!(logicModelItem instanceof Module)) {
			return null;
		}
		final LogicModelItem parentItem = logicModelItem.getParent();
		// null for non-modules and for modules without a parent.
		return parentItem != null ? EngineUtil.mergeModelKey(parentItem.getName(), key) : null;
	}

	/**
	 * Returns the navigation state for the desired key. Rules are:
	 * <ul>
	 * <li>If the module is disabled for the caller ({@link #isDisabledModule(Module, int)}), the disabled state is returned.</li>
	 * <li>If the state of the module is disabled, it is returned; it overrules the possible parent states.</li>
	 * <li>If any parent item has the disabled or visible state, that state is returned.</li>
	 * <li>If the module is transparent for the current TMO state ({@link #isTransparentModule(Module, int)}),
	 * the visible state is returned.</li>
	 * <li>Otherwise the state of the module is returned.</li>
	 * </ul>
	 *
	 * @param dataModel DataModel im current use
	 * @param module    {@link Module} current module
	 * @param key       Current data model key (DMK) of the module
	 * @param tmoState  State of the TMO
	 * @param caller    Caller type, used to apply the disabled flags of the module
	 * @return Returns the visible state for a module
	 */
	public int getNavigationState(final WizardDisplayModelItem.ProtectedMap dataModel,
	    final Module module, final String key, final int tmoState, final int caller) {
		// A caller-specific disable wins over every stored state.
		if (isDisabledModule(module, caller)) {
			return 12;
		}
		// get the module DTO
		ModelItemDTO moduleItem = dataModel.getModelItem(EngineUtil.mergeModelKey(module.getName(), key));
		final int moduleState = moduleItem.getState();
		// The module's own state 12 overrules its parents.
		if(moduleState == 12){
			return moduleState;
		}
		LogicModelItem parent = module;
		// Walks outward; the first parent in state 12 or 11 decides, before the module's own
		// transparency is checked.
		while ((parent = parent.getParent()) != null) {
            // get the parent module
			final String dmk = EngineUtil.mergeModelKey(parent.getName(), key);
			final ModelItemDTO miDTO = dataModel.getWithoutTouch(dmk);
			final int state = miDTO.getState();
			if ((state == 12) || (state == 11)) {
				return state;
			}
		}
		// Reached only when no parent is in state 12 or 11.
		if (isTransparentModule(module, tmoState)) {
			return 11;
		}
		return moduleState;
	}

	/**
	 * Visitor Pattern for visiting all elements in a tree.
	 */
	public void visit(@NonNull final WizardModelVisitor visitor) {
		if (visitor == null) {
			throw new NullPointerException("Model visitor cannot be null.");
		}
		for (Form form : formsMap.values()) {
			visit(visitor, form);
		}
	}

	private void visit(final WizardModelVisitor visitor, final WizardDisplayModelItem item) {
		assert visitor != null && item != null;
		// Pre-order: each item is visited before its children, and forms in list order.
		visitor.accept(item);
		final List<? extends WizardDisplayModelItem> children = item.getChildren();
		if (children != null) {
			for (final WizardDisplayModelItem child : children) {
				visit(visitor, child);
			}
		}
	}

	/**
	 * {@link ElementParser} implementation for {@link WizardDisplayModel} elements found within the XML
	 * configuration file.
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(
				@NonNull final Element element,
				@NonNull final ParserFactory factory) throws ElementParserException {
			// read all children objects
			final List<Element> elements = element.getChildren();
			final List<Form> childItems = new ArrayList<>(elements.size());
			for (Element subElement : elements) {
				try {
					final String subElementName = subElement.getName();
					final ElementParser parser = factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();
					// Only Form children are accepted; any other parsed element fails the whole
					// parse.
					if (ref instanceof Form) {
						childItems.add((Form) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException(
						"could not locate parser for " + subElement.getName(), pnre);
				}
			}
			return new ClassObjectPair(WizardDisplayModel.class, new WizardDisplayModel(childItems));
		}

	}
}
