/*
 * Formats a date with the given pattern, building a new formatter on each call.
 */
package jp.co.cyrera.peapatch.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

}
