/*
 * Builds a positioned hyperlink that points at one wizard model entry and carries a display state
 * gathered from one or more state entries. The nested XMLFactory reads child elements (label
 * add-ons and an optional font) and attributes into the constructor. additionalInitialization must
 * run before getItemDTO, because it resolves the wizard and state keys against the logic model map
 * and sets the fields getItemDTO reads. For each request, getItemDTO folds the entries' data-model
 * states into one value and hides the link in two cases; otherwise it returns a WizardLinkDTO.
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
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ColorDTO;
import ch.fendenix.tax.common.transfer.dto.ExpertDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.dto.FontDTO;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * ExpertFormDisplayModelItem for specifying a hyperlink to a wizard field.
 */
public class ExpertWizardLinkItem extends ExpertFormDisplayModelItem {

	private final String key;

	private final int x;

	private final int y;

	private final int width;

	private final int height;

	private final int alignment;

	private final FontDTO font;

	private final ColorDTO bgColor;

	private final List<ExpertLabelAddOn> labelAddOns;

	private final String wizardDmk;

	/**
	 * Resolved from wizardDmk in additionalInitialization; null until that call.
	 */
	private LogicModelItem logicModelItem;

	/**
	 * Raw comma-separated key list from the state attribute; null means the wizard entry itself
	 * supplies the state.
	 */
	private final String stateDmks;

	/**
	 * Entries whose data-model states getItemDTO combines, kept in the order their keys appear;
	 * null until additionalInitialization.
	 */
	private List<LogicModelItem> stateModelItems;

	/**
	 * @param stateDmk comma separated list of DMKs providing the state; null -> state of the wizard DMK
	 */
	public ExpertWizardLinkItem(final String key, final int x, final int y, final int width, final int height, final int alignment, final FontDTO font,
		final ColorDTO bgColor, final List<ExpertLabelAddOn> labelAddOns, final Set<String> languages, final String wizardDmk, final String stateDmk) {

		// Print mode 0 and inputItem true are fixed for every wizard link.
		super(languages, 0, true);

		this.key = key;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.alignment = alignment;
		this.font = font;
		this.bgColor = bgColor;
		this.labelAddOns = labelAddOns;
		this.wizardDmk = wizardDmk;
		this.stateDmks = stateDmk;
	}

	@Override
	public List<ExpertLabelAddOn> getChildren() {
		return this.labelAddOns;
	}

	@Override
	protected void additionalInitialization(final Map<String, LogicModelItem> logicModelItems,
		final Map<String, ExpertFormItem> navigationItems) throws InvalidModelException {

		super.additionalInitialization(logicModelItems, navigationItems);

		this.logicModelItem = logicModelItems.get(this.wizardDmk);

		// An unknown wizard key fails model loading here rather than yielding a link with no
		// target at request time.
		if (this.logicModelItem == null) {
			throw new InvalidModelException("invalid wizard DMK in wizard link: "
				+ this.wizardDmk + " in "
				+ this.getClass().getName());
		}

		// Without a state list, the wizard entry is the single state source.
		if (this.stateDmks == null) {
			this.stateModelItems = Collections.singletonList(this.logicModelItem);

		} else {

			this.stateModelItems = new ArrayList<LogicModelItem>();

			// StringTokenizer skips empty tokens, so "a,,b" yields two keys; whitespace is not
			// trimmed, so " b" is looked up with its leading space.
			final StringTokenizer st = new StringTokenizer(this.stateDmks, ",");

			while (st.hasMoreTokens()) {

				final String dmk = st.nextToken();
				final LogicModelItem lmi = logicModelItems.get(dmk);

				// Any unknown state key rejects the whole item.
				if (lmi == null) {

					throw new InvalidModelException("invalid state DMK in wizard link: "
						+ dmk + " in "
						+ this.getClass().getName());
				}
				this.stateModelItems.add(lmi);
			}
		}

	}

