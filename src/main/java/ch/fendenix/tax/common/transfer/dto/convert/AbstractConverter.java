package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.LocalizationHelper;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter for ModelItems
 *
 * @param <T> instance of a ModelItem
 */
public abstract class AbstractConverter<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	@NonNull
	private final Class<? extends T> targetType;


	/**
	 * Checked explicitly because the annotation is not enforced at runtime.
	 */
	protected AbstractConverter(@NonNull Class<? extends T> targetType) {
		if (targetType == null) {
			throw new NullPointerException("Target type cannot be null");
		}
		this.targetType = targetType;
	}

	/**
	 * Immutable per-conversion context; withDmk derives a copy instead of mutating.
	 */
	public static class ConverterContext {

		@NonNull
		private final LocalizationHelper localizationHelper;

		@NonNull
		private final Map<String, ModelItemDTO> model;

		@Nullable
		private final String dmk;

		public ConverterContext(@NonNull LocalizationHelper localizationHelper, @NonNull Map<String, ModelItemDTO> model, @Nullable String dmk) {
			this.localizationHelper = Objects.requireNonNull(localizationHelper);
			// Read-only view, so converters cannot alter the model through the context.
			this.model = Collections.unmodifiableMap(Objects.requireNonNull(model));
			this.dmk = dmk;
		}

		@NonNull
		public LocalizationHelper getLocalizationHelper() {
			return localizationHelper;
		}

		@NonNull
		public Map<String, ModelItemDTO> getModel() {
			return model;
		}

		@Nullable
		public String getDmk() {
			return dmk;
		}

		@NonNull
		public ConverterContext withDmk(@Nullable String dmk) {
			// Shares helper and model with this context; only the dmk differs.
			return new ConverterContext(localizationHelper, model, dmk);
		}
	}


	/**
	 * @return the Class which this converter handles
	 */
	public
	@NonNull Class<? extends T> getTargetType() {
		return targetType;
	}

	/**
	 * Converts an object to String for display
	 *
	 * @param object      object to convert
	 * @param readonly    wether the gui-component should be readonly or not
	 * @return object as String
	 */
	@Nullable
	public abstract String getRenderedValue(@Nullable Object object, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx);

	/**
	 * Converts an object to String for printing
	 *
	 * @param object      object to convert
	 * @param readonly    wether the gui-component should be readonly or not
	 * @return object as String
	 */
	@Nullable
	public String getRenderedValueToPrint(@Nullable Object object, boolean readonly, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
		// By default printing renders like the screen; subclasses override for print-specific
		// output.
		return getRenderedValue(object, readonly, optionItems, ctx);
	}

	/**
	 * @param str String to convert
	 * @return the converted object
	 */
	@Nullable
	public abstract T getObject(@Nullable String str, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException;

	/**
	 * Get regular expression pattern which is used to verify user input. With the default implementation any
	 * user input is possible.
	 *
	 * @return regular expression pattern
	 */
	@NonNull
	public String getUserInputRegExpPattern() {
		// Matches any input, including empty.
		return ".*";
	}

	public int getMaxLength() {
		return 1000;
	}

	@NonNull
	public String getStyleClass() {
		return "";
	}

	@SuppressWarnings("MethodMayBeStatic")
	public int calcLength(@Nullable String s) {
		if (s == null) {
			return 0;
		} else {
			return s.length();
		}
	}

	/**
	 * The message is a key such as "error.format.date"; maxLength is 0 unless a caller supplies a
	 * limit to report.
	 */
	public static class ConvertException extends Exception {
		private static final long serialVersionUID = 1L;

		private final int maxLength;

		public ConvertException(@NonNull String message) {
			this(message, 0);
		}

		public ConvertException(@NonNull String message, @Nullable Throwable cause) {
			this(message, cause, 0);
		}

		public ConvertException(@NonNull String message, int maxLength) {
			super(Objects.requireNonNull(message));
			this.maxLength = maxLength;
		}

		public ConvertException(@NonNull String message, @Nullable Throwable cause, int maxLength) {
			super(Objects.requireNonNull(message), cause);
			this.maxLength = maxLength;
		}

		public int getMaxLength() {
			return maxLength;
		}
	}
}
