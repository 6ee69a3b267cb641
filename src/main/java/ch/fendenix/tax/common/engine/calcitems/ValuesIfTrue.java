/*
 * Deprecated two-way choice that pops a condition, then an "else" value, then a "then" value. It
 * pushes the "then" value when the condition is a Boolean equal to booleanExpression and the
 * "else" value otherwise. The XMLFactory is built with the flag and passes it to every item it
 * parses, logging a deprecation warning once.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class ValuesIfTrue implements CalcItem {
	private static final Logger LOG = LoggerFactory.getLogger(ValuesIfTrue.class);
	private final boolean booleanExpression;

	/**
	 * @param booleanExpression value the condition must have for the first value to be pushed
	 */
	public ValuesIfTrue(boolean booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 3) {
			throw new IllegalArgumentException("ValuesIfTrue needs 3 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();
		Object value3 = stack.pop();

		// A condition that is not a Boolean, including null, always selects value2. With
		// booleanExpression false, a FALSE condition selects value3, the deepest of the three.
		if (value1 instanceof Boolean && ((Boolean) value1).booleanValue() == booleanExpression) {
			stack.push(value3);
		} else {
			stack.push(value2);
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic")
	public static class XMLFactory implements ElementParser {
		private final boolean booleanExpression;

		public XMLFactory(boolean booleanExpression) {
			this.booleanExpression = booleanExpression;
		}
		/**
		 * Because the flag is static, the warning is written on the first parse only, for every
		 * factory of this class.
		 */
		private static boolean logged = false;
		private static void logDeprecated() {
			if (!logged) {
				LOG.warn("ValuesIfTrue is deprecated use IfThenElse instead");
				logged = true;
			}
		}

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			ValuesIfTrue result = new ValuesIfTrue(booleanExpression);

			logDeprecated();
			return new ClassObjectPair(ValuesIfTrue.class, result);
		}
	}
}
