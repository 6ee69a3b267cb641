/*
 * Declares a leaf display item with no children. Its XMLFactory builds it from an element that
 * must have no child elements, and it is rendered as a BRItemDTO that carries only the item's
 * unique identifier.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class BR extends WizardDisplayModelItem {

	public BR() {
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// Null marks it as a leaf, so initializeWizardDisplayModel assigns its id without
		// recursing.
		return null;
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			List<Element> elements = element.getChildren();
			// Any nested element is rejected, and no attributes are read at all.
			if (!elements.isEmpty()) {
				throw new ElementParserException("invalid child type for " + element);
			}

			return new ClassObjectPair(BR.class, new BR());
		}
	}

	@Override
	public WizardDisplayInfoDTO.BRItemDTO getFormInfo(WizardDisplayModelItem.ProtectedMap dataModel, String idExt) {
		return new WizardDisplayInfoDTO.BRItemDTO(getUniqueItemIdentifier());
	}
}
