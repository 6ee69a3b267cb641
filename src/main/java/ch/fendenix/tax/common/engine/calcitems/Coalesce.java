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
 * Takes n elements from the stack and provides the first non-null value to the stack again. If only null-values are
 * available, pushes null as well.
 */
public class Coalesce implements CalcItem {

	public static final int MIN_STACK_ELEMENTS_COUNT = 2;

	private final int count;

	public Coalesce(int count) {
		// Only checked when assertions are enabled.
		assert count >= 2;
		this.count = count;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		// Parameter
		if (stack.size() < count) {
			throw new IllegalArgumentException("Too few arguments on the Stack: " + stack.size() + " von " + count);
		}

		// Verarbeitung
		Object value = null;
		// Popping fills the array top first; walking it backwards visits values in push order, so
		// the earliest pushed non-null wins. Pushes null, 5, 7 give [7, 5, null] and push 5.
		Object[] stackValues = new Object[count];
		for (int i = 0; i < count; i++) {
			stackValues[i] = stack.pop();
		}

		// Falsche Wertereihenfolge wird hier korrigiert, wobei per array ein bisschen nachgedoppelt wird
		for (int i = count - 1; i >= 0; i--) {
			// Nur den ersten Wert verwenden, der nicht null ist
			if (value == null) {
				value = stackValues[i];
			}
		}
		stack.push(value);
	}

	/**
	 * Used by the XMLLoader to create this object from the XML source
	 */
	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {

			// Parameter aus der XML-Source auslesen
			int count = 2;
			String countText = element.getAttributeValue("count");
			if (countText != null && !"".equals(countText)) {
				count = Integer.valueOf(countText, 10);
				assert count >= MIN_STACK_ELEMENTS_COUNT;
			}

			Coalesce result = new Coalesce(count);

			return new ClassObjectPair(Coalesce.class, result);
		}

	}

}
