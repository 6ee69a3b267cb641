/*
 * Converts text input to a Long after removing ASCII and typographic apostrophes. It accepts null
 * or blank input (giving null), any string that parses to the int 0, or an 8- or 9-character
 * number whose last digit equals the check digit from berechnenPruefziffer. getObject takes the
 * accept/reject decision from the public isValid. It then relies on Long.valueOf throwing to map
 * blank input to null. Rendering returns toString() in both branches, and "" for null.
 */
package ch.fendenix.tax.common.transfer.dto.convert;

import ch.fendenix.tax.common.transfer.dto.OptionItemsDTO;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Converter for Zahlungsverbindungen. This converter also accepts the value 0, and an empty string
 * which is converted to null.
 */
public class ZpvOrZeroConverter extends AbstractConverter<Long> {

    private static final long serialVersionUID = 3257852099294148152L;


    public ZpvOrZeroConverter() {
        super(Long.class);
    }

    @Override
    public @Nullable Long getObject(@Nullable String value, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) throws ConvertException {

        if(value != null) {
            value = value.replaceAll("'", "");
            value = value.replaceAll("\u2019", "");
        }

        // isValid accepts null and blank strings, so those pass this check and are handled by the
        // catch below.
        if (!isValid(value)) {
            throw new ConvertException("error.format.zpv");
        }
        try {
            // Long.valueOf throws NumberFormatException for null, "" or blank input, and those
            // cases are returned as null. Every other value reaching here has already parsed as an
            // int in isValid, so "000" yields 0.
            return Long.valueOf(value);
        } catch (NumberFormatException nfe) {
            // leere Eingabe ergibt null
            return null;
        }
    }

    @Override
    public @Nullable String getRenderedValue(@Nullable Object value, boolean error, @Nullable OptionItemsDTO optionItems, @NonNull ConverterContext ctx) {
        if (value == null) {
            return "";
        }
        if(isValid(value.toString())){
            return value.toString();
        } else {
            return value.toString();
        }
    }

    /**
     * Ermittelt, ob die Prüfziffer korrekt ist.
     *
     * @param sZahl
     *            Zahl
     * @return Pruefziffer korrekt
     */
    private boolean isPruefzifferValid(String sZahl) {
        // The parse is not guarded here; isValid calls this method only after Integer.parseInt has
        // succeeded on the same string.
        int iZahl = Integer.valueOf(sZahl).intValue();
        int iPruefziffer = iZahl % 10;
        if (iPruefziffer == berechnenPruefziffer(iZahl)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Berechnet Pruefziffer einer Zahlungsverbindung.
     *
     * @param iZahl
     *            Zahl
     * @return Pruefziffer
     */
    private int berechnenPruefziffer(int iZahl) {
        // Drops the check digit, doubles and digit-sums the digits at even positions counted from
        // the right, and adds odd positions unchanged. For 98765432, the digits 3,4,5,6,7,8,9 give
        // 6+4+1+6+5+8+9 = 39, and (40 - 39) % 10 = 1. So 98765431 is valid and 98765432 is not.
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
        return (((((summe + 10) / 10) * 10) - summe)) % 10;
    }

    public boolean isValid(String sZpv) {
        if (sZpv == null || sZpv.trim().equals("")) {
            return true;
        } else {
            try {
                // Zero is tested before the length, so "0", "00" and "000000000" are all valid. A
                // non-numeric string or one beyond int range fails parseInt and returns false.
                int zpvVonUser = Integer.parseInt(sZpv);
                if(zpvVonUser == 0) {
                    return true;
                }
                // Length counts characters, so leading zeros count: "01234567" passes as 8
                // characters but is checked as the number 1234567.
                if (sZpv.length() != 8 && sZpv.length() != 9) {
                    return false;
                }
                return isPruefzifferValid(sZpv);
            } catch (Exception e) {
                return false;
            }
        }
    }

    private List<Integer> ziffernReverse(int iZahl) {
        List<Integer> vZiffern = new ArrayList<>();

        // Collects digits least significant first; an input of 0 yields an empty list and a check
        // digit of 0.
        while (iZahl != 0) {
            vZiffern.add(iZahl % 10);
            iZahl /= 10;
        }
        return vZiffern;
    }

    private boolean odd(int iZahl) {
        if (iZahl % 2 == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Recursive digit sum; for doubled digits 0 to 18 it recurses once at most, e.g. 18 gives 8 +
     * 1 = 9.
     */
    private int querSumme(int iZahl) {
        int iQuerSumme = iZahl % 10;
        if (iZahl < 10) {
            return iQuerSumme;
        }
        iZahl = iZahl / 10;
        return iQuerSumme + querSumme(iZahl);
    }

    @Override
    public int getMaxLength() {
        return 10;
    }

}
