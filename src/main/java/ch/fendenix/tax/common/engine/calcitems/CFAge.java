/*
 * Computes the age in completed years between a birth date on top of the stack and a second date
 * below it. Both dates are turned into calendars in ApplicationConfig.TIMEZONE before comparing
 * year, month and day; a null operand gives null.
 */
package ch.fendenix.tax.common.engine.calcitems;

import ch.fendenix.tax.common.engine.CalcItem;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.util.FastStack;
import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import java.util.Calendar;
import java.util.Date;

import org.checkerframework.checker.nullness.qual.NonNull;

public class CFAge implements CalcItem {

	@Override
	public void evaluate(LogicModelItem.@NonNull ProtectedMap model, @NonNull FastStack stack,
		@NonNull String dataModelKey) {
		if (stack.size() < 2) {
			throw new IllegalArgumentException("CFAge needs 2 elements on stack");
		}
		// The birth date is popped first, so it must be pushed after the comparison date.
		Object oBirthdate = stack.pop();
		Object oOtherdate = stack.pop();
		if(oBirthdate == null || oOtherdate == null) {
			stack.push(null);
			return;
		}
		// Both operands are already popped when this type check throws.
		if (!(oBirthdate instanceof Date) || !(oOtherdate instanceof Date)) {
			throw new IllegalArgumentException("Both arguments of CFAge need to be of type java.util.Date");
		}

		// The configured time zone decides which calendar day a Date falls on, and so whether a
		// birthday has passed.
		Calendar birthdate = Calendar.getInstance(ApplicationConfig.TIMEZONE);
		birthdate.setTime((Date) oBirthdate);
		Calendar otherdate = Calendar.getInstance(ApplicationConfig.TIMEZONE);
		otherdate.setTime((Date) oOtherdate);

		int age = age(birthdate, otherdate);

		stack.push(age);
	}

	// Age in full years at otherdate; -1 if otherdate lies before birthdate
	private int age(Calendar birthdate, Calendar otherdate) {
		int age = 0;

		// before compares full timestamps, so a comparison date earlier than the birth date gives
		// -1.
		if (otherdate.before(birthdate)) {
			return -1;
		}
		age = otherdate.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
		int birthmonth = birthdate.get(Calendar.MONTH);
		int othermonth = otherdate.get(Calendar.MONTH);

		int birthday = birthdate.get(Calendar.DATE);
		int otherday = otherdate.get(Calendar.DATE);

		// The year difference is reduced by one until the birthday is reached; for example, born
		// on the 15th of June and compared with the 14th of June forty years later gives 40 - 1 =
		// 39.
		if (othermonth < birthmonth) {
			age--;
		} else if ((othermonth == birthmonth) && (otherday < birthday)) {
			age--;
		}

		return age;
	}

}
