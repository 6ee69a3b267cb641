/*
 * Supplies the options of a Select item by asking a DataResource for the list named by a code,
 * passing up to two parameter values read from other model items. The nested XML parser builds an
 * instance from an element's attributes and its single DataResource child.
 * additionalInitializeReferences registers the owning item on the referenced items. getOptionItems
 * then reads their current values for the caller's data model key and queries the resource. The
 * localized flag decides how the returned map is cast and wrapped, and also what kind of empty
 * result is given.
 */
package ch.fendenix.tax.common.engine.modelitems.optionitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.DataResource;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.modelitems.Select;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListOptionItem implements Select.OptionItemFactory {
	private static final Logger LOG = LoggerFactory.getLogger(ListOptionItem.class);

	private final String code;
	private final Reference relRef1;
	private final Reference relRef2;
	private final DataResource dataResource;
	private final boolean localized;

	/**
	 * Any of relRef1, relRef2 and dataResource may be null; getOptionItems treats a null reference
	 * as a null parameter and a null resource as an empty result.
	 */
	public ListOptionItem(String code, Reference relRef1, Reference relRef2, DataResource dataResource, boolean localized) {
		this.code = code;
		this.relRef1 = relRef1;
		this.relRef2 = relRef2;
		this.dataResource = dataResource;
		this.localized = localized;
	}

	@Override
	public OptionItemsDTO getOptionItems(ch.fendenix.tax.common.engine.LogicModelItem.ProtectedMap dataModel,
			String dataModelKey) {
		/* evaluate model item params */
		Object ref1 = null;
		Object ref2 = null;

		try {
			/* get their values */
			if (relRef1 != null) {
				// The reference name is combined with the caller's key through
				// EngineUtil.mergeModelKey; a missing entry leaves the parameter null, and that
				// null is still passed to the resource.
				ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(relRef1.getName(), dataModelKey));
				if (miDTO != null) {
					ref1 = miDTO.getValue();
				}
			}

			if (relRef2 != null) {
				ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(relRef2.getName(), dataModelKey));
				if (miDTO != null) {
					ref2 = miDTO.getValue();
				}
			}

			/* query the resource */
			if (dataResource != null) {
				// A null map from the resource falls through to the empty result, the same as
				// having no resource at all.
				Map<?, ?> map = dataResource.get(code, ref1, ref2);
				if (map != null) {
					// Both casts are unchecked, so a map of the wrong shape is not caught here but
					// only where its entries are later read.
					if (localized) {
						@SuppressWarnings("unchecked")
						Map<String, Map<Object, OptionItemDTO>> optionsMap = (Map<String, Map<Object, OptionItemDTO>>) map;
						return OptionItemsDTO.createLocalized(optionsMap);
					}
					@SuppressWarnings("unchecked")
					Map<Object, OptionItemDTO> optionsMap = (Map<Object, OptionItemDTO>) map;
					return OptionItemsDTO.createPlain(optionsMap);
				}
			}

			// Passing localized keeps an empty result the same kind as a filled one would be.
			return OptionItemsDTO.createEmpty(localized);
		} catch(RuntimeException rte) {
			// Logs the code and both parameters, then rethrows the same exception so callers still
			// see the failure.
			LOG.error("Error on item code: " + code + " with params: " + ref1 + ", " + ref2);
			throw rte;
		}
	}

	@Override
	public void additionalInitializeReferences(Map<String, LogicModelItem> logicModel, LogicModelItem logicModelItem)
		throws InvalidModelException {

		// Each configured reference registers the owning item as a listener, so a change to either
		// parameter item reaches the Select owning these options.
		if (relRef1 != null) {
			relRef1.registerListenerOnReference(logicModel, logicModelItem, true);
		}

		if (relRef2 != null) {
			relRef2.registerListenerOnReference(logicModel, logicModelItem, true);
		}
	}

	@Override
	public boolean hasLocalizedOptions() {
		return localized;
	}

	/**
	 * Builds a ListOptionItem from an XML element: each child is parsed by the parser registered
	 * for its element name and must yield a DataResource; if there are several children, the last
	 * one is kept.
	 */
	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			DataResource dataResource = null;

			List<Element> elements = element.getChildren();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					@NonNull ElementParser parser = factory.getParser(subElementName);

					@NonNull ClassObjectPair cop = parser.parse(subElement, factory);

					Object ref = cop.getObject();

					if (ref instanceof DataResource) {
						dataResource = (DataResource) ref;
					} else {
						// Any child that parses to something other than a DataResource aborts the
						// whole parse.
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			Reference ref1 = null;
			Reference ref2 = null;
			// If both ref1 and absRef1 are given, absRef1 wins because it is assigned later; the
			// second Reference argument is true for the relative form and false for the absolute
			// one. The same holds for ref2 and absRef2.
			if (element.getAttribute("ref1") != null) {
				ref1 = new Reference(element.getAttributeValue("ref1"), true);
			}
			if (element.getAttribute("absRef1") != null) {
				ref1 = new Reference(element.getAttributeValue("absRef1"), false);
			}

			if (element.getAttribute("ref2") != null) {
				ref2 = new Reference(element.getAttributeValue("ref2"), true);
			}
			if (element.getAttribute("absRef2") != null) {
				ref2 = new Reference(element.getAttributeValue("absRef2"), false);
			}

			// Boolean.valueOf(String) gives true only for "true" in any case, so any other text or
			// a missing value gives false.
			boolean localized = Boolean.valueOf(element.getAttributeValue("localized"));
			ListOptionItem result = new ListOptionItem(element.getAttributeValue("list"), ref1, ref2, dataResource, localized);

			return new ClassObjectPair(ListOptionItem.class, result);
		}
	}
}
