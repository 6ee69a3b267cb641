/*
 * Converts text input to a Long after removing ASCII and typographic apostrophes. It accepts only
 * 8- or 9-character numbers whose last digit matches a check digit computed from the other digits.
 * getObject returns null for blank input; otherwise isValid checks the length and calls
 * isPruefzifferValid, which compares the last digit with berechnenPruefziffer. That method is
 * built from ziffernReverse, odd and querSumme. Rendering is toString(), with null shown as an
 * empty string.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter for Zahlungsverbindungen. Numbers are checked for length and check digit; an empty string
 * is converted to null.
 *
 */
public class ZpvConverter extends AbstractConverter<Long> {

    private static final long serialVersionUID = 3258413941062578742L;


    public ZpvConverter() {
        super(Long.class);
    }

    @Override
    public @Nullable Long getObject(@Nullable String value, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {

        // Both the apostrophe and U+2019 are removed before any check, so "12'345'674" is
        // validated and parsed as 12345674.
        if(value != null) {
            value = value.replaceAll("'", "");
            value = value.replaceAll("\u2019", "");
        }

        // Null, or a string that is empty or blank after stripping, yields null.
        if (value != null && value.trim().length() > 0) {

            // Blank input was already excluded above, so a value with inner or leading spaces
            // reaches the length check and then fails parsing.
            if (!isValid(value)) {
                throw new ConvertException("error.format.zpv");
            }
            // Reached only after isPruefzifferValid parsed the same string as an int, so
            // Long.valueOf cannot throw here.
            return Long.valueOf(value);
        }
        return null;
    }

    @Override
    public @Nullable String getRenderedValue(@Nullable Object value, boolean error, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
        if (value == null) {
            return "";
        }

        return value.toString();
    }

    /**
     * Berechnet Pruefziffer einer Zahlungsverbindung.
     *
     * @param iZahl
     *            Zahl
     * @return Pruefziffer
     */
    private int berechnenPruefziffer(int iZahl) {
        // Drops the check digit, then walks the remaining digits from the least significant.
        // Digits at even positions (0, 2, ...) are doubled and reduced to their digit sum; digits
        // at odd positions are added unchanged.
        iZahl = iZahl / 10;

        List<Integer> vZiffern = ziffernReverse(iZahl);
        int summe = 0;
        for (int i = 0; i < vZiffern.size(); i++) {
            if (odd(i)) {
                summe = summe + vZiffern.get(i);
            } else {
                summe = summe + querSumme(vZiffern.get(i).intValue() * 2);
            }
        }
        // Gives the distance to the next multiple of ten. For 12345674, the digits 7,6,5,4,3,2,1
        // give 5+6+1+4+6+2+2 = 26, and (30 - 26) % 10 = 4, which matches the last digit. A sum of
        // 30 gives (40 - 30) % 10 = 0.
        return (((((summe + 10) / 10) * 10) - summe)) % 10;
    }

    /**
     * Ermittelt, ob die Prüfziffer korrekt ist.
     *
     * @param sZahl
     *            Zahl
     * @return Pruefziffer korrekt
     */
    protected boolean isPruefzifferValid(String sZahl) {
        try {
            // Integer covers all 9-digit numbers; a non-numeric string throws
            // NumberFormatException and counts as invalid.
            int iZahl = Integer.valueOf(sZahl).intValue();
            int iPruefziffer = iZahl % 10;
            if (iPruefziffer != berechnenPruefziffer(iZahl)) {
                return false;
            }
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private boolean isValid(String sZpv) {
        if (sZpv.trim().equals("")) // leer gilt als valid
        {
            return true;
        }
        boolean isValid = false;
        // Any other length, such as a 7-digit number, is rejected without computing a check digit.
        if (sZpv.length() == 8 || sZpv.length() == 9) {
            isValid = isPruefzifferValid(sZpv);
        }
        return isValid;
    }

    private boolean odd(int iZahl) {
        if (iZahl % 2 == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Recursive digit sum; it is applied to doubled digits 0 to 18, so 14 gives 4 + 1 = 5.
     */
    private int querSumme(int iZahl) {
        int iQuerSumme = iZahl % 10;
        if (iZahl < 10) {
            return iQuerSumme;
        }
        iZahl = iZahl / 10;
        return iQuerSumme + querSumme(iZahl);
    }

    private List<Integer> ziffernReverse(int iZahl) {
        List<Integer> vZiffern = new ArrayList<>();

        // Yields the digits least significant first, which gives berechnenPruefziffer its position
        // numbering from the right.
        while (iZahl != 0) {
            vZiffern.add(iZahl % 10);
            iZahl /= 10;
        }
        return vZiffern;
    }

    @Override
    public int getMaxLength() {
        return 10;
    }

}
