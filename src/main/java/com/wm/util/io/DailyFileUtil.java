/*
 * Builds the names and switch times of daily log files from the current date and the default time
 * zone.
 */
package com.wm.util.io;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Names of files that roll over each day.
 */
public class DailyFileUtil {

    private DailyFileUtil() {
    }

    /**
     * Today's file name: a pattern holding %d{format} gets today's date there; a plain name stays
     * as it is.
     */
    public static String generateFilename(String pattern) {
        // Only the first %d{ counts, and without a closing brace after it the name stays
        // unchanged.
        int i = pattern.indexOf("%d{");
        int j = i < 0 ? -1 : pattern.indexOf('}', i);
        if (j < 0) {
            return pattern;
        }
        // The text between the braces is a SimpleDateFormat pattern, so "log.%d{yyyyMMdd}.txt"
        // becomes "log.", then today's eight digits, then ".txt"; a bad pattern throws
        // IllegalArgumentException.
        String date = new SimpleDateFormat(pattern.substring(i + 3, j)).format(new Date());
        return pattern.substring(0, i) + date + pattern.substring(j + 1);
    }

    /**
     * The time of the coming midnight, in milliseconds.
     */
    public static long getMidnightTime() {
        Calendar c = Calendar.getInstance();
        // Adding a day before zeroing the time means that even at exactly midnight the result is
        // the following midnight.
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
