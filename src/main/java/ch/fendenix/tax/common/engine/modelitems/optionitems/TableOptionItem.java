/*
 * Builds Select options from the rows of a table item. Each row index becomes an option whose text
 * is the value of a named attribute in that row, and a single row can be left out by matching the
 * value of another item. additionalInitializeReferences must run before getOptionItems: it
 * registers the owning item on the table reference and resolves excludeKey to excludeRef. Until
 * that resolution happens, no row is excluded. Options are returned ordered by their index string.
 */
package ch.fendenix.tax.common.engine.modelitems.optionitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.NonNull;

public class TableOptionItem implements Select.OptionItemFactory {
	private final Reference ref;
	private final String attribute;
	private final String excludeKey;
	/**
	 * Set only during initialization, and only when excludeKey names an item in the logic model;
	 * otherwise it stays null.
	 */
	private LogicModelItem excludeRef;

	public TableOptionItem(Reference ref, String attribute, String excludeKey) {
		this.ref = ref;
		this.attribute = attribute;
		this.excludeKey = excludeKey;
	}

	@Override
	public OptionItemsDTO getOptionItems(ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap dataModel, String dataModelKey) {
		String excludeIdx = null;
		if (excludeRef != null) {
			ModelItemDTO excludeDTO = dataModel.get(EngineUtil.mergeModelKey(excludeRef.getName(), dataModelKey));
			// When an exclude item is configured but has no value, no row is excluded and all rows
			// are returned.
			if (excludeDTO != null && excludeDTO.getValue() != null) {
				excludeIdx = excludeDTO.getValue().toString();
			}
		}

		// A TreeMap keyed by index strings sorts them as text, so "10" comes before "2".
		Map<Object, OptionItemDTO> optionMap = new TreeMap<>();

		Object table = null;

		if (ref != null) {
			ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(ref.getName(), dataModelKey));
			if (miDTO != null) {
				table = miDTO.getValue();

				String tableDmk = EngineUtil.mergeModelKey(ref.getName(), dataModelKey);

				// The table item's value is taken as its set of row index strings; a null value
				// yields no options.
				Set<String> indices = (Set<String>) table;
				if (indices != null) {
					for (String index : indices) {
						// The exclude value is compared as a string, so an exclude item holding 3
						// skips row "3".
						if (excludeIdx != null && index.equals(excludeIdx)) {
							continue;
						}
						// The key is built from the table key, the index and the attribute, joined
						// by dots. For example, table key "T", index "2" and attribute "name" give
						// "T.2.name". Rows without that entry are omitted, and a null value
						// becomes empty text.
						ModelItemDTO itemMiDTO = dataModel.get(tableDmk + "." + index + "." + attribute);

						if (itemMiDTO != null) {
							/* we could use a dummy text here, actually */
							OptionItemDTO optionItemDTO = new OptionItemDTO(index, index, itemMiDTO.getValue() != null ? itemMiDTO.getValue().toString() : "", false);
							optionMap.put(index, optionItemDTO);
						}
					}
				}
			}
		}

		/* keep the sorted order of the tree map */
		LinkedHashMap<Object, OptionItemDTO> sortedOptionMap = new LinkedHashMap<>(optionMap);

		// Copying into a LinkedHashMap keeps the TreeMap's order.
		return OptionItemsDTO.createPlain(sortedOptionMap);
	}

	@Override
	public void additionalInitializeReferences(Map<String, LogicModelItem> logicModel,
		LogicModelItem logicModelItem)
		throws InvalidModelException {

		if (this.ref != null) {
			this.ref.registerListenerOnReference(logicModel, logicModelItem, true);
		}

		// An exclude-ref that names no item leaves excludeRef unchanged, without error.
		if (logicModel.get(excludeKey) != null) {
			this.excludeRef = logicModel.get(excludeKey);
		}
	}

	@Override
	public boolean hasLocalizedOptions() {
		return false;
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			Reference tableRef = null;
			// If both rel-ref and abs-ref are present, abs-ref wins because it is assigned later;
			// without either, the item produces no options.
			if (element.getAttribute("rel-ref") != null) {
				tableRef = new Reference(element.getAttributeValue("rel-ref"), true);
			}
			if (element.getAttribute("abs-ref") != null) {
				tableRef = new Reference(element.getAttributeValue("abs-ref"), false);
			}

			TableOptionItem result = new TableOptionItem(tableRef, element.getAttributeValue("attribute"), element.getAttributeValue("exclude-ref"));

			return new ClassObjectPair(TableOptionItem.class, result);
		}
	}
}
