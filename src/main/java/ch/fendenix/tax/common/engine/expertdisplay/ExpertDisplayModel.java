/*
 * Builds and serves an expert display model made of a set of form items keyed by name and a tree
 * of navigation items, which the constructor also indexes flat by name.
 * initializeExpertDisplayModel has to run before anything is rendered: it initializes each form
 * under its own name and each top-level navigation item under "Navigation". getExpertDisplayInfo
 * resolves a form key, or picks the first usable top-level navigation entry when none is given. It
 * then builds a RequestContext from that form's default fonts and pattern and lets the form build
 * the DTO. ProtectedMap wraps the data map, caching reads and pushing missing or untouched entries
 * through Engine.update while collecting the resulting persistence writes. XMLFactory assembles
 * the model from parsed child elements, and visit walks the forms depth-first.
 */
package ch.fendenix.tax.common.engine.expertdisplay;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.ExpertModelVisitor;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.NavigationDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO.PatternDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.PersistenceWriteDTO;
import ch.fendenix.tax.common.transfer.dto.UpdateResultDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidModelItemKeyException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * This is the central-most class of the expertdisplay package. It is used as the access
 * point to the object hierarchy. It itself expects ExpertFormItems as children.
 */
public class ExpertDisplayModel {

	/**
	 * a map of child items ~ Map<String, ExpertFormItem>
	 */
	private final @Nullable Map<String, ExpertFormItem> formItems;

	/**
	 * the child list of the navigation item
	 */
	private final @Nullable List<ExpertNavigationItem> mainNavigationItems;

	/**
	 * a map with all the navigation items in the navigation tree (so that we can directly access them by their name)
	 */
	private final @NonNull Map<String, ExpertNavigationItem> allNavigationItems = new HashMap<>();

	/**
	 * Either collection may be null, since XMLFactory passes null when no child of that kind
	 * exists. The navigation index is filled once here, so items added to the list later never
	 * reach allNavigationItems.
	 */
	public ExpertDisplayModel(
		final @Nullable Map<String, ExpertFormItem> formItems,
		final @Nullable List<ExpertNavigationItem> mainNavigationItems) {
		this.formItems = formItems;
		this.mainNavigationItems = mainNavigationItems;
		registerAllNavigationItems(mainNavigationItems);
	}

	/**
	 * Depth-first registration keyed by getName(): item A with sub-items B and C registers A, B,
	 * C. A duplicate name anywhere in the tree overwrites the earlier entry.
	 */
	private void registerAllNavigationItems(final @Nullable List<ExpertNavigationItem> navigationItems) {
		if (navigationItems == null || navigationItems.isEmpty()) {
			return;
		}
		for (final ExpertNavigationItem element : navigationItems) {
			allNavigationItems.put(element.getName(), element);
			registerAllNavigationItems(element.getSubItems());
		}
	}

	/**
	 * Initializes the expert display model and its children calls the initializeExpertDisplayModel method on all child
	 * objects, passing down its identification, the logic model and the form- and navigationItems
	 *
	 * @param logicModelItems
	 * @throws InvalidModelException
	 */
	public void initializeExpertDisplayModel(final @NonNull Map<String, LogicModelItem> logicModelItems) throws InvalidModelException {
		if(formItems != null){
			for (final ExpertFormItem form : formItems.values()) {
				// Each form gets its own name as formId, from which the base class derives the
				// unique identifiers of the form and all its descendants.
				form.initializeExpertDisplayModel(logicModelItems, formItems, form.getName());
			}
		}
		if(mainNavigationItems != null){
			for (final ExpertNavigationItem navItem : mainNavigationItems) {
				// All navigation items share the fixed id "Navigation" rather than a form name.
				navItem.initializeExpertDisplayModel(logicModelItems, formItems, "Navigation");
			}
		}
	}

