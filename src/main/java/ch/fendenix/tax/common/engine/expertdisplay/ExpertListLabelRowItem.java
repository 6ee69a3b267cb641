/*
 * Builds one label row of an expert-display list from XML and turns it into a transfer object for
 * each request. The nested XMLFactory parses child elements into label add-ons and an optional
 * font, and reads the key, state and list-item-char attributes to construct the item.
 * additionalInitialization must then bind the optional state reference to a logic item, because
 * getRowDTOs reads stateItem. At request time the row is suppressed when its state entry is
 * missing or hidden; otherwise each add-on supplies its DTO in declaration order.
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
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

public class ExpertListLabelRowItem extends ExpertListRowContent {

	private final String labelKey;
	private final String stateKey;
	private final List<ExpertLabelAddOn> labelAddOns;
	/**
	 * Set only in additionalInitialization. It stays null when no state key was given, and then
	 * the row is always produced.
	 */
	private LogicModelItem stateItem;

	private final String listItemChar;
	private final FontDTO font;

	public ExpertListLabelRowItem(String labelKey, String stateKey, List<ExpertLabelAddOn> labelAddOns, String listItemChar, FontDTO dto) {
		super(null, ExpertDisplayInfoDTO.OUTPUT_ALL_PAGES, true);
		this.labelKey = labelKey;
		this.stateKey = stateKey;
		this.labelAddOns = labelAddOns;

		this.listItemChar = listItemChar;
		this.font = dto;
	}

	@Override
	public List<ExpertLabelAddOn> getChildren() {
		return labelAddOns;
	}

	@Override
	protected void additionalInitialization(Map<String, LogicModelItem> logicModelItems, Map<String, ExpertFormItem> navigationItems)
		throws InvalidModelException {
		super.additionalInitialization(logicModelItems, navigationItems);
		// A missing state attribute is allowed, but a key that names no logic item fails model
		// loading instead of silently showing the row.
		if (stateKey != null) {
			stateItem = logicModelItems.get(stateKey);
			if (stateItem == null) {
				throw new InvalidModelException("invalid state-reference in Row (key=" + stateKey + ")");
			}
		}
	}

	@Override
	public List<ExpertDisplayInfoDTO.ListDTO.LabelRowDTO> getRowDTOs(ExpertDisplayModel.RequestContext requestContext) {
		if (stateItem != null) {
			String dmk = ExpertDisplayUtil.getModelItemKey(stateItem, requestContext.getFormAccessKey());
			ModelItemDTO miDTO = requestContext.getDataModel().get(dmk);
			// A missing data-model entry hides the row just like state 12. Callers receive null,
			// not an empty list.
			if (miDTO == null) {
				return null;
			}
			// state 12: row is not shown
			if (miDTO.getState() == 12) {
				return null;
			}
		}

		// Stays null rather than empty when there are no add-ons, so the row DTO then gets null.
		List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> labelAddOnDTOs = null;
		if (labelAddOns != null && !labelAddOns.isEmpty()) {
			labelAddOnDTOs = new ArrayList<>();
			for (ExpertLabelAddOn labelAddOn : labelAddOns) {
				labelAddOnDTOs.add(labelAddOn.getLabelAddOnDTO(requestContext));
			}
		}
		return Collections.singletonList(new ExpertDisplayInfoDTO.ListDTO.LabelRowDTO(labelKey, labelAddOnDTOs, listItemChar, font));
	}

	public static class XMLFactory implements ElementParser {

		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory parserFactory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			List<ExpertLabelAddOn> labelAddOns = null;
			FontDTO font = null;
			// Each child is parsed by the parser registered for its element name. Add-ons
			// accumulate in document order, a later font element replaces an earlier one, and any
			// other result type aborts parsing.
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = parserFactory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, parserFactory);
					Object ref = cop.getObject();
					if (ref instanceof ExpertLabelAddOn) {
						if (labelAddOns == null) {
							labelAddOns = new ArrayList<>();
						}
						labelAddOns.add((ExpertLabelAddOn) ref);
					} else if (ref instanceof FontDTO) {
						font = (FontDTO) ref;
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					// A child with no registered parser is reported as a parse failure of this
					// element.
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// the label key may be given under one of several attribute names
			String key = element.getAttributeValue("key");
			// The attributes are checked in order of precedence: key wins over name, and name over
			// i18nKey. If none is present, the label key is null.
			if (key == null) {
				key = element.getAttributeValue("name");
			}
			if (key == null) {
				key = element.getAttributeValue("i18nKey");
			}

			String listItemChar = "•";
			// Whether the attribute is present, not what its value is, decides whether the default
			// is replaced.
			if (element.getAttribute("list-item-char") != null) {
				listItemChar = element.getAttributeValue("list-item-char");
			}
			ExpertListLabelRowItem eli = new ExpertListLabelRowItem(key, element.getAttributeValue("state"), labelAddOns, listItemChar, font);
			return new ClassObjectPair(ExpertListLabelRowItem.class, eli);
		}
	}

}
