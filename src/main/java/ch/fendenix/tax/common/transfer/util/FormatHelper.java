package ch.fendenix.tax.common.transfer.util;

import ch.fendenix.tax.common.integration.conf.ApplicationConfig;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Methoden, um Date und Sprachen als String, bzw. einen String in Date und Sprachen wandeln
 */
public final class FormatHelper {

    /**
     * Day and month are written without padding, the year with four digits, e.g. 5 March 2015
     * gives "5.3.2015".
     */
    private static final DateFormat DATE_FORMATTER = new SimpleDateFormat("d.M.yyyy");

    /**
     * Parsers are tried in this order. With lenient off, an impossible date such as 31.2.2015 is
     * rejected instead of rolling into March.
     */
    private static final DateFormat[] DATE_PARSERS = { new SimpleDateFormat("d.M.y"), new SimpleDateFormat( "ddMMy") };
    static {
        // Formatting, parsing and getCalendar all use the application time zone, so a date keeps
        // its day across the round trip.
        DATE_FORMATTER.setTimeZone(ApplicationConfig.TIMEZONE);
        for (int i = 0; i < DATE_PARSERS.length; i++) {
            DATE_PARSERS[i].setTimeZone(ApplicationConfig.TIMEZONE);
            DATE_PARSERS[i].setLenient(false);
        }
    }

    private FormatHelper() {
    }

    /**
     * Parsed String als Date.
     *
     * @param date Datum als String
     * @return java.util.Date, oder null falls der String leer oder kein gueltiges Datum ist
     */
    public static Date parseDate(String date) {
        if (date == null || date.isEmpty()) {
            return null;
        }
        Calendar aCalendar = getCalendar(date);
        if (aCalendar == null) {
            return null;
        }
        return aCalendar.getTime();
    }

    /**
     * Konvertiert Date in eine String-Repräsentation im Format D.M.YYYY.
     *
     * @param value Das Datum
     * @return Das Datum als String im Format D.M.YYYY
     */
    public static String formatDate(Date value) {
        if (value == null) {
            return "";
        }
        String s;
        // Der Formatter ist nicht threadsicher
        synchronized (DATE_FORMATTER) {
            s = DATE_FORMATTER.format(value);
        }
        return s;
    }

    public static String formatLanguage(Locale language) {
        if (language == null) {
            // A null locale yields null, not an empty string.
            return null;
        }
        return language.getLanguage();
    }

    public static Locale parseLanguage(String language) {
        return new Locale(language);
    }

    /**
     * Diese Methode versucht das Datum zu parsen, zuerst im Format d.M.y, danach im Format ddMMy.
     * Der ganze String muss dem Format entsprechen.
     *
     * @param sString: Das String, in dem Format DDMMYY oder D.M.YY oder D.M.YYYY
     * @return ein Date, falls der String ins Datumsformat geparst werden konnte, sonst null
     */
    private static Date getDate(String sString) {

        if (sString == null) {
            throw new java.lang.NullPointerException("input string cannot be null");
        } else {
            for (int i = 0; i < DATE_PARSERS.length; i++) {
                ParsePosition pp = new ParsePosition(0);

                Date theDate;
                // Der Parser ist nicht threadsicher
                synchronized (DATE_PARSERS[i]) {
                    // Each parser is shared and is locked on its own.
                    theDate = DATE_PARSERS[i].parse(sString, pp);
                }

                // The whole string must be consumed, so "1.1.2015x" is rejected rather than parsed
                // as 1.1.2015.
                if (pp.getErrorIndex() == -1 && pp.getIndex() == sString.length()) {
                    return theDate;
                }
            }
            return null;
        }
    }

    /**
     * Diese Methode versucht einen String ins Datumsformat zu parsen, falls dies erfolgreich ist, wird ein Calendar
     * Objekt zurückgegeben.
     *
     * @param sString: Das String, in dem Format DD.MM.YYYY oder DDMMYY
     * @return ein Kalender-Objekt, falls der String ins Datumsformat geparst werden konnte, sonst null
     */
    public static Calendar getCalendar(String sString) {
        Calendar cal = Calendar.getInstance(ApplicationConfig.TIMEZONE);
        Date d = getDate(sString);
        if (d == null) {
            return null;
        }
        cal.setTime(getDate(sString));

        /*
         * Nur vierstellige Jahre werden akzeptiert.
         */
        int year = cal.get(Calendar.YEAR);
        // A two-digit year such as "010115" is expanded by SimpleDateFormat to four digits. A
        // literal short year such as "1.1.123" stays 123 and is rejected here.
        if (year < 1000 || year > 9999) {
            return null;
        }
        return cal;
    }

}
