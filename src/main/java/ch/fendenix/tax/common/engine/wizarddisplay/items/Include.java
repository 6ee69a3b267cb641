/*
 * Represents an include of a snippet addressed by a URI. The XMLFactory accepts only a childless
 * element with a non-empty "uri" attribute. getFormInfo wraps that URI in an IncludeItemDTO.
 */
package ch.fendenix.tax.common.engine.wizarddisplay.items;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.wizarddisplay.WizardDisplayModelItem;
import ch.fendenix.tax.common.transfer.dto.WizardDisplayInfoDTO.IncludeItemDTO;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;

public class Include extends WizardDisplayModelItem {
	/* Provides an option to include snippets. */

	private final String uri;

	public Include(String uri) {
		this.uri = uri;
	}

	@Override
	public List<WizardDisplayModelItem> getChildren() {
		// An include is a leaf in the display tree.
		return null;
	}

	@Override
	public IncludeItemDTO getFormInfo(ProtectedMap dataModel, String key) {
		// The data model and key are ignored, so each call yields the same URI with this item's
		// unique identifier.
		return new IncludeItemDTO(getUniqueItemIdentifier(), 1, uri);
	}

	public static class XMLFactory implements ElementParser {
		@SuppressWarnings("null")
		@NonNull
		@Override
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			List<Element> elements = element.getChildren();
			// A null child list is treated the same as an empty one.
			if (elements != null && !elements.isEmpty()) {
				throw new ElementParserException("no children allowed for include");
			}
			String uri = element.getAttributeValue("uri");
			// An empty "uri" is rejected just like a missing one.
			if (uri == null || uri.isEmpty()) {
				throw new ElementParserException("missing URI argument for " + element);
			}
			return new ClassObjectPair(Include.class, new Include(uri));
		}
	}
}
