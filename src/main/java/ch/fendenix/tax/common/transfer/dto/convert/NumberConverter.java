/*
 * Base for numeric converters, holding a maximum digit count, a shared de-CH symbol set and a
 * factory for grouped DecimalFormats. calcLength defines how that digit count is measured.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Generischer Converter fuer Numbers
 *
 */
public abstract class NumberConverter<T extends Number> extends AbstractConverter<T> {

    private static final long serialVersionUID = 1L;

    /**
     * A single static symbol set used by every format created here.
     */
    protected static final DecimalFormatSymbols dfs = new DecimalFormatSymbols(new Locale("de", "CH"));

    protected final int maxLength;

    protected NumberConverter(Class<T> targetType, int maxLength) {
        super(targetType);
        this.maxLength = maxLength;
    }

    protected static DecimalFormat createDecimalFormat(String pattern) {
        DecimalFormat df = new DecimalFormat(pattern, dfs);
        df.setDecimalFormatSymbols(dfs);
        df.setGroupingSize(3);
        df.setGroupingUsed(true);
        // Whole numbers are printed without a trailing decimal separator.
        df.setDecimalSeparatorAlwaysShown(false);
        return df;
    }

    @Override
    public int getMaxLength() {
        return maxLength;
    }

    @Override
    public int calcLength(String input) {
        if (input == null) {
            return 0;
        }
        //entferne Tausenderpunkte
        input = input.replaceAll("\\.","");
        //entferne '
        input = input.replaceAll("'","");
        //entferne ’
        input = input.replaceAll("’","");
        //entferne minus
        input = input.replaceAll("-","");
        return input.length();
    }
}
