/*
 * Turns a year number from the stack into a Date at the first or last millisecond of that year in
 * ApplicationConfig.TIMEZONE. The start-or-end choice is fixed per instance by the mode its XML
 * factory was built with, and a null year pushes null.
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
import ch.fendenix.tax.common.engine.util.StackUtil;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import java.util.Calendar;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CFStartOrEndOfYear implements CalcItem {

	/**
	 * Wether is calculates start-of-year or end-of-year
	 */
	public enum Mode {
		START,
		END
	}

	private final Mode mode;

	/**
	 * The constructor is private, so instances come only through XMLFactory, which already rejects
	 * a null mode.
	 */
	private CFStartOrEndOfYear(Mode mode) { // use XMLFactory
		assert mode != null;
		this.mode = mode;
	}

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		Long year = StackUtil.getLong(stack);
		Date outcome = null;
		if (year != null) {
			// The calendar starts at the current time, but every field below the year is
			// overwritten by the loop.
			Calendar cal = Calendar.getInstance(ApplicationConfig.TIMEZONE);
			cal.set(Calendar.YEAR, (int) (long) year);
			// The month is set before the day, so the maximum day is taken from the chosen month:
			// in END mode December gives day 31, then 23:59:59.999. In START mode the result is
			// midnight on the first of January.
			for (int field : new int[] {
				Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
			}) {
				assert (mode == Mode.START) || (mode == Mode.END);
				cal.set(field, (mode == Mode.START ? cal.getActualMinimum(field) : cal.getActualMaximum(field)));
			}
			outcome = cal.getTime();
		}
		// Exactly one value is pushed: the Date, or null when no year was available.
		stack.push(outcome);
	}

	/**
	 * Used by the XMLLoader to create this object from the XML source.
	 */
	public static class XMLFactory implements ElementParser {

		private final Mode mode;

		/**
		 * The mode is checked here, so a null mode fails when the factory is built rather than at
		 * parse time.
		 */
		public XMLFactory(@NonNull Mode mode) {
			if (mode == null) {
				throw new NullPointerException("Resolution mode cannot be null.");
			}
			this.mode = mode;
		}

		@Override
		public @NonNull ClassObjectPair parse(@NonNull Element element,
			@NonNull ParserFactory factory) throws ElementParserException {

			// ignore everything in XML
			return new ClassObjectPair(CFStartOrEndOfYear.class, new CFStartOrEndOfYear(this.mode));
		}
	}
}
