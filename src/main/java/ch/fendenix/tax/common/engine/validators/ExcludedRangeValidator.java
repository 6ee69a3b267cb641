package ch.fendenix.tax.common.engine.validators;

import ch.fendenix.tax.common.engine.InvalidModelException;
import ch.fendenix.tax.common.engine.LogicModelItem;
import ch.fendenix.tax.common.engine.Reference;
import ch.fendenix.tax.common.engine.Validator;
import ch.fendenix.tax.common.engine.util.EngineUtil;
import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;

import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gibt einen Fehler aus, wenn der Wert, verglichen mit einem Vergleichswert, in einem bestimmten Bereich liegt.
 */
public class ExcludedRangeValidator implements Validator {

    private static final Logger LOG = LoggerFactory.getLogger(ExcludedRangeValidator.class);

	/**
	 * Reference to the field we wanna compare
	 */
	private final Reference refVergleichswert;

	/**
	 * the upper limit of the range; if null, there is no upper limit
	 */
	private final Double toleranceMax;

	/**
	 * the lower limit of the range
	 */
	private final Double toleranceMin;

	/**return an ERROR message or a WARNING message?
	 * if true, return a warning. if false, return an error
	 */
	private final boolean warning;

    /**
     * the key of the message to return if the validation fails
     */
    private final String messageKey;

    /**
     * Descriptive message key of generic Error Message
     */
    private static final String DEFAULT_ERROR_KEY = "error.value.abweichung.default";

    /**
     * Descriptive message key of generic Warning Message
     */
    private static final String DEFAULT_WARNING_KEY = "warning.value.abweichung.default";

    public ExcludedRangeValidator(final Reference refVergleichswert, final double toleranceMin, final boolean warning, final String messageKey) {
		this.refVergleichswert = refVergleichswert;
		this.toleranceMax = null;
		this.toleranceMin = Double.valueOf("" + toleranceMin);
		this.warning = warning;
		this.messageKey = messageKey;
	}

	public ExcludedRangeValidator(final Reference refVergleichswert, final double toleranceMin, final double toleranceMax, final boolean warning, final String messageKey) {
		this.refVergleichswert = refVergleichswert;
		this.toleranceMax = Double.valueOf("" + toleranceMax);
		this.toleranceMin = Double.valueOf("" + toleranceMin);
		this.warning = warning;
		this.messageKey = messageKey;
	}

    /**
     * Validatoren müssen allfällige Referenzen registrieren auf die Items die sie validieren wollen.
     */
    @Override
    public void initializeReferences(@NonNull final Map<String, LogicModelItem> logicModel,
									 @NonNull final LogicModelItem logicModelItem) throws InvalidModelException {
		refVergleichswert.registerListenerOnReference(logicModel, logicModelItem, false);
    }

    @Override
	public @NonNull ModelItemDTO validate(LogicModelItem.ProtectedMap dataModel, @NonNull String dataModelKey,
										  @NonNull ModelItemDTO modelItemDTO) {
		ModelItemDTO result = modelItemDTO;
		// Values that are null or not a Number pass through unchanged.
		if (result != null && result.getValue() instanceof Number) {
			Number resultAsNumber = (Number) result.getValue();

            String vergleichswertLogicName = refVergleichswert.getReference().getName();

            String vergleichswertDMK = EngineUtil.mergeModelKey(vergleichswertLogicName, dataModelKey);
            // If the comparison item is absent from the data model for this key, the value is
            // accepted as it is.
            if(dataModel.get(vergleichswertDMK) == null) {
                return result;
            }
			ModelItemDTO vergleichswert = dataModel.get(vergleichswertDMK);
			if (vergleichswert != null && vergleichswert.getValue() instanceof Number) {
				double vergleichswertAsNumber = ((Number) dataModel.get(vergleichswertDMK).getValue()).doubleValue();
				double value = resultAsNumber.doubleValue();
				// wir müssen sicherstellen, dass der Wert NICHT zwischen bounds und vergleichswert liegt
				double minUeberschritten = 1.0 * vergleichswertAsNumber * (1d + toleranceMin);
				double minUnterschritten = 1.0 * vergleichswertAsNumber * (1d - toleranceMin);
				final double maxUeberschritten;
				final double maxUnterschritten;
				// Without toleranceMax, the outer bounds are the extreme doubles. Every value
				// above minUeberschritten or below minUnterschritten is then flagged.
				if (toleranceMax == null) {
					maxUeberschritten = Double.MAX_VALUE;
					maxUnterschritten = -Double.MAX_VALUE;
				} else {
					maxUeberschritten = 1.0 * vergleichswertAsNumber * (1d + toleranceMax);
					maxUnterschritten = 1.0 * vergleichswertAsNumber * (1d - toleranceMax);
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug("value: " + value);
					LOG.debug("vergleichswert: " + vergleichswertAsNumber);
					LOG.debug("toleranz von " + toleranceMin + " bis " + toleranceMax);
					LOG.debug("... also darf wert nicht zwischen " + maxUnterschritten +
							" und " + minUnterschritten + " oder zwischen " + minUeberschritten +
							" und " + maxUeberschritten + " liegen");
				}

				// value darf also nicht zwischen minUeberschritten und maxUeberschritten liegen!
				boolean validate = true;
				// With the numbers above, 110 < v <= 150 is flagged and v = 110 passes. Values
				// from 90 up to 110, and values beyond 150 or below 50, pass.
				if (minUeberschritten < value && value <= maxUeberschritten) {
					validate = false;
				}
				// This is the mirror band below the comparison value. With the numbers above, 50
				// <= v < 90 is flagged and v = 90 passes.
				if (maxUnterschritten <= value && value < minUnterschritten) {
					validate = false;
				}

				if (!validate) {
					// Without a messageKey, the default key for the chosen severity is used. The
					// state and the message type are always the same number (2 or 4).
					if (warning) {
						// Warning (state 2)
						String msg = messageKey == null ? DEFAULT_WARNING_KEY : messageKey;
						result = result.clone(2, msg, resultAsNumber, 2);
					} else {
						// Error (state 4)
						String msg = messageKey == null ? DEFAULT_ERROR_KEY : messageKey;
						result = result.clone(4, msg, resultAsNumber, 4);
					}
				}
			}
		}

		return result;
	}

}
