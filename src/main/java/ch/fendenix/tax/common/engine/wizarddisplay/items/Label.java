/*
 * Describes a wizard label. Its nested XMLFactory builds it from an XML element: the name, style
 * attributes and a comma-separated state-key list, plus LabelAddOn children or a single
 * label-add-on attribute. additionalInitializeWizardDisplayModel must run before getFormInfo. It
 * checks every state key against the logic model items and lets each add-on resolve its reference.
 * getFormInfo then reads the data model under the caller's key. It builds a LabelItemDTO whose
 * state comes from the referenced entries. When the label sits in a Row, the span and width also
 * come from the section's column definitions it covers.
 */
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
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;
import ch.fendenix.tax.common.transfer.util.ColorConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A simple label-element.
 */
public class Label extends WizardDisplayModelItem implements SpannableItem {

	/**
	 * Number of consecutive column definitions of the enclosing Section that the label covers when
	 * its parent is a Row.
	 */
	private final int colspan;
	private final String name;
	/**
	 * Stays null when no state keys were given; otherwise holds the trimmed tokens of the
	 * comma-separated string.
	 */
	private List<String> stateKeyList;
	private final String align;
	private final String style;
	private final String styleClass;
	/**
	 * May be null; the XMLFactory passes null rather than an empty list.
	 */
	private final List<LabelAddOn> labelAddOns;
	private final boolean autoFormatAddOns;
	private final String fgColor;
	private final String labelFor;

	private final @Nullable Help help;

	public Label(
		final String name,
		final int colspan,
		final String stateKeys,
		final String align,
		final String style,
		final String styleClass,
		final List<LabelAddOn> labelAddOns,
		final boolean autoFormatAddOns,
		final String fgColor,
		final String labelFor,
		final @Nullable Help help) {

		this.name = name;
		this.colspan = colspan;
		this.help = help;

		// comma-separated list of state keys
		if (stateKeys != null && !stateKeys.isEmpty()) {
			stateKeyList = new ArrayList<>();
			// StringTokenizer skips empty tokens, so " a, ,b" yields "a", "" (from the blank
			// between commas after trim) and "b", while "a,,b" yields only "a" and "b".
			StringTokenizer st = new StringTokenizer(stateKeys, ",");
			while(st.hasMoreTokens()) {
				stateKeyList.add(st.nextToken().trim());
			}
		}

		this.align = align;
		this.style = style;
		this.styleClass = styleClass;
		this.labelAddOns = labelAddOns;
		this.autoFormatAddOns = autoFormatAddOns;
		this.fgColor = fgColor;
		this.labelFor = labelFor;
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// The help item is exposed as the only child so that tree-walking code reaches it; without
		// help the label is a leaf.
		if (help != null) {
			return Collections.singletonList(help);
		}
		return Collections.emptyList();
	}

	@Override
	public int getColspan() {
		return this.colspan;
	}

	@Override
    public void additionalInitializeWizardDisplayModel(Map<String, LogicModelItem> logicModelItems)
			throws InvalidModelException {
		// check stateKeys
    	if (stateKeyList != null) {
    	    // Fails on the first state key that has no logic model item, so a bad reference is
    	    // reported at initialization rather than at render time.
    	    for (String key : stateKeyList) {
    	        if (logicModelItems.get(key) == null) {
					throw new InvalidModelException("invalid state-reference in label (key=" + key + ")");
				}
			}
		}
        // check labelAddons
    	if (labelAddOns != null) {
			// Each add-on throws InvalidModelException if its reference is missing and otherwise
			// stores the resolved item it later needs for option lookup.
			for (LabelAddOn element : labelAddOns) {
				element.additionalInitializeWizardDisplayModel(logicModelItems);
			}
		}
    }

	@Override
    public WizardDisplayInfoDTO.LabelItemDTO getFormInfo(ProtectedMap dataModel, String key) {

		// Add-ons with no data model entry return null and are skipped; an empty result becomes
		// null, so the DTO never receives an empty list.
		List<WizardDisplayInfoDTO.LabelAddOnDTO> labelAddOnDTOs = new ArrayList<>();
		if (labelAddOns != null) {
			for (LabelAddOn element : labelAddOns) {
				WizardDisplayInfoDTO.LabelAddOnDTO formInfo = element.getFormInfo(dataModel, key);
				if (formInfo != null) {
					labelAddOnDTOs.add(formInfo);
				}
			}
		}
		if (labelAddOnDTOs.isEmpty()) {
			labelAddOnDTOs = null;
		}

		WizardDisplayInfoDTO.HelpItemDTO helpDTO = null;
		if (this.help != null) {
			helpDTO = help.getFormInfo(dataModel, key);
		}

		// Directly under a Form there are no column definitions. The state starts at 1, a missing
		// entry sets it to 12, and an entry replaces it only when hasMoreImportantState says so.
		// The full colspan is sent without a width.
		if (getParent() instanceof Form) {
			int state = 1;
			if (stateKeyList != null) {
				for (String element : stateKeyList) {
					ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(element, key));
					if (miDTO == null) {
						state = 12;
					} else {
						if (miDTO.hasMoreImportantState(state)) {
							state = miDTO.getState();
						}
					}
				}
			}
			return new WizardDisplayInfoDTO.LabelItemDTO(getUniqueItemIdentifier(),
					state,
					name,
					colspan,
					align,
					style,
					styleClass,
					labelAddOnDTOs,
					autoFormatAddOns,
					fgColor,
					labelFor,
					helpDTO);
		}
		// Any parent other than a Form is cast to Row, and a different parent fails with
		// ClassCastException. The label's position in the row is the first column definition it
		// covers.
		Row row = (Row) getParent();
		int index = row.getIndex(this);