	/**
	 * getExpertDisplayInfo returns the info to display as an ExpertDisplayInfoDTO. If no key is provided, the first
	 * valid key is searched. If the key is right, we return an ExpertDisplayInfoDTO
	 * containing the navigation tree and the requested form.
	 *
	 * @param dataModel
	 * @param key
	 * @param logicModelItems
	 * @param locale
	 * @param mode
	 * @return expertDisplayInfoDTO, containing the required information
	 */
	public @Nullable ExpertDisplayInfoDTO getExpertDisplayInfo(@NonNull final ProtectedMap dataModel, @Nullable final String key, @NonNull final Map<String, LogicModelItem> logicModelItems,
			@Nullable final Locale locale, final int mode) {
		// With no navigation tree this returns null before any key is checked, even when a key was
		// supplied.
		if(mainNavigationItems == null){
			return null;
		}
		String formKey = key;
		//if there is no key, we will find the first available one (skipping states 11 and 12 and extra forms)
		if (formKey == null) {
			// Top-level entries are evaluated with no table indices, so the stack stays empty.
			final FastStack tableIndices = new FastStack();//this is so far empty
			for (final ExpertNavigationItem eni : mainNavigationItems) {
				final NavigationDTO navDTO = eni.getDTO(dataModel, null, tableIndices, null, true);
				// Null DTOs, entries whose state is 11 or 12, and extra forms are skipped. The
				// first remaining top-level entry supplies the key, and if none qualifies, formKey
				// stays null.
				if ((navDTO != null) && (navDTO.getState() != 11 && navDTO.getState() != 12) && !(navDTO.isExtraForm())) {
					formKey = eni.getAccessKey();
					break;
				}
			}
		}
		//if the key is still null, this will throw an error
		if (formKey != null && formItems != null) {
			//this is the formKey without any table indizes!
			final ExpertFormItem efi = formItems.get(ExpertDisplayUtil.getFormKeyWithoutTableIndizes(formKey));
			// The form is found by the key with table indices stripped, but the context keeps the
			// full key so the form can resolve indexed entries.
			if (efi != null) {
				final RequestContext ctx = new RequestContext(dataModel, formKey, efi.getDefaultFont(), efi.getDefaultTableFont(), efi.getDefaultTableHeaderFont(), efi.getDefaultTableTitleFont(), efi.getDefaultTableTitlePattern(),
						logicModelItems);
				// The form receives both the navigation tree and the flat index, so it can build
				// the navigation part and look items up by name.
				return efi.getDTO(ctx, mainNavigationItems, allNavigationItems, locale, mode);
			}
		}
		// Reached when no key could be found, formItems is null or no form matches. A missing key
		// shows as "null" in the message.
		throw new InvalidModelItemKeyException("invalid form access key (" + formKey + ")");
	}

	public @Nullable List<LogicModelItem> getFormStateItems(@NonNull final String formAccessKey) {
		// Table indices are stripped before the lookup, and an unknown name yields null.
		final ExpertNavigationItem navItem = allNavigationItems.get(ExpertDisplayUtil.getFormKeyWithoutTableIndizes(formAccessKey));
		if (navItem != null) {
			return navItem.getStateItems();
		}
		return null;
	}

	/**
	 * Top-level items are rendered unfiltered, each with a fresh empty FastStack, and null DTOs
	 * are dropped. The result is never null, only empty when there is no tree.
	 */
	public @NonNull List<NavigationDTO> getExpertNavigationItems(final ProtectedMap dataModel) {
		final List<NavigationDTO> result = new ArrayList<>();
		if(mainNavigationItems != null){
			for (final ExpertNavigationItem eni : mainNavigationItems) {
				final NavigationDTO dto = eni.getDTO(dataModel, null, new FastStack(), null, true);
				if (dto != null) {
					result.add(dto);
				}
			}
		}
		return result;
	}

	/**
	 * Per-request bundle handed to the form's DTO building. Everything except barcodeLines is
	 * fixed at construction.
	 */
	public static class RequestContext {
		private final @NonNull ProtectedMap dataModel;
		private final @Nullable String formAccessKey;
		private final @Nullable FontDTO defaultFont;
		private final @Nullable FontDTO defaultTableFont;
		private final @Nullable FontDTO defaultTableHeaderFont;
		private final @Nullable FontDTO defaultTableTitleFont;
		private final @Nullable PatternDTO defaultTableTitlePattern;
		private final @Nullable Map<String, LogicModelItem> logicModelItems;
		private @Nullable List<?> barcodeLines;

