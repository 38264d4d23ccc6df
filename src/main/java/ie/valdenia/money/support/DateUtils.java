/*
 * Formats and parses dates with one shared "MMM dd, yyyy" pattern in the default locale; a null
 * date formats as an empty string.
 */
package ie.valdenia.money.support;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static final DateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");

    public static String formatDate(Date date) {
        if(date != null) return dateFormat.format(date);
        return "";
    }

    public static Date parseDate(String date) throws ParseException {
        return dateFormat.parse(date);
    }
}
