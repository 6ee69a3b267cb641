package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * <pre>
 *  class Section:
 *         String state;                           -- key of the model item that defines the state of this item
 *         String viewId;                          -- if specified this is the name of the view that this section will show
 *         Boolean readonly (=false);
 *         String header;                          -- if specified this will be used as the header for this section
 *         String styleClass;                      -- the style class to be used on the tr-tag
 *         String help;                            -- if specified a help item is created from it
 *         String header-add-on;                   -- used as header add-on if no label-add-on element is given
 *         collection xsd:element ref=coldef
 *         xsd:element ref=help
 *         collection xsd:element ref=header
 *         collection xsd:element ref=row
 *         collection xsd:element ref=row-Iterator
 *         collection xsd:element ref=label-add-on
 *  </pre >
 */
public class Section extends WizardDisplayModelItem {

	private final List<ColDef> coldefs;
	private final List<Header> headers;
	private final Help help;
	private final List<RowItemBase> rows;///Row, RowIterator
	private final String stateKey;
	/**
	 * Exactly one of readonly and readonlyItemKey is set by the constructor: a literal value fills
	 * readonly, and any other string is kept as a key and leaves readonly null.
	 */
	private Boolean readonly;

	private String readonlyItemKey; //eines der beiden ist da,
	private final String viewId;
	private final String header;
	private final List<LabelAddOn> headerAddOns;
	private final String styleClass;

	/**
	 * Constructs a section by the given parameters
	 *
	 * @param coldefs the coldefs of the section
	 * @param headers the headers
	 * @param help the help
	 * @param rows the rows
	 * @param state the state
	 * @param readonly the readonly DMK or LMK or Boolean value which controls if this item should be readonly
	 * 					if null or empty the readonly is set to false
	 * 					if DMK or LMK the key is recognized and the value of the item is retrieved and used
	 * 					if Boolean value the given value will be used
	 * @param viewId the viewId
	 * @param header the header
	 * @param headerAddOns the headerAddOns
	 * @param styleClass the style class to be used for the tr-tag.
	 */
	public Section(final List<ColDef> coldefs, final List<Header> headers, final Help help, final List<RowItemBase> rows, final String state, final String readonly,
		final String viewId, final String header, final List<LabelAddOn> headerAddOns, final String styleClass) {
		this.coldefs = coldefs;
		this.headers = headers;
		this.help = help;
		this.rows = rows;
		stateKey = state;
		this.viewId = viewId;
		this.header = header;
		this.headerAddOns = headerAddOns;

		// Only null, empty, "false" and "true" (in any case) count as literals. Every other
		// string, such as "yes", is treated as a model item key and checked in
		// additionalInitializeWizardDisplayModel.
		if (readonly == null || readonly.isEmpty() || readonly.equalsIgnoreCase("false")) {
			this.readonly = Boolean.FALSE;
		} else if (readonly.equalsIgnoreCase("true")) {
			this.readonly = Boolean.TRUE;
		} else {
			readonlyItemKey = readonly;
		}
		this.styleClass = styleClass;
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// Children come in the order coldefs, headers, help, rows. Header add-ons are not
		// included, and an empty result is returned as null rather than an empty list.
		List<WizardDisplayModelItem> children = new ArrayList<WizardDisplayModelItem>();
		if (coldefs != null) {
			children.addAll(coldefs);
		}
		if (headers != null) {
			children.addAll(headers);
		}
		if (help != null) {
			children.add(help);
		}
		if (rows != null) {
			children.addAll(rows);
		}
		if (children.isEmpty()) {
			children = null;
		}
		return children;
	}

