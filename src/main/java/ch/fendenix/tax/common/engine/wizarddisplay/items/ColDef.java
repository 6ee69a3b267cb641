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
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * models a &lt;coldef&gt; item
 *
 */
public class ColDef extends WizardDisplayModelItem {

	/**
	 * Width marker meaning "no fixed width"; the layout fills the column.
	 */
	public static final String UNDEFINED_WIDTH = "*";

	private final String width;
	private final @Nullable LMK stateKey;
	private final String header;
	private String align;
	private final List<LabelAddOn> headerAddOns;
	private final boolean filter;
	private final String filterPlaceholder;
	private final String styleClass;

	/**
	 * constructor
	 *
	 * @param i_width             the width of the coldef ("*" means an undefined width to be filled by layout)
	 * @param i_stateKey          the logicModelItem which rules the state of the coldef
	 * @param i_header            the header of the coldef
	 * @param i_headerAddOns      the addons to be added to the header
	 * @param i_filter            defines if the column should render a filter component or not
	 * @param i_filterPlaceholder placeholder which should be added to the filter component
     * @param i_styleClass        the styleClass for the col td
	 */
	public ColDef(final String i_width, final @Nullable LMK i_stateKey, final String i_header,
		final List<LabelAddOn> i_headerAddOns, final boolean i_filter, final String i_filterPlaceholder,
		@Nullable final String i_styleClass) {
		width = i_width;
		stateKey = i_stateKey;
		header = i_header;
		headerAddOns = i_headerAddOns;
		filter = i_filter;
		filterPlaceholder = i_filterPlaceholder;
		styleClass = i_styleClass;
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// An empty list rather than null, so callers can iterate without a null check.
		return Collections.emptyList(); // since coldef doesn't provide children
	}

	/**
	 * sets the align (used if coldef is within coldefs-element within table)
	 *
	 * @param i_align the attribute for the column within table
	 */
	public void setAlign(final String i_align) {
		// Not set by the XML factory; align stays null unless a containing element calls this.
		align = i_align;

	}

	/**
	 * @return the width of the header. I.e. undefined if not specified
	 */
	public String getWidth() {
		return width;
	}

	public @Nullable String getStyleClass() {
		return styleClass;
	}

	/**
	 * @return the optional key for state definition (could be null)
	 */
	public @Nullable LMK getStateKey() {
		return stateKey;
	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.
	 * WizardDisplayModelItem#additionalInitializeWizardDisplayModel(java.util.Map)
	 */
	@Override
	public void additionalInitializeWizardDisplayModel(
		final Map<String, LogicModelItem> i_logicModelItems) throws InvalidModelException {

		if (stateKey != null) {
			// The state key is only checked to exist here and is not stored. At render time it is
			// resolved again, relative to the current key.
			final LogicModelItem tempMi = i_logicModelItems.get(stateKey.toExternalForm());
			if (tempMi == null) {
				throw new InvalidModelException("invalid state-reference in ColDef stateKey=" + stateKey);
			}
		}

		if (headerAddOns != null) {
			for (final LabelAddOn labelAddOn: headerAddOns) {
				labelAddOn.additionalInitializeWizardDisplayModel(i_logicModelItems);
			}
		}

	}

	/**
	 * @see ch.fendenix.tax.common.engine.wizarddisplay.
	 * WizardDisplayModelItem#getFormInfo(WizardDisplayModelItem.ProtectedMap, java.lang.String)
	 */
	@Override
	public WizardDisplayInfoDTO.ColDefItemDTO getFormInfo(
		final WizardDisplayModelItem.ProtectedMap i_dataModel, final String i_key) {

		List<WizardDisplayInfoDTO.LabelAddOnDTO> labelAddOnDTOs = new ArrayList<>();

		if (headerAddOns != null) {
			for (final LabelAddOn labelAddOn: headerAddOns) {
				final WizardDisplayInfoDTO.LabelAddOnDTO formInfo = labelAddOn.getFormInfo(i_dataModel, i_key);
				if (formInfo != null) {
					labelAddOnDTOs.add(formInfo);
				}
			}
		}
		// An empty add-on list is sent as null, not as an empty list.
		if (labelAddOnDTOs.isEmpty()) {
			labelAddOnDTOs = null;
		}

		if (stateKey != null) {
			// The state key is merged onto the current base key, so each row or section instance
			// reads its own state. Without a state key, the state is always 1.
			final DMK stateDMK = DMK.parse(i_key).merge(stateKey);
			final int state =
				i_dataModel.getWithoutTouch(stateDMK.toExternalForm()).getState();
			return (new WizardDisplayInfoDTO.ColDefItemDTO(
				getUniqueItemIdentifier(), state, width, header, labelAddOnDTOs, align, filter,
				filterPlaceholder, styleClass));
		} else {
			return (new WizardDisplayInfoDTO.ColDefItemDTO(
				getUniqueItemIdentifier(), 1, width, header, labelAddOnDTOs, align, filter,
				filterPlaceholder, styleClass));
		}
	}

	/**
	 * factory instance parsing element to a ColDef
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * @see ch.fendenix.lib.resource.construct.xml.ElementParser#parse(ch.fendenix.lib.resource.construct.xml.Element,
		 * ch.fendenix.lib.resource.construct.xml.ParserFactory)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public @NonNull
	ClassObjectPair parse(@NonNull final Element i_element, @NonNull final ParserFactory i_factory)
			throws ElementParserException {

			final List<Element> elements = i_element.getChildren();
			List<LabelAddOn> labelAddOns = new ArrayList<>();

			for (final Element subElement : elements) {

				try {
					String subElementName = subElement.getName();
					final ElementParser parser = i_factory.getParser(subElementName);
					final ClassObjectPair cop = parser.parse(subElement, i_factory);
					final Object ref = cop.getObject();

					if (ref instanceof LabelAddOn) {
						labelAddOns.add((LabelAddOn) ref);
					} else {
						// Every child element must parse to a LabelAddOn; any other child type
						// fails the whole coldef.
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (final ParserNotRegisteredException pnre) {
					throw new ElementParserException("could not locate parser for " + subElement.getName(),
						pnre);
				}
			}

			// The header-add-on attribute is used only when no child add-on elements exist, so
			// child elements take precedence.
			if(labelAddOns.isEmpty() && i_element.getAttribute("header-add-on") != null) {
				labelAddOns.add(new LabelAddOn(i_element.getAttributeValue("header-add-on")));
			}

			// Stored as null when empty; this is why the constructor-side code checks headerAddOns
			// for null.
			if(labelAddOns.isEmpty()) {
				labelAddOns = null;
			}

			return new ClassObjectPair(
				ColDef.class,
				new ColDef(
					i_element.getAttribute("width") != null ? i_element.getAttributeValue("width") : UNDEFINED_WIDTH,
					LMK.parse(i_element.getAttributeValue("state")),
					i_element.getAttributeValue("header"),
					labelAddOns,
					WizardDisplayUtil.getBoolean(i_element.getAttributeValue("filter"), false),
					i_element.getAttributeValue("filter-placeholder"),
					i_element.getAttributeValue("styleClass")
				)
			);

		}

	}
}