		// In a Row the state is only 1 or 11. It becomes 11 if any referenced entry has state 11
		// or 12, and missing entries are ignored here, unlike the Form case.
		int state = 1;
		if (stateKeyList != null) {
			for (String element : stateKeyList) {
				ModelItemDTO miDTO = dataModel.get(EngineUtil.mergeModelKey(element, key));
				if (miDTO != null) {
					switch (miDTO.getState()) {
					case 11:
					case 12:
						state = 11;
						break;
					}
				}
			}
		}
		// Width sums the widths of covered column definitions whose state is not 12. Once one
		// counted definition has an undefined width, the flag sticks and the width stays 0.
		// Example: colspan 3 with widths 100, 50 (state 12) and 30 gives width 130 and corrColspan
		// 2.
		int width = 0;
		boolean isWidthUndefined = false;
		int corrColspan = colspan;
		// Stays 11 only while every covered column definition has state 11 or 12; any other state
		// sets it to 1.
		int colDefState = 11;
		for (int i = 0; i < colspan; i++) {
			Section section = (Section) getParent().getParent();
			List<ColDef> colDefs = section.getColdefs();
			int colDefIndex = index + i;
			// Example: a label at index 2 with colspan 2 and three column definitions reaches
			// index 3 and throws.
			if (colDefIndex >= colDefs.size()) {
				throw new IllegalArgumentException(
					"colDefIndex(" + index + "+" + i + '='
						+ colDefIndex + ") > number of coldefs("
						+ colDefs.size() + ") for label with name: " + name);
			}
			ColDef coldef = colDefs.get(colDefIndex);
			WizardDisplayInfoDTO.ColDefItemDTO cdiDTO = coldef.getFormInfo(dataModel, key);
			if (12 != cdiDTO.getState()) {
				if (cdiDTO.isWidthUndefined() || isWidthUndefined) {
					width = 0;
					isWidthUndefined = true;
				} else {
					// Width strings are parsed as integers; a non-numeric width throws
					// NumberFormatException.
					width += Integer.parseInt(cdiDTO.getWidth());
				}
			}
			switch (cdiDTO.getState()) {
			case 11:
				break;
			case 12:
				corrColspan--;
				break;
			default:
				colDefState = 1;
				break;
			}
		}
		// If no covered column definition has a state other than 11 or 12, the label is forced to
		// state 11 whatever its own state keys gave.
		if (colDefState == 11) {
			state = 11;
		}
		// When every covered column definition has state 12, nothing is left to show and null is
		// returned.
		if (corrColspan <= 0) {
			return null;
		}
		return new WizardDisplayInfoDTO.LabelItemDTO(getUniqueItemIdentifier(),
				state,
				name,
				corrColspan,
				width,
				align,
				style,
				styleClass,
				labelAddOnDTOs,
				autoFormatAddOns,
				fgColor,
				labelFor,
				helpDTO);
	}

	/**
	 * XMLFactory
	 */
	public static class XMLFactory implements ElementParser {

		/**
		 * Builds a Label from an element whose children must each parse into a LabelAddOn.
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
			throws ElementParserException {

			// collect children
			List<Element> elements = element.getChildren();
			List<LabelAddOn> labelAddOns = new ArrayList<>();
			for (Element subElement : elements) {
				try {
					String subElementName = subElement.getName();
					ElementParser parser = factory.getParser(subElementName);

					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof LabelAddOn) {
						labelAddOns.add((LabelAddOn) ref);
					} else {
						throw new ElementParserException("invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					// An unregistered child element name is rethrown as ElementParserException
					// naming the element.
					throw new ElementParserException(
						"could not locate parser for " + subElement.getName(), pnre);
				}
			}

			// single add-on given as attribute
			if(labelAddOns.isEmpty() && element.getAttribute("label-add-on") != null) {
				labelAddOns.add(new LabelAddOn(element.getAttributeValue("label-add-on")));
			}
			if (labelAddOns.isEmpty()) {
				labelAddOns = null;
			}

			boolean autoFormatAddOns = WizardDisplayUtil.getBoolean(element.getAttribute("autoFormatAddOns"), true);

			String align = null;
			if (element.getAttribute("align") != null) {
				align = element.getAttributeValue("align");
			}

			String fgColor = element.getAttributeValue("fgColor");
			if (fgColor != null) {
				// fgColor must be a key of ColorConstants.getColors(); an unknown name is rejected
				// at parse time rather than at render time.
				if (ColorConstants.getColors().get(fgColor) == null) {
					throw new ElementParserException(
						"invalid color definition in element " + element.getName());
				}
			}

			int colspan = 1;
			if (element.getAttribute("colspan") != null) {
				// A non-numeric colspan throws NumberFormatException, not ElementParserException.
				colspan = Integer.parseInt(element.getAttributeValue("colspan"));
			}

			Help help = null;
			String helpKey = element.getAttribute("help");
			if (helpKey != null) {
				help = new Help(helpKey);
			}

			// The name, state, style, styleClass and for attributes are passed as read and may
			// each be null; a null state leaves stateKeyList null.
			return new ClassObjectPair(Label.class, new Label(
				element.getAttributeValue("name"),
				colspan,
				element.getAttributeValue("state"),
				align,
				element.getAttributeValue("style"),
				element.getAttributeValue("styleClass"),
				labelAddOns,
				autoFormatAddOns,
				fgColor,
				element.getAttributeValue("for"),
				help));
		}
	}
}
