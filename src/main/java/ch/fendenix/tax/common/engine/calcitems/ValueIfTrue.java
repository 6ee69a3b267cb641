/*
 * Deprecated conditional that pops a condition and then a value, and pushes that value only when
 * the condition is a Boolean equal to the configured booleanExpression, or null otherwise. The
 * same class serves both the true and the false test; the XMLFactory is built with the flag and
 * passes it to every item it parses, logging a deprecation warning once.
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
public class ValueIfTrue implements CalcItem {
	private static final Logger LOG = LoggerFactory.getLogger(ValueIfTrue.class);
	private final boolean booleanExpression;

	/**
	 * @param booleanExpression value the condition must have for the value to be pushed
	 */
	public ValueIfTrue(boolean booleanExpression) {
		this.booleanExpression = booleanExpression;
	}

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 2) {
			throw new IllegalArgumentException("ValueIfTrue needs 2 elements on stack");
		}

		Object value1 = stack.pop();
		Object value2 = stack.pop();

		// Anything that is not a Boolean, including null, pushes null whatever booleanExpression
		// is. With booleanExpression false, a FALSE condition pushes value2 and a TRUE condition
		// pushes null.
		if (value1 instanceof Boolean && ((Boolean) value1).booleanValue() == booleanExpression) {
			stack.push(value2);
		} else {
			stack.push(null);
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic")
	public static class XMLFactory implements ElementParser {
		/**
		 * Because the flag is static, the warning is written on the first parse only, shared by
		 * the true and false factories alike.
		 */
		private static boolean logged = false;

		private static void logDeprecated() {
			if (!logged) {
				LOG.warn("ValueIfTrue is deprecated use IfThenElse instead");
				logged = true;
			}
		}

		private final boolean booleanExpression;

		public XMLFactory(boolean booleanExpression) {
			this.booleanExpression = booleanExpression;
		}

		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			ValueIfTrue result = new ValueIfTrue(booleanExpression);

			logDeprecated();
			return new ClassObjectPair(ValueIfTrue.class, result);
		}
	}
}