		public RequestContext(@NonNull final ProtectedMap dataModel, @Nullable final String formAccessKey, @Nullable final FontDTO defaultFont, @Nullable final FontDTO defaultTableFont,
				@Nullable final FontDTO defaultTableHeaderFont, @Nullable final FontDTO defaultTableTitleFont, @Nullable final PatternDTO defaultTableTitlePattern, @Nullable final Map<String, LogicModelItem> model) {
			// The data model is required and a null one fails here with NullPointerException,
			// while every other value may be null.
			this.dataModel = Objects.requireNonNull(dataModel);
			this.formAccessKey = formAccessKey;
			this.defaultFont = defaultFont;
			this.defaultTableFont = defaultTableFont;
			this.defaultTableHeaderFont = defaultTableHeaderFont;
			this.defaultTableTitleFont = defaultTableTitleFont;
			this.defaultTableTitlePattern = defaultTableTitlePattern;
			this.logicModelItems = model;
		}

		public @NonNull ProtectedMap getDataModel() {
			return dataModel;
		}

		public @Nullable String getFormAccessKey() {
			return formAccessKey;
		}

		public @Nullable FontDTO getDefaultFont() {
			return defaultFont;
		}

		public @Nullable FontDTO getDefaultTableFont() {
			return defaultTableFont;
		}

		public @Nullable FontDTO getDefaultTableHeaderFont() {
			return defaultTableHeaderFont;
		}

		public @Nullable FontDTO getDefaultTableTitleFont() {
			return defaultTableTitleFont;
		}

		public @Nullable PatternDTO getDefaultTableTitlePattern() {
			return defaultTableTitlePattern;
		}

		public @Nullable Map<String, LogicModelItem> getLogicModelItems() {
			return logicModelItems;
		}

		public void setBarcodeLines(@Nullable final List<?> barcodeLines) {
			this.barcodeLines = barcodeLines;
		}

		public @Nullable List<?> getBarcodeLines() {
			return barcodeLines;
		}
	}

	public static class ProtectedMap extends LogicModelItem.ProtectedMap {
		private final @NonNull Engine e;
		private boolean writeOnView;
		/**
		 * Per-instance cache of what getModelItem returned, so repeated reads of a key yield the
		 * same DTO and a placeholder is written at most once per key. getTable and getWithoutTouch
		 * bypass it.
		 */
		private final @NonNull Map<Object,  ModelItemDTO> cache = new HashMap<>();

		public ProtectedMap(@NonNull final Map<String, ModelItemDTO> nestedMap, final boolean writeOnView, @NonNull final Engine e) {
			super(nestedMap, true);
			this.writeOnView = writeOnView;
			this.e = e;
		}

		public @NonNull ModelItemDTO getModelItem(@NonNull final String key) {
			ModelItemDTO modelItemDTO = cache.get(key);
			if(modelItemDTO != null) {
				return modelItemDTO;
			}
			modelItemDTO = nestedMap.get(key);
			if (modelItemDTO == null) {
				// A missing key yields a placeholder with a null value and the code 3.
				modelItemDTO = new ModelItemDTO(null, 3);
				// The placeholder is pushed into the engine only when writeOnView is set;
				// otherwise it is only cached.
				if (writeOnView) {
					writeItemInModelOnRead(modelItemDTO, key);
				}
			}
			cache.put(key, modelItemDTO);
			return modelItemDTO;
		}

		private void writeItemInModelOnRead(@NonNull final ModelItemDTO modelItemDTO, @NonNull final String key) {
			final Map<String, ModelItemDTO> changes = new HashMap<>();
			changes.put(key, modelItemDTO);
			// The single change goes through the engine. The resulting persistence writes and
			// table updates are merged into the maps inherited from the parent, overwriting
			// entries with equal keys.
			final UpdateResultDTO result = e.update(nestedMap, changes, true);
			getChangedMap().putAll(result.getPersistenceWriteDTOs());
			getTableUpdates().putAll(result.getTableUpdates());
		}

