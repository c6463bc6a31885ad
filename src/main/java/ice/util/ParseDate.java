package ice.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the date forms that HTTP headers and cookies use.
 */
public class ParseDate {
    private static final String[] FORMS = {
        // "yy" reads two-digit years and takes longer ones as they are.
        "EEE, dd MMM yy HH:mm:ss zzz",     // RFC 1123: Sun, 06 Nov 1994 08:49:37 GMT
        "EEE, dd-MMM-yy HH:mm:ss zzz",     // RFC 850:  Sunday, 06-Nov-94 08:49:37 GMT,
                                           // cookies:  Sun, 06-Nov-1994 08:49:37 GMT
        "EEE MMM d HH:mm:ss yy",           // asctime:  Sun Nov  6 08:49:37 1994
    };

    /**
     * Parses a date in one of the forms above.
     * @return the date, or null when <code>text</code> is null or in none of the forms
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (int i = 0; i < FORMS.length; i++) {
            SimpleDateFormat format = new SimpleDateFormat(FORMS[i], Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(text, pos);
            if (date != null && pos.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
