/*
 * Substring pops one String and pushes the part from start up to end, or up to the end of the
 * string when no end is configured. Null passes through. If the string is too short, nothing is
 * pushed, so the stack loses one element. Indices are validated when the item is constructed, and
 * XMLFactory wraps parse and range errors in ElementParserException.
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
 * Cuts a substring from the topmost stack element and places it back.
 */
public class Substring implements CalcItem {

	/**
	 * This is an inclusive, zero-based start index that is never negative.
	 */
	private final int start;

	/**
	 * This is the exclusive end index. The value -1 marks the open-ended form built by the
	 * one-argument constructor.
	 */
	private final int end;

	public Substring(int start) {
		if (start < 0) {
			throw new IndexOutOfBoundsException("invalid start index: " + start);
		}
		this.start = start;
		this.end = -1;
	}

	public Substring(int start, int end) {
		// This check rejects negative starts and reversed ranges early. Because start >= 0, an
		// accepted end is never -1, so the sentinel cannot be set by mistake.
		if (start < 0 || start > end) {
			throw new IndexOutOfBoundsException("invalid start/end index: " + start + "/" + end);
		}
		this.start = start;
		this.end = end;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack, @NonNull String dataModelKey) {
		if (stack.size() < 1) {
			throw new IllegalArgumentException("Substring needs 1 element on stack");
		}
		Object obj = stack.pop();
		if (obj == null) {
			stack.push(null); // put back null
		} else if (obj instanceof String) {
			String s = (String) obj;
			if (end != -1) {
				assert start <= end;
				// Example: for "abcdef" with start 1 and end 3, the item pushes "bc". With end 10
				// the condition fails and nothing is pushed. Later items then see one element
				// fewer than they might expect.
				if (end <= s.length()) { // only return a substring if we have enough characters
					String sub = s.substring(start, end);
					stack.push(sub);
				}
				// otherwise don't return anything
			} else {
				// start == length is accepted and pushes the empty string.
				if (start <= s.length()) {
					String sub = s.substring(start);
					stack.push(sub);
				}
				// otherwise don't return anything
			}
		} else {
			throw new IllegalArgumentException("argument of Substring need to be of type String");
		}
	}

	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			String startStr = element.getAttributeValue("start");
			String endStr = element.getAttributeValue("end");

			Substring result;
			if (startStr == null) {
				throw new ElementParserException("'start' attribute must be specified");
			}
			try {
				int start = Integer.parseInt(startStr);
				if (endStr != null) {
					int end = Integer.parseInt(endStr);
					result = new Substring(start, end);
				} else {
					result = new Substring(start);
				}
			} catch (NumberFormatException e) {
				throw new ElementParserException("start/end attributes must be valid integers", e);
			} catch (IndexOutOfBoundsException e) {
				throw new ElementParserException("invalid start/end position", e);
			}

			return new ClassObjectPair(Substring.class, result);
		}
	}
}
