package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;

import org.apache.commons.text.StringEscapeUtils;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Item that takes all elements from the Stack and concatenates them to a string. If a separator is given it is put
 * between the elements. Null values on the stack are ignored.
 */
public class Concat implements CalcItem {

	private final String separator;

	public Concat(String separator) {
		this.separator = separator;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		StringBuilder result = new StringBuilder();
		// This consumes the whole stack, not just a fixed number of arguments.
		while (!stack.isEmpty()) {
			Object value = stack.pop();
			if (value != null) {
				String str = value.toString();
				// Empty strings are skipped like null, so they never produce doubled separators.
				if (!str.isEmpty()) {
					if (result.length() > 0 && separator != null && !separator.isEmpty()) {
						result.insert(0, separator);
					}
					// Values are popped top first and inserted at the front, so the result keeps
					// push order: "a", null, "b" with separator "," give "a,b".
					result.insert(0, str);
				}
			}
		}
		// An empty stack pushes "", never null.
		stack.push(result.toString());
	}

	public static class XMLFactory implements ElementParser {

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			// Parameter aus der XML-Source auslesen
			String separator = element.getAttributeValue("separator");
			if (separator != null) {
				// Java escapes in the attribute, such as \t or \n, become the real characters.
				separator = StringEscapeUtils.unescapeJava(separator);
			}
			Concat result = new Concat(separator);
			return new ClassObjectPair(Concat.class, result);
		}

	}

}
