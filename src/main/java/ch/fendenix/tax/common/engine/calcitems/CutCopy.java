package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Moves (cut) or copies the top value of the calculation stack into the clipboard.
 */
public final class CutCopy implements CalcItem {

	/**
	 * The Key under which the values will be stored in the clipboard
	 */
	private final String name;

	/**
	 * Fixed at construction: cut pops the value, copy leaves it on the stack.
	 */
	private boolean isCut = false;

	private CutCopy(String name, boolean isCut) {
		this.name = name;
		this.isCut = isCut;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack,
		@NonNull String dataModelItemKey) {
		// An empty stack stores null under the name instead of failing.
		Object value = stack.isEmpty() ? null : isCut ? stack.pop() : stack.peek();
		dataModel.getClipboard().put(name, value);
	}

	/**
	 * Used by the XMLLoader to create this object from the XML source
	 */
	public static class XMLFactory implements ElementParser {

		private final boolean isCut;

		public XMLFactory(boolean isCut) {
			this.isCut = isCut;
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory)
			throws ElementParserException {

			// Parameter aus der XML-Source auslesen
			String name = element.getAttributeValue("name");
			if (name == null) {
				// Items without a name all share the key "default".
				name = "default";
			}
			return new ClassObjectPair(CutCopy.class, new CutCopy(name, isCut));
		}
	}
}
