/*
 * Describes a link item carrying a URI, name, target, style class and optional LabelAddOn
 * children. The nested XMLFactory builds it and rejects an element without a URI. getFormInfo
 * renders each add-on and drops those without data. Under a Form it sends the full colspan. Under
 * a Row it narrows the colspan by the covered column definitions of the enclosing Section that
 * have state 12, and it returns null when none remain.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.lib.resource.construct.xml.ParserNotRegisteredException;
import ch.fendenix.tax.common.engine.wizarddisplay.SpannableItem;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A link-item.
 */
public class Link
        extends WizardDisplayModelItem implements SpannableItem {

	private static final Logger LOG =
			LoggerFactory.getLogger(Link.class);

	private final int colspan;
	private final String uri;
	private final String name;
	private final String target;
	private final String styleClass;
	private final boolean transparentIfView;
	/**
	 * May be empty when built by the XMLFactory, and null when a caller passes null; getFormInfo
	 * handles both.
	 */
	private final List<LabelAddOn> listAddOns;

    public Link(
            final String uri,
            final String name,
            final String target,
            final int colspan,
            final boolean transparentIfView,
            final String styleClass,
            final List<LabelAddOn> labelAddOns) {

		this.uri = uri;
		this.name = name;
		this.target = target;
		this.colspan = colspan;
		this.transparentIfView = transparentIfView;
		this.styleClass = styleClass;
		this.listAddOns = labelAddOns;

		// Every construction is logged at debug level, so parsing many links produces one debug
		// line each.
		LOG.debug("LINK: uri=" + uri
				+ ", label=" + name
				+ ", target=" + target
				+ ", styleClass=" + styleClass);

	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// The add-ons are not returned as children, so traversal treats the link as a leaf.
		return null;
	}

	@Override
	public int getColspan() {
		return this.colspan;
	}

	@Override
    public WizardDisplayInfoDTO.LinkItemDTO getFormInfo(ProtectedMap dataModel, String key) {

		// Same collection rule as in Label: null add-on results are skipped and an empty list
		// becomes null.
		List<WizardDisplayInfoDTO.LabelAddOnDTO> labelAddOnDTOs = new ArrayList<>();
		if (listAddOns != null) {
			for (LabelAddOn element : listAddOns) {
				WizardDisplayInfoDTO.LabelAddOnDTO formInfo = element.getFormInfo(dataModel, key);
				if (formInfo != null) {
					labelAddOnDTOs.add(formInfo);
				}
			}
		}
		if (labelAddOnDTOs.isEmpty()) {
			labelAddOnDTOs = null;
		}

		// Under a Form the declared colspan is sent as is, with no column-definition check.
		if (getParent() instanceof Form) {
            return new WizardDisplayInfoDTO.LinkItemDTO(getUniqueItemIdentifier(),
            		uri,
            		name,
					target,
                    colspan,
                    transparentIfView,
                    styleClass,
                    labelAddOnDTOs);
        }
        // Any other parent is cast to Row. Each covered column definition with state 12 removes
        // one column, and no width or state is computed here.
        Row row = (Row) getParent();
        int index = row.getIndex(this);
        int corrColspan = colspan;
        for (int i = 0; i < colspan; i++) {
            Section section = (Section) row.getParent();
            // Spanning past the last column definition throws IndexOutOfBoundsException from the
            // list.
            ColDef coldef = section.getColdefs().get(index + i);
            WizardDisplayInfoDTO.ColDefItemDTO cdiDTO = coldef.getFormInfo(dataModel, key);
            if (cdiDTO.getState() == 12) {
                corrColspan--;
            }
        }
        // Example: colspan 2 where both covered definitions have state 12 gives 0, so the link is
        // left out.
        if (corrColspan <= 0) {
            return null;
        }
        return new WizardDisplayInfoDTO.LinkItemDTO(getUniqueItemIdentifier(),
        		uri,
        		name,
				target,
                corrColspan,
                transparentIfView,
                styleClass,
                labelAddOnDTOs);
	}

	/***************************************************************************
	 * XMLFactory
	 */
    public static class XMLFactory implements ElementParser {

		/**
		 * Builds a Link from an element whose children must each parse into a LabelAddOn.
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			//collect children
			List<Element> elements = element.getChildren();
			List<LabelAddOn> labelAddOns = new ArrayList<>();
			for (Element subElement : elements) {
				try {
					String elementName = subElement.getName();
					ElementParser parser = factory.getParser(elementName);

					ClassObjectPair cop = parser.parse(subElement, factory);
					Object ref = cop.getObject();
					if (ref instanceof LabelAddOn) {
						labelAddOns.add((LabelAddOn) ref);
					} else {
						throw new ElementParserException(
							"invalid child element type: " + ref);
					}
				} catch (ParserNotRegisteredException pnre) {
					throw new ElementParserException(
						"could not locate parser for " + subElement.getName(), pnre);
				}
			}

            // The URI attribute is required; null and empty values are both rejected.
            String uri = element.getAttributeValue("URI");
            if (uri == null || uri.isEmpty()) {
                throw new ElementParserException(
                        "missing URI argument for " + element);
            }

            int colspan = 1;
            if (element.getAttribute("colspan") != null) {
                // A non-numeric colspan throws NumberFormatException.
                colspan = Integer.parseInt(element.getAttributeValue("colspan"));
            }

            boolean transparentIfEdit = false;
            // Defaults to false; Boolean.valueOf is true only for "true" in any letter case, and
            // the result is passed as transparentIfView.
            if (element.getAttribute("transparent-if-view") != null) {
                transparentIfEdit = Boolean.valueOf(element.getAttributeValue("transparent-if-view"));
            }

            // The add-on list is passed even when empty; getFormInfo reduces an empty DTO list to
            // null anyway.
            return new ClassObjectPair(Link.class, new Link(
            		uri,
                    element.getAttributeValue("name"),
					element.getAttributeValue("target"),
                    colspan,
                    transparentIfEdit,
                    element.getAttributeValue("styleClass"),
                    labelAddOns));
		}
	}
}
