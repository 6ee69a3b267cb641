/*
 * Wraps a NumberConverter to control how zero and empty values render, leaving parsing and the
 * length limit to the wrapped converter. With printZero set, any empty rendering from the wrapped
 * converter, including the one for null, becomes "0". For a fixed-precision FloatConverter that
 * "0" is padded with decimals. Without printZero, null and every numeric zero render empty before
 * the wrapped converter is consulted.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Delegating {@link Converter} which prints zero for zero values,
 * depending on a boolean field if readonly or not readonly
 *
 * @param <T> the type of numeric value
 */
public class PrintZeroConverter<T extends Number> extends AbstractConverter<T> {

    private static final long serialVersionUID = 1L;

    private final @NonNull NumberConverter<T> nestedConverter;
    private final boolean printZero;

    /**
     * @param nestedConverter
     *            the {@link Converter} to use for conversions, not null!
     * @throws NullPointerException
     *             in case the nestedConverter is null
     */
    private static <TargetType extends Number> NumberConverter<TargetType> validateNested(
        NumberConverter<TargetType> nestedConverter
    ) {
        // Runs inside the super call, so a null converter fails with this message before
        // getTargetType is dereferenced.
        if (nestedConverter == null) {
            throw new NullPointerException("Nested converter cannot be null.");
        }
        return nestedConverter;
    }

    public PrintZeroConverter(@NonNull NumberConverter<T> nestedConverter, boolean printZero) {
        super(validateNested(nestedConverter).getTargetType());
        this.nestedConverter = nestedConverter;
        this.printZero = printZero;
    }

    @Override
    public @Nullable
	T getObject(@Nullable String s, @Nullable OptionItemsDTO optionItems,
                @NonNull ConverterContext ctx) throws ConvertException {
        return nestedConverter.getObject(s, optionItems, ctx);
    }

    @Override
    public @Nullable String getRenderedValue(@Nullable Object o, boolean readonly, @Nullable OptionItemsDTO optionItems,
                                             @NonNull ConverterContext ctx) {
        if (printZero) {
            StringBuffer result = new StringBuffer(nestedConverter.getRenderedValue(o, readonly, optionItems, ctx));
            // An empty result comes, for example, from null input or from a zero blanked by the
            // wrapped converter, such as IntConverter in a readonly field; both become "0".
            if ("".equals(result.toString())) {
                result = new StringBuffer("0");
                if (nestedConverter instanceof FloatConverter) {
                    FloatConverter floatConv = (FloatConverter) nestedConverter;
                    // Only a fixed number of decimals gets padding: numDec 2 yields "0.00", while
                    // a dynamic FloatConverter keeps "0".
                    if (!floatConv.isDynamicFP()) {
                        final int numDec = floatConv.getNumDec();
                        result.append(".");
                        for (int i = 0; i < numDec; i++) {
                            result.append("0");
                        }
                    }
                }
            }
            return result.toString();
        } else {
            if (o == null) {
                return "";
            }
            if (o instanceof  Number) {
                final Number number = (Number) o;
                // Compares as double, so 0L, 0.0 and -0.0 all render empty whatever the readonly
                // flag.
                if (number.doubleValue() == 0) {
                    return "";
                }
            }
            return nestedConverter.getRenderedValue(o, readonly, optionItems, ctx);
        }
    }

    @Override
    public int getMaxLength() {
        return nestedConverter.getMaxLength();
    }

    @Override
    public String toString() {
        return PrintZeroConverter.class.getSimpleName() + " delegating to " + nestedConverter;
    }
}
