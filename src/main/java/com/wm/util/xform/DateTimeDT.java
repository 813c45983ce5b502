/*
 * Formats dates with a new SimpleDateFormat on every call, so no formatter is shared between
 * threads. Every entry point funnels into the four-argument convertDate.
 */
package com.wm.util.xform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates as text in a SimpleDateFormat pattern, a time zone (id, null for the JVM's) and a locale.
 */
public class DateTimeDT {

    public static String convertDate(Date date, String pattern, String timeZone) {
        return convertDate(date, pattern, timeZone, null);
    }

    public static String convertDate(Date date, String pattern, String timeZone, Locale locale) {
        if (date == null) {
            // A null date gives null rather than text.
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        // A null or empty zone keeps the JVM default. TimeZone.getTimeZone turns an unknown id
        // into GMT instead of failing.
        if (timeZone != null && timeZone.length() > 0) {
            f.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return f.format(date);
    }

    /** The current date and time in the pattern. */
    public static String currentDate(String pattern, String timeZone) {
        return convertDate(new Date(), pattern, timeZone, null);
    }
}
