/*
 * Holds shared date patterns and turns a day string in yyyy-MM-dd form into a long, default-locale
 * form giving weekday, day, month name and year.
 */
package net.caldetra.mea.constants;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Formats {
    private final static String mTAG = "Formats";

    /**
     * Defined to handle chat message
     */
    public static final String CHAT_DATE = "yyyy-MM-dd HH:mm:ss";
    public final static SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEEE, d. MMMM yyyy");

    /**
     * Unparseable input is logged and replaced by the current date, so the method still returns a
     * formatted date.
     */
    public static String convertDayFormat(String day) {
        Date date = new Date();
        try {
            date = DAY_FORMAT.parse(day);
        } catch (Exception e) {
            Log.e(mTAG, "convertDate - Can not parse date: " + day);
            e.printStackTrace();
        }
        return DATE_FORMAT.format(date);
    }

}