	public List<ColDef> getColdefs() {
		return coldefs;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public String getHeader() { return header; }

	public List<RowItemBase> getRows() {
		return rows;
	}

	@Override
	public void additionalInitializeWizardDisplayModel(final Map<String, LogicModelItem> logicModelItems) throws InvalidModelException {
		// Keys are checked here in their raw form against the logic model. getFormInfo later
		// merges them with the context key, so a reference missing from the model is rejected at
		// initialization, not during rendering.
		if (stateKey != null && logicModelItems.get(stateKey) == null) {
			throw new InvalidModelException("invalid state-reference '" + stateKey + " in Section " + getParent());
		}
		if (readonlyItemKey != null && logicModelItems.get(readonlyItemKey) == null) {
			throw new InvalidModelException("invalid readonly-reference in Section " + getParent() + " : " + readonlyItemKey);
		}
	}

	@Override
	public WizardDisplayInfoDTO.SectionItemDTO getFormInfo(ProtectedMap dataModel, String key) {
		// Each DTO list that ends up empty is passed on as null rather than as an empty list.
		List<WizardDisplayInfoDTO.LabelAddOnDTO> headerAddOnDTOs = new ArrayList<>();
		if (headerAddOns != null) {
			for (LabelAddOn labelAddOn : headerAddOns) {
				WizardDisplayInfoDTO.LabelAddOnDTO formInfo = labelAddOn.getFormInfo(dataModel, key);
				if (formInfo != null) {
					headerAddOnDTOs.add(formInfo);
				}
			}
		}
		if (headerAddOnDTOs.isEmpty()) {
			headerAddOnDTOs = null;
		}

		List<WizardDisplayInfoDTO.ColDefItemDTO> coldefsDTO = null;
		if (getColdefs() != null) {
			coldefsDTO = new ArrayList<WizardDisplayInfoDTO.ColDefItemDTO>();
			for (ColDef colDef : getColdefs()) {
				WizardDisplayInfoDTO.ColDefItemDTO formInfo = colDef.getFormInfo(dataModel, key);
				// 12: not visible
				if (formInfo != null && formInfo.getState() != 12) {
					coldefsDTO.add(formInfo);
				}
			}
			if (coldefsDTO.isEmpty()) {
				coldefsDTO = null;
			}
		}

		List<WizardDisplayInfoDTO.HeaderItemDTO> headerDTOs = null;
		if (getHeaders() != null) {
			headerDTOs = new ArrayList<WizardDisplayInfoDTO.HeaderItemDTO>();
			for (Header myHeader : getHeaders()) {
				WizardDisplayInfoDTO.HeaderItemDTO formInfo = myHeader.getFormInfo(dataModel, key);
				if (formInfo != null) {
					headerDTOs.add(formInfo);
				}
			}
			if (headerDTOs.isEmpty()) {
				headerDTOs = null;
			}
		}

		List<WizardDisplayInfoDTO.RowItemDTO> rowDTOs = null;
		if (getRows() != null) {
			rowDTOs = new ArrayList<WizardDisplayInfoDTO.RowItemDTO>();
			for (RowItemBase element : getRows()) {
				if (element instanceof Row) {
					WizardDisplayInfoDTO.RowItemDTO formInfo = ((Row) element).getFormInfo(dataModel, key);
					if (formInfo != null) {
						rowDTOs.add(formInfo);
					}
				}
				if (element instanceof RowIterator) {
					List<WizardDisplayInfoDTO.RowItemDTO> formInfo = ((RowIterator) element).getFormInfo(dataModel, key);
					// The instanceof test also skips a null result from the iterator.
					if (formInfo instanceof List) {
						rowDTOs.addAll(formInfo);
					}
				}
			}
			if (rowDTOs.isEmpty()) {
				rowDTOs = null;
			}
		}

		WizardDisplayInfoDTO.HelpItemDTO helpDTO = null;
		if (help != null) {
			WizardDisplayInfoDTO.HelpItemDTO formInfo = help.getFormInfo(dataModel, key);
			if (formInfo != null) {
				helpDTO = formInfo;
			}
		}

		// Without a state attribute, the section takes over the state of the item at the context
		// key itself.
		int state = dataModel.getWithoutTouch(key).getState();

		// Wenn State vorhanden dann auswerten
		if (stateKey != null) {
			String stateKeyWithContext = EngineUtil.mergeModelKey(stateKey, key);
			ModelItemDTO stateMi = dataModel.get(stateKeyWithContext);
			if (stateMi == null) {
				// missing state item: not visible
				state = 12;
			} else {
				state = stateMi.getState();
			}
		}

		boolean ro = false;

		// A literal readonly value wins. For a key, a missing item or a null value gives false.
		// Non-Boolean values go through Boolean.valueOf(String), so only "true" in any case yields
		// true: "TRUE" gives true, "1" gives false.
		if (readonly != null) {
			ro = readonly.booleanValue();
		} else if (readonlyItemKey != null) {
			String roIkWithKey = EngineUtil.mergeModelKey(readonlyItemKey, key);
			ModelItemDTO roMi = dataModel.get(roIkWithKey);
			if (roMi != null) {
				if (roMi.getValue() != null) {
					Object roValue = roMi.getValue();
					if (roValue instanceof Boolean) {
						ro = Boolean.valueOf((Boolean) roValue);
					} else {
						ro = Boolean.valueOf(roValue.toString());
					}
				}
			}
		}

		WizardDisplayInfoDTO.SectionItemDTO result = new WizardDisplayInfoDTO.SectionItemDTO(getUniqueItemIdentifier(), state, coldefsDTO, headerDTOs, helpDTO,
			rowDTOs, ro, viewId, header, headerAddOnDTOs, styleClass, stateKey);
		return result;
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			// These three lists are null only when the element has no children at all. With any
			// child they exist, possibly empty, so the adds below never hit null.
			final List<ColDef> coldefs = !elements.isEmpty() ? new ArrayList<>() : null;
			final List<Header> headers = !elements.isEmpty() ? new ArrayList<>() : null;
			final List<RowItemBase> rows = !elements.isEmpty() ? new ArrayList<>() : null;
			List<LabelAddOn> labelAddOns = new ArrayList<>();
			Help help = null;
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);
					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof ColDef) {
						coldefs.add((ColDef) ref);
					} else if (ref instanceof LabelAddOn) {
						labelAddOns.add((LabelAddOn) ref);
					} else if (ref instanceof Header) {
						headers.add((Header) ref);
					} else if (ref instanceof Help) {
						help = (Help) ref;
					} else if (ref instanceof RowItemBase) {
						rows.add((RowItemBase) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}
			// The header-add-on attribute is a fallback, used only when no label-add-on child
			// element was parsed.
			if (labelAddOns.isEmpty() && element.getAttribute("header-add-on") != null) {
				labelAddOns.add(new LabelAddOn(element.getAttributeValue("header-add-on")));
			}
			if (labelAddOns.isEmpty()) {
				labelAddOns = null;
			}
			// A help attribute replaces any help child element. With several help children only
			// the last one is kept.
			if (element.getAttribute("help") != null) {
				help = new Help(element.getAttributeValue("help"));
			}
			return new ClassObjectPair(Section.class, new Section(coldefs, headers, help, rows, element.getAttributeValue("state"), element.getAttributeValue("readonly"),
				element.getAttributeValue("viewId"), element.getAttributeValue("header"), labelAddOns, element.getAttributeValue("styleClass")));
		}
	}
}
