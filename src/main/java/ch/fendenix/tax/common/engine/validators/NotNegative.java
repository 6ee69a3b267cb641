/*
 * Replaces a negative numeric value with Long 0, or leaves it and attaches a warning or error,
 * while non-numeric and non-negative values pass through untouched. The nested XMLFactory reads
 * the autocorrect (on by default), no-message, warning and message attributes into the
 * four-argument constructor. No references are watched, so initializeReferences is empty and
 * validate depends only on the DTO it is given.
 */
package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.lib.resource.construct.xml.ClassObjectPair;
import ch.fendenix.lib.resource.construct.xml.Element;
import ch.fendenix.lib.resource.construct.xml.ElementParser;
import ch.fendenix.lib.resource.construct.xml.ElementParserException;
import ch.fendenix.lib.resource.construct.xml.ParserFactory;
import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Check if a given number is not negative. A negative number is either
 * set to "0" (autocorrect or no-message) or flagged with an error or
 * warning.
 */
public class NotNegative implements Validator {

	/**
	 * Both constructors assign this field, so the initializer never survives construction.
	 */
	private boolean autoCorrect = true;

	private final boolean warning;

	private final String messageKey;

	public static final String DEFAULT_ERROR_KEY = "error.value.notnegative.default";

	public static final String DEFAULT_WARNING_KEY = "warning.value.notnegative.default";

	public static final String DEFAULT_INFO_KEY = "info.value.notnegative.default";

	/**
	 * Takes precedence over autoCorrect and warning: when set, the value is zeroed with no message
	 * at all.
	 */
	private final boolean noMessage;


	public NotNegative(boolean autoCorrect, boolean warning,
		String messageKey, boolean noMessage) {
		this.autoCorrect = autoCorrect;
		this.warning = warning;
		this.messageKey = messageKey;
		this.noMessage = noMessage;
	}

	/**
	 * With autoCorrect false this instance reports an error with DEFAULT_ERROR_KEY, since warning
	 * is fixed to false and messageKey to null.
	 */
	public NotNegative(boolean autoCorrect, boolean noMessage) {
		this.autoCorrect = autoCorrect;
		this.warning = false;
		this.messageKey = null;
		this.noMessage = noMessage;
	}

	@Override
	public void initializeReferences(@NonNull Map<String,LogicModelItem> logicModel, @NonNull LogicModelItem logicModelItem) throws InvalidModelException {
		// with no references to watch, there are no listeners...
	}

	@Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey, @NonNull ModelItemDTO modelItemDTO) {
		// Check if the ModelItemDTO contains neg. value but only if its number..
		ModelItemDTO result = modelItemDTO;

		// doubleValue lets any Number type be compared, e.g. Integer -1 and Double -0.5 both count
		// as negative, while -0.0 does not, because -0.0 < 0.0 is false.
		if (result.getValue() instanceof Number && ((Number) result.getValue()).doubleValue() < 0.0) {
			if (noMessage) {
				// The replacement is always Long 0, whatever the original type, e.g. Double -2.5
				// becomes Long 0.
				result = result.clone(Long.valueOf(0L)); // set 0 silently
			} else if (autoCorrect) {
				String msg = (messageKey == null) ? DEFAULT_INFO_KEY : messageKey;
				// Autocorrect zeroes the value and adds an informational message, defaulting to
				// DEFAULT_INFO_KEY.
				result = result.clone(Long.valueOf(0L), 1, msg, null, 2);
			} else {
				// Only reached with autocorrect off; the negative value is not replaced here.
				if (warning) {
					String msg = (messageKey == null) ? DEFAULT_WARNING_KEY : messageKey;
					result = result.clone(2, msg, null, 2);
				} else {
					String msg = (messageKey == null) ? DEFAULT_ERROR_KEY : messageKey;
					result = result.clone(4, msg, null, 4);
				}
			}
		}

		return result;
	}


	// XML part...
	public static class XMLFactory implements ElementParser {

		@Override
		@NonNull
		public ClassObjectPair parse(@NonNull Element element, @NonNull ParserFactory factory) throws ElementParserException {
			boolean tmpCorrect;

			// Opposite default to NoInput: autocorrect stays on unless the attribute explicitly
			// says "false" in any letter case.
			if ((element.getAttribute("autocorrect") != null)
				&& (element.getAttributeValue("autocorrect").equalsIgnoreCase("false"))) {
				tmpCorrect = false;
			} else {
				tmpCorrect = true;
			}

			boolean noMessage;

			if ((element.getAttribute("no-message") != null)
				&& (element.getAttributeValue("no-message").equalsIgnoreCase("true"))) {
				noMessage = true;
			} else {
				noMessage = false;
			}

			// A missing warning attribute yields false, so with autocorrect off the error branch
			// applies.
			boolean tmpWarning = Boolean.valueOf(element.getAttributeValue("warning"));
			String tmpMessageKey = element.getAttributeValue("message");

			NotNegative result = new NotNegative(tmpCorrect, tmpWarning, tmpMessageKey, noMessage);

			return new ClassObjectPair(NotNegative.class, result);
		}
	}
}
