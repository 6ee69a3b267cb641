/*
 * Converts the top stack value to a string and can force it to a fixed length by padding on the
 * left or by cutting. The XMLFactory reads the length, truncate and fillChar attributes. evaluate
 * pops one value and pushes one string, so the stack size does not change.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.expertdisplay.ExpertDisplayUtil;
import ch.fendenix.tax.common.engine.util.FastStack;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Converts an object to a string. in case of strings returns the string. Converts null to "".
 */
public class ToString implements CalcItem {
	protected static final int TRUNCATE_AT_END = 0;
	protected static final int TRUNCATE_AT_START = 1;
	private final int length;
	private final int truncate;
	private final char fillChar;

	/**
	 * @param length target length, values &lt;= 0 leave the string unchanged
	 * @param truncate TRUNCATE_AT_END or TRUNCATE_AT_START
	 * @param fillChar character used to pad shorter strings on the left
	 */
	public ToString(int length, int truncate, char fillChar) {
		this.length = length;
		this.truncate = truncate;
		this.fillChar = fillChar;

	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 1) {
			throw new IllegalArgumentException("ToString needs 1 elements on stack");
		}

		Object value1 = stack.pop();

		if (value1 == null) {
			stack.push("");
		} else {
			String str = value1.toString();
			// A length of zero or below leaves the text as it is, however long it is.
			if (length > 0) {
				// Pads on the left: with length 5 and fill char '0', the value 42 becomes "00042".
				if (str.length() < length) {
					StringBuilder sb = new StringBuilder(length);
					for (int i = length - str.length(); i > 0; i--) {
						sb.append(fillChar);
					}
					sb.append(str);
					str = sb.toString();
				} else if (str.length() > length) {
					// Any truncate value other than TRUNCATE_AT_END cuts from the start: with
					// length 5, "abcdefg" becomes "abcde" in end mode and "cdefg" otherwise.
					if (truncate == TRUNCATE_AT_END) {
						str = str.substring(0, length);
					} else {
						str = str.substring(str.length() - length);
					}
				}
			}
			stack.push(str);
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic")
	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			ToString result = new ToString(
				ExpertDisplayUtil.getInt(element.getAttributeValue("length"), -1),
				"start".equals(element.getAttributeValue("truncate")) ? TRUNCATE_AT_START : TRUNCATE_AT_END,
				ExpertDisplayUtil.getString(element.getAttributeValue("fillChar"), "0").charAt(0));

			return new ClassObjectPair(ToString.class, result);
		}
	}
}