		public @NonNull ModelItemDTO getTable(@NonNull final String key) {
			// Reads nestedMap directly, not the cache.
			ModelItemDTO modelItemDTO = nestedMap.get(key);
			if (modelItemDTO == null) {
				//if the key is not in the map, we create the entry
				modelItemDTO = new ModelItemDTO(new HashSet<>(), 1);
				modelItemDTO.setTouched();
				final Map<String, ModelItemDTO> changes = new HashMap<>();
				changes.put(key, modelItemDTO);
				final Map<String, List<PersistenceWriteDTO>> result = e.update(nestedMap, changes, true).getPersistenceWriteDTOs();
				getChangedMap().putAll(result);
			}
			// Runs for entries with a null value or not yet touched, so a freshly created table
			// skips it. An untouched entry is cloned first so the touch lands on the clone, not on
			// the DTO held in nestedMap, and that clone is written and returned. Only persistence
			// writes are merged here, not table updates.
			if ((modelItemDTO.getValue() == null) || !modelItemDTO.isTouched()) {
				//if the element is not touched, we have to write it in the e -> update - call
				if(!modelItemDTO.isTouched()){
					modelItemDTO = modelItemDTO.clone(modelItemDTO.getValue());
					modelItemDTO.setTouched();
				}
				final Map<String, ModelItemDTO> changes = new HashMap<>();
				changes.put(key, modelItemDTO);
				final Map<String, List<PersistenceWriteDTO>> result = e.update(nestedMap, changes, true).getPersistenceWriteDTOs();
				getChangedMap().putAll(result);
			}
			return modelItemDTO;
		}

		public @NonNull ModelItemDTO getWithoutTouch(@NonNull final String key) {
			ModelItemDTO modelItemDTO = nestedMap.get(key);
			// No cache, no touch and no engine call: a missing key gets a new placeholder on every
			// call.
			if (modelItemDTO == null) {
				modelItemDTO = new ModelItemDTO(null, 3);
			}
			return modelItemDTO;
		}
		public boolean getWriteOnView() {
			return writeOnView;
		}

		/**
		 * Affects only later cache misses, since keys already cached keep the DTO they got.
		 */
		public void setWriteOnView(final boolean writeOnView) {
			this.writeOnView = writeOnView;
		}
	}

	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			final List<Element> elements = element.getChildren();
			Map<String, ExpertFormItem> formItems = null;
			List<ExpertNavigationItem> navigationItems = null;
			// Each child is parsed by the parser registered in the factory under the child's
			// element name.
			for (final Element e : elements) {
				try {
					final String eName = e.getName();
					final ElementParser theParser = factory.getParser(eName);
					final ClassObjectPair cop = theParser.parse(e, factory);
					final Object ref = cop.getObject();
					// Navigation items keep document order, and forms are keyed by name, so a
					// later form with the same name replaces an earlier one.
					if (ref instanceof ExpertNavigationItem) {
						if (navigationItems == null) {
							navigationItems = new ArrayList<>();
						}
						navigationItems.add((ExpertNavigationItem) ref);
					} else if (ref instanceof ExpertFormItem) {
						if (formItems == null) {
							formItems = new HashMap<>();
						}
						formItems.put(((ExpertFormItem) ref).getName(), (ExpertFormItem) ref);
					} else {
						// Any other object type rejects the whole element.
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					// A child with no registered parser is reported as a parse failure of this
					// element.
					throw new ElementParserException("could not locate parser for " + e.getName(), pnre);
				}
			}
			// Collections stay null when no child of that kind appeared, which the model
			// tolerates.
			return new ClassObjectPair(ExpertDisplayModel.class, new ExpertDisplayModel(formItems, navigationItems));
		}
	}

	/**
	 * Visits all model items for the given visitor.
	 */
	public void visit(@NonNull final ExpertModelVisitor visitor) {
		if (visitor == null)
			throw new NullPointerException("Model visitor cannot be null.");
		// Only forms and their descendants are visited, not navigation items.
		if (formItems != null) {
			for (final ExpertFormItem formItem : formItems.values()) {
				visit(visitor, formItem);
			}
		}
	}

	/**
	 * Pre-order: the visitor sees a parent before its children, and children in list order.
	 */
	private void visit(final ExpertModelVisitor visitor, final ExpertDisplayModelItem item) {
		visitor.accept(item);
		final List<? extends ExpertDisplayModelItem> children = item.getChildren();
		if (children != null) {
			for (final ExpertDisplayModelItem child : children) {
				visit(visitor, child);
			}
		}
	}
}
