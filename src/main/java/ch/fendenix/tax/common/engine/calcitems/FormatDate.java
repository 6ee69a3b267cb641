/*
 * Pops a java.util.Date and pushes it formatted as a String. It uses a pattern fixed at
 * construction and the de_CH locale. A null on the stack pushes null, and any other non-Date type
 * throws. The nested XMLFactory takes the pattern from the element's "pattern" attribute and falls
 * back to dd.MM.yyyy when that attribute is absent or blank.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class FormatDate implements CalcItem {

	/**
	 * The de_CH locale decides textual fields, so patterns with MMMM or EEEE render German month
	 * and weekday names.
	 */
	private static final Locale DEFAULT_LOCALE = new Locale("de", "CH");

	/**
	 * The pattern is not checked at construction. An invalid pattern fails only when evaluate
	 * builds the SimpleDateFormat, which throws IllegalArgumentException there.
	 */
	private final @NonNull String formatString;

	public FormatDate(@NonNull String formatString) {
		this.formatString = formatString;
	}

	@Override
	public void evaluate(final LogicModelItem.@NonNull ProtectedMap dataModel, @NonNull FastStack stack, @NonNull final String prefix) {
		Objects.requireNonNull(dataModel);
		Objects.requireNonNull(stack);
		Objects.requireNonNull(prefix);

		Date value = popOneValidParam(stack);
		if (value == null) {
			stack.push(null);
			return;
		}

		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// threads. No time zone is set, so the JVM default applies.
		final String formattedDateValue = new SimpleDateFormat(formatString, DEFAULT_LOCALE).format(value);
		stack.push(formattedDateValue);
	}

	/**
	 * Pops exactly one value and returns null for a null entry, so the caller pushes null. Any
	 * non-Date throws, with the class name and value in the message.
	 */
	private @Nullable Date popOneValidParam(@NonNull FastStack stack) {
		if (stack.size() < 1) {
			throw new IllegalArgumentException("DateFormat needs >= 1 element on stack");
		}

		Object value = stack.pop();

		if (value == null) {
			return null;
		}

		if (! (value instanceof Date)) {
			throw new IllegalArgumentException("argument of DateFormat need to be of type Date but was: "
				+ value.getClass().getName() + ", value: "+ value);
		}

		return (Date) value;
	}

	public static class XMLFactory implements ElementParser {

		@SuppressWarnings("null")
		@Override public @NonNull ClassObjectPair parse(@NonNull final Element element, @NonNull final ParserFactory factory) throws ElementParserException {
			// trimToNull turns a missing, empty or whitespace-only attribute into null, and all
			// three cases fall back to the default pattern.
			String format = StringUtils.trimToNull(element.getAttributeValue("pattern"));
			if (format == null) {
				format = "dd.MM.yyyy";
			}

			FormatDate result = new FormatDate(format);
			return new ClassObjectPair(FormatDate.class, result);
		}
	}
}
