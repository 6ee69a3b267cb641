/*
 * Calculation step that pushes the value stored under a fixed name in the data model's clipboard.
 * The name is taken from the element's name attribute when the step is parsed, and falls back to
 * "default" when that attribute is absent, so all unnamed Paste steps read the same slot.
 */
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
 * pushes the object found on the clipboard onto the stack.
 */
public class Paste implements CalcItem {

	/**
	 * Clipboard key fixed when the step is parsed; evaluate looks it up on every call, so values
	 * placed on the clipboard after parsing are still seen.
	 */
	private final String name;

	/**
	 * Konstruktor.
	 */
	public Paste(final String name) {
		this.name = name;
	}

	/**
	 * @see ch.fendenix.tax.common.engine.CalcItem#evaluate(LogicModelItem.ProtectedMap,
	 *      ch.fendenix.tax.common.engine.util.FastStack, java.lang.String)
	 */
	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull final FastStack stack,
			@NonNull final String dataModelItemKey) {
		// Consumes nothing from the stack; the looked-up value is pushed as returned, with no type
		// check.
		stack.push(dataModel.getClipboard().get(this.name));
	}

	public static class XMLFactory implements ElementParser {

		/**
		 * @see ElementParser#parse(Element, ParserFactory)
		 */
		@Override
		public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory)
				throws ElementParserException {
			String name = element.getAttributeValue("name");
			// An absent attribute maps to the shared key "default".
			if (name == null) {
				name = "default";
			}
			return new ClassObjectPair(Paste.class, new Paste(name));
		}
	}
}