	@Override
	public ExpertDisplayInfoDTO.ItemDTO getItemDTO(final ExpertDisplayModel.RequestContext requestContext) {

		// Stays null, not an empty list, when there are no add-ons.
		List<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO> labelAddOnDTOs = null;

		if (this.labelAddOns != null && !this.labelAddOns.isEmpty()) {

			labelAddOnDTOs = new ArrayList<ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO>();

			for (final ExpertLabelAddOn labelAddOn : this.labelAddOns) {

				final ExpertDisplayInfoDTO.LabelDTO.LabelAddOnDTO labelAddOnDTO = labelAddOn.getLabelAddOnDTO(requestContext);

				labelAddOnDTOs.add(labelAddOnDTO);
			}
		}

		// -1 means no state seen yet; entries absent from the data model are skipped and do not
		// count.
		int state = -1;

		// Folding rule: the first entry found sets the state. If the current state is
		// propagatable, a later entry replaces it only when its state is both more important and
		// propagatable. If it is not, a later propagatable state replaces it, and so does a later
		// state 11. Anything else keeps the current value, so a non-propagatable first state is
		// overwritten by the next propagatable one.
		for (final LogicModelItem lmi: this.stateModelItems) {

			// The data-model key depends on the request's form access key as well as on the entry.
			final String stateDmk = ExpertDisplayUtil.getModelItemKey(lmi, requestContext.getFormAccessKey());

			final ModelItemDTO miDTO = requestContext.getDataModel().getWithoutTouch(stateDmk);

			if (miDTO != null) {

				if (state == -1) {

					state = miDTO.getState();

				} else if (ModelItemDTO.isPropagatableState(state)) {

					// remap all "weak" states to the most important state

					if (miDTO.hasMoreImportantState(state) && miDTO.hasPropagatableState()) {

						state = miDTO.getState();
					}

				} else if (miDTO.hasPropagatableState()) {

					state = miDTO.getState();

				} else if (miDTO.getState() == 11) {

					state = miDTO.getState();
				}
			}
		}

		// If none of the state entries exist in the data model, the state falls back to 1.
		if (state == -1) {

			state = 1;
		}

		// State 12 hides the link: no item DTO is returned for this request.
		if (state == 12) {

			return null;
		}

		// Checks each state entry and all its ancestors. Any of them flagged
		// readonly-if-transparent whose merged key holds state 11 hides the link.
		for (final LogicModelItem stateItem: this.stateModelItems) {

			final String stateDmk = ExpertDisplayUtil.getModelItemKey(stateItem, requestContext.getFormAccessKey());

			for (LogicModelItem lmi = stateItem; lmi != null; lmi = lmi.getParent()) {

				if (lmi.isReadonlyIfTransparent()) {

					// The ancestor's name is merged with the state entry's request key to address
					// that ancestor's data-model entry.
					final String s = EngineUtil.mergeModelKey(lmi.getName(), stateDmk);
					final ModelItemDTO mi = requestContext.getDataModel().get(s);

					if (mi != null && mi.getState() == 11) {

						return null;
					}
				}
			}
		}

		// The link target uses the wizard entry's key for this request, not a state entry's key.
		final String dmk = ExpertDisplayUtil.getModelItemKey(this.logicModelItem, requestContext.getFormAccessKey());
		// A missing font falls back to the request's default font; bgColor may stay null.
		return new ExpertDisplayInfoDTO.WizardLinkDTO(this.x, this.y, this.width, this.height, this.font == null ? requestContext.getDefaultFont() : this.font,
			this.bgColor, this.alignment, this.key, labelAddOnDTOs, dmk, state, this.getUniqueItemIdentifier());
	}

	/**
	 * XMLFactory for the creation of {@link ExpertWizardLinkItem} instances.
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * Each child is parsed by the parser the factory registers for its element name. Only
		 * label add-ons, collected in order, and fonts are accepted. A later font element replaces
		 * an earlier one.
		 */
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {

			final List<Element> elements = element.getChildren();
			List<ExpertLabelAddOn> labelAddOns = null;
			FontDTO font = null;

			for (final Element subElement : elements) {

				try {

					final String subElementName = subElement.getName();

					final ElementParser parser = factory.getParser(subElementName);

					final ClassObjectPair cop = parser.parse(subElement, factory);
					final Object ref = cop.getObject();

					if (ref instanceof ExpertLabelAddOn) {

						if (labelAddOns == null) {

							labelAddOns = new ArrayList<ExpertLabelAddOn>();
						}

						labelAddOns.add((ExpertLabelAddOn) ref);

					} else if (ref instanceof FontDTO) {

						font = (FontDTO) ref;

					} else {

						// Any other child type aborts parsing of the whole element.
						throw new ElementParserException("invalid child element type: " + ref);
					}

				} catch (final ParserNotRegisteredException pnre) {

					// Wraps the lookup failure so callers only ever see ElementParserException.
					throw new ElementParserException("could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// auslesen des key attributes
			String key = element.getAttributeValue("key");
			// The key falls back from key to name to i18nKey, and stays null if none is set.
			if (key == null) {
				key = element.getAttributeValue("name");
			}
			if (key == null) {
				key = element.getAttributeValue("i18nKey");
			}

			final ExpertWizardLinkItem eli = new ExpertWizardLinkItem(key,
				ExpertDisplayUtil.toPixel(element.getAttributeValue("x")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("y")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("width")),
				ExpertDisplayUtil.toPixel(element.getAttributeValue("height")),
				ExpertDisplayUtil.parseHAlignment(element.getAttributeValue("halign")),
				font,
				ExpertDisplayUtil.parseColor(element.getAttributeValue("bgColor")), labelAddOns, ExpertDisplayUtil.parseLanguages(element
				.getAttributeValue("lang")), element.getAttributeValue("wizardDmk"), element.getAttributeValue("state"));

			// Registered under ExpertFormDisplayModelItem.class, not under its own class.
			return new ClassObjectPair(ExpertFormDisplayModelItem.class, eli);
		}
	}
}
