/*
 * Builds a model item whose value must be one of the option keys supplied by an ordered list of
 * OptionItemFactory objects. XMLFactory turns an XML element into a Select: child elements become
 * option factories or validators, Engine.setMandatory may add to the validators, and an
 * OptionValid bound to the new Select is appended last. After additionalInitializeReferences has
 * checked the factories' localization and set the localized flag, getOptionItems rebuilds the
 * merged options on each call, optionally with a blank entry first. OptionValid and
 * getDefaultValue both work from that merged set.
 */
package ch.fendenix.tax.common.engine.modelitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.Engine;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.modelitems.optionitems.TableOptionItem;
import ch.fendenix.tax.common.engine.persistence.SimpleValuePersistenceHint;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Select extends LogicModelItem
	implements LogicModelItem.SelectItem, LogicModelItem.PreselectionItem {

	/**
	 * Supplies part of a Select's options; a null result from getOptionItems is skipped, and
	 * hasLocalizedOptions is compared across one Select's factories during
	 * additionalInitializeReferences.
	 */
	public interface OptionItemFactory {

		public OptionItemsDTO getOptionItems(ProtectedMap dataModel, String dataModelKey);

		public void additionalInitializeReferences(Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem)
			throws InvalidModelException;

		public boolean hasLocalizedOptions();
	}

	/**
	 * Checks a stored value against the options the bound Select offers for the same data-model
	 * key. A null value passes unchanged; otherwise its toString must be an option key. Example:
	 * keys CH and DE with value FR, or a Select yielding no options, give the clone carrying
	 * DEFAULT_ERROR_KEY.
	 */
	public static class OptionValid implements Validator {

		public final static String DEFAULT_ERROR_KEY =
			"error.invalid.select.option";

		private final Select select;

		public OptionValid(Select select) {
			this.select = select;
		}

		@Override
		public void initializeReferences(
			@NonNull Map<String, LogicModelItem> logicModel,
			@NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		}

		@Override
		@NonNull
		public ModelItemDTO validate(ProtectedMap dataModel,
			@NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {

			if (modelItemDTO.getValue() == null) {
				return modelItemDTO;
			}

			OptionItemsDTO items = select.getOptionItems(dataModel, dataModelKey);

			if (items != null && items.getOptionKeys().contains(modelItemDTO.getValue().toString())) {
				return modelItemDTO;
			} else {
				return modelItemDTO.clone(null, 4,
					DEFAULT_ERROR_KEY, null, 4);
			}
		}
	}

	public static class XMLFactory implements ElementParser {

		@Override
		@NonNull
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			final List<OptionItemFactory> optionItems = new ArrayList<>();
			final List<Validator> validators = new ArrayList<>();

			// Lade die Kinder
			List<Element> elements = element.getChildren();
			// Each child is parsed by the parser registered under its element name; only
			// OptionItemFactory and Validator results are kept, in document order, and any other
			// result or an unregistered name aborts the whole parse.
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof OptionItemFactory) {
						optionItems.add((OptionItemFactory) ref);
					} else if (ref instanceof Validator) {
						validators.add((Validator) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException(
						"could not locate parser for "
							+ subElement.getName(), pnre);
				}
			}

			Engine.setMandatory(element, validators);

			String defaultValue = null;

			if (element.getAttribute("default") != null) {
				defaultValue = element.getAttributeValue("default");
			}

			// Boolean.valueOf is true only for the text true, ignoring case, so the other flags
			// below default to false; preselection alone defaults to true when the attribute is
			// absent.
			boolean isPreselectionItem = true;
			if (element.getAttribute("preselection") != null) {
				isPreselectionItem = Boolean.parseBoolean(element.getAttributeValue("preselection"));
			}

			Select result = new Select(
				element.getAttributeValue("name"),
				element.getAttributeValue("pKey"),
				optionItems,
				Boolean.valueOf(element.getAttributeValue("readonly")),
				element.getAttributeValue("import"),
				Boolean.valueOf(element.getAttributeValue("auto-set-default")),
				Boolean.valueOf(element.getAttributeValue("blank-item")),
				Boolean.valueOf(element.getAttributeValue("hide-blank-label-if-transparent")),
				defaultValue,
				Boolean.valueOf(element.getAttributeValue("has-initial-green-state")),
				Boolean.valueOf(element.getAttributeValue("readonly-if-transparent")),
				Boolean.valueOf(element.getAttributeValue("barcode")),
				isPreselectionItem);

			// OptionValid needs the finished Select, so it is created only now and appended after
			// the parsed validators and whatever setMandatory put in the list.
			validators.add(new OptionValid(result));

			for (Validator validator : validators) {
				result.addValidator(validator);
			}

			return new ClassObjectPair(Select.class, result);
		}
	}

	/**
	 * Order matters: in getOptionItems an equal key from a later factory replaces the earlier
	 * value but keeps the first factory's position.
	 */
	private final List<OptionItemFactory> optionItemFactories;
	private final String defaultOptionName;
	private final boolean autoSetDefault;
	private boolean blankItem = false;
	/**
	 * Set only by additionalInitializeReferences; until then getOptionItems merges only the maps
	 * read with a null language code.
	 */
	private boolean localized = false;

	private final boolean hasInitialGreenState;
	private final boolean isPreselectionItem;
	private final boolean hideBlankLabelIfTransparent;

	public Select(
		String name,
		String persistenceKeyTemplate,
		List<OptionItemFactory> optionItemFactories,
		boolean readonly,
		String importPrevious,
		boolean autoSetDefault,
		boolean blankItem,
		boolean hideBlankLabelIfTransparent,
		String defaultOptionName,
		boolean hasInitialGreenState,
		boolean readonlyIfTransparent,
		boolean barcode,
		boolean isPreselectionItem
	) {
		super(name, null, persistenceKeyTemplate, readonly, importPrevious, readonlyIfTransparent, barcode,
			new SimpleValuePersistenceHint());
		this.optionItemFactories = optionItemFactories;
		this.autoSetDefault = autoSetDefault;
		this.blankItem = blankItem;
		this.defaultOptionName = defaultOptionName;
		this.hasInitialGreenState = hasInitialGreenState;
		this.isPreselectionItem = isPreselectionItem;
		this.hideBlankLabelIfTransparent = hideBlankLabelIfTransparent;
	}

	/**
	 * Lets each factory resolve its references, then derives localized. The first factory decides
	 * the flag; a localized factory after a non-localized first one throws InvalidModelException.
	 * With no factories, localized keeps its value.
	 */
	@Override
	public void additionalInitializeReferences(Map<String, LogicModelItem> logicModel) throws InvalidModelException {
		super.additionalInitializeReferences(logicModel);
		Boolean lzd = null;
		for (OptionItemFactory oif : this.optionItemFactories) {
			oif.additionalInitializeReferences(logicModel, this);
			if (lzd == null) {
				lzd = oif.hasLocalizedOptions();
			} else if (oif.hasLocalizedOptions() && !lzd) {
				throw new InvalidModelException(getName()
					+ ": mixed localized and not localized options are not allowed");
			}
		}
		if (lzd != null) {
			localized = lzd;
		}
	}

	/**
	 * A factory result counts only when it and its null-language map are non-null; the first one
	 * is taken through shallowCopy and later ones are put into it.
	 */
	@Override
	public OptionItemsDTO getOptionItems(ProtectedMap dataModel, String dataModelKey) {
		try {
			OptionItemsDTO allOptionItems = null;
			for (OptionItemFactory factory : this.optionItemFactories) {
				OptionItemsDTO options = factory.getOptionItems(dataModel, dataModelKey);
				if (options != null && options.getOptionItems(null) != null) {
					if (allOptionItems == null) {
						allOptionItems = options.shallowCopy();
					} else if (localized) {
						for (String langCode : allOptionItems.getLanguageCodes()) {
							allOptionItems.getOptionItems(langCode).putAll(options.getOptionItems(langCode));
						}
					} else {
						allOptionItems.getOptionItems(null).putAll(options.getOptionItems(null));
					}
				}
			}
			// The blank entry has the key null and must lead, which with LinkedHashMap means
			// inserting it before all other entries.
			if (this.blankItem) {
				LinkedHashMap<Object, OptionItemDTO> lhm = new LinkedHashMap<>();
				String emptyLabelKey = "label.empty.selection";
				String shortEmptyLabelKey = "label.empty.selection.short";
				boolean isResourceKey = true;
				// When this item's stored entry has state 11, the blank entry gets empty labels
				// that are not resource keys.
				if (hideBlankLabelIfTransparent) {
					ModelItemDTO item = dataModel.get(EngineUtil.mergeModelKey(getName(), dataModelKey));
					if (item != null && item.getState() == 11) {
						shortEmptyLabelKey = "";
						emptyLabelKey = "";
						isResourceKey = false;
					}
				}
				lhm.put(null, new OptionItemDTO(null, shortEmptyLabelKey, emptyLabelKey, isResourceKey));
				if (allOptionItems == null) {
					allOptionItems = OptionItemsDTO.createPlain(lhm);
				} else if (allOptionItems.isLocalized()) {
					for (String langCode : allOptionItems.getLanguageCodes()) {
						LinkedHashMap<Object, OptionItemDTO> originalValues = allOptionItems.getOptionItems(langCode);
						LinkedHashMap<Object, OptionItemDTO> copy = new LinkedHashMap<>(originalValues);
						originalValues.clear();
						originalValues.putAll(lhm);
						originalValues.putAll(copy);
					}
				} else {
					lhm.putAll(allOptionItems.getOptionItems(null));
					allOptionItems = OptionItemsDTO.createPlain(lhm);
				}
			}
			return allOptionItems;
		} catch (RuntimeException re) {
			throw new RuntimeException("OptionItems creation failed for select with dmk=" + dataModelKey, re);
		}
	}

	/**
	 * autoSetDefault wins when the merged set has exactly one key: that value is returned marked
	 * touched. Otherwise defaultOptionName is looked up by key and returned untouched. Example:
	 * only option A with autoSetDefault gives A touched; options A and B with default B give B.
	 */
	@Override
	protected ModelItemDTO getDefaultValue(ProtectedMap dataModel, String dataModelKey) {
		if (!this.autoSetDefault && defaultOptionName == null) {
			return null;
		}
		OptionItemsDTO oisDTO = getOptionItems(dataModel, dataModelKey);
		if (oisDTO != null && oisDTO.getOptionKeys() != null && oisDTO.getOptionKeys().size() == 1 && this.autoSetDefault) {
			OptionItemDTO oiDTO = oisDTO.get(oisDTO.getOptionKeys().iterator().next());
			ModelItemDTO result = new ModelItemDTO(oiDTO.getValue());
			result.setTouched();
			return result;
		}
		if (defaultOptionName != null && oisDTO != null) {
			OptionItemDTO option = getOptionItems(dataModel, dataModelKey).get(defaultOptionName);
			if (option != null) {
				return new ModelItemDTO(option.getValue());
			}
		}
		return null;
	}

	@Override
	protected boolean hasAnInitialGreenState() {
		if (hasInitialGreenState) {
			return true;
		} else {
			return super.hasAnInitialGreenState();
		}
	}

	@Override
	public boolean isPreselectionItem() {
		return isPreselectionItem;
	}

	@Override
	public boolean hasTableOption() {
		for (OptionItemFactory oi : optionItemFactories) {
			if (oi instanceof TableOptionItem) {
				return true;
			}
		}
		return false;
	}

}
