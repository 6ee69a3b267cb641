/*
 * Models a help marker in the wizard display tree and turns it into a HelpItemDTO. The DTO's
 * message key and parent kind are read from whichever display item holds this one. The nested
 * XMLFactory builds a Help from an element that has no children, keeping its "id" attribute.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HelpItemDTO;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.HelpItemDTO.HelpParent;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1845")
public class Help extends WizardDisplayModelItem {

	private static final Logger LOG = LoggerFactory.getLogger(Help.class);

	/**
	 * Taken from the element's "id" attribute and copied unchanged into every DTO.
	 */
	private final String id;

	public Help(String id) {
		this.id = id;
	}

	@Override
	@Nullable
	public List<WizardDisplayModelItem> getChildren() {
		// A help item is a leaf, so it reports no child list.
		return null;
	}

	@Override
	public HelpItemDTO getFormInfo(ProtectedMap dataModel, String key) {
		String helpMessageKey = null;

		// set the helpMessageKey depending on the parent / help context item
		WizardDisplayModelItem parentItem = getParent();
		// OTHER with a null message key is the fallback for a null parent or any parent outside
		// the four checked types; that case is only logged at debug level.
		HelpParent helpParent = HelpParent.OTHER;
		if (parentItem instanceof Section) {
			helpMessageKey = ((Section) parentItem).getHeader();
			helpParent = HelpParent.SECTION;
		} else if (parentItem instanceof Table) {
			helpMessageKey = ((Table) parentItem).getHeader();
			helpParent = HelpParent.TABLE;
		} else if (parentItem instanceof Form) {
			helpMessageKey = ((Form) parentItem).getHeader();
			helpParent = HelpParent.FORM;
		} else if (parentItem instanceof Label) {
			// A Label parent fixes the kind to LABEL but gives no message key, unlike Section,
			// Table and Form, which supply their header.
			helpMessageKey = null;
			helpParent = HelpParent.LABEL;
		} else {
			LOG.debug("help {}, parentItem: {}", key, parentItem == null ? "(null)" : parentItem.getClass().getName());
		}

		// The data model and key are used only for the debug log, so the DTO depends only on the
		// parent, the id and the unique identifier.
		return new HelpItemDTO(getUniqueItemIdentifier(), 1, id, helpMessageKey, helpParent);
	}

	public static class XMLFactory implements ElementParser {
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {
			List<Element> elements = element.getChildren();
			// Any child element makes the help element invalid.
			if (!elements.isEmpty()) {
				throw new ElementParserException("invalid child type for " + element);
			}
			// The id attribute is not checked, so whatever getAttributeValue returns for it is
			// stored.
			return new ClassObjectPair(Help.class, new Help(element.getAttributeValue("id")));
		}
	}
}
