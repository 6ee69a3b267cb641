/*
 * Replaces a Date on top of the stack with its calendar year as a Long, and passes null through
 * unchanged. The year is taken in ApplicationConfig.TIMEZONE, so the same instant can give
 * different years in different zones near a year boundary. The XMLFactory needs no attributes.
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
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import java.util.Calendar;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

public class YearFromDate implements CalcItem {

	@Override
	public void evaluate(
		LogicModelItem.@NonNull ProtectedMap model,
		@NonNull FastStack stack,
		@NonNull String dataModelKey) {

		if (stack.size() < 1) {
			throw new IllegalArgumentException("YearFromDate needs 1 element on stack");
		}

		Object value = stack.pop();

		if (value == null) {
			stack.push(null);
		} else {
			// Any non-null value that is not a Date throws instead of pushing a result, which
			// stops the calculation.
			if (value instanceof Date) {
				// The configured time zone, not the JVM default, decides the year; an instant just
				// before midnight on 31 December in another zone may already fall in the next year
				// here.
				Calendar calendar = Calendar.getInstance(ApplicationConfig.TIMEZONE);
				calendar.setTime((Date) value);

				int year = calendar.get(Calendar.YEAR);
				// The year is pushed as a Long, so the Long-exact equality branches of the
				// comparison items compare it exactly.
				stack.push(Long.valueOf(year));
			} else {
				throw new IllegalArgumentException("argument of YearFromDate need to be of type Date");
			}
		}
	}

	@SuppressWarnings("InnerClassMayBeStatic")
	public static class XMLFactory implements ElementParser {
		@Override
		public @NonNull ClassObjectPair parse(
			@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			YearFromDate result = new YearFromDate();

			return new ClassObjectPair(YearFromDate.class, result);
		}
	}
}
