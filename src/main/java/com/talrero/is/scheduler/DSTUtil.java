/*
 * Static helpers for clock shifts: rounding up to the next minute, finding a skipped local time in
 * the default zone, and finding the second pass of a repeated hour.
 */
package com.talrero.is.scheduler;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Daylight saving time rules of the scheduler: an hour skipped in spring still runs its task
 * after the gap, and an hour repeated in autumn runs it only the first time.
 */
public class DSTUtil
{
    /** The start of the minute after the time. */
    public static DateTime toNextMinute(DateTime time)
    {
        return time.withSecondOfMinute(0).withMillisOfSecond(0).plusMinutes(1);
    }

    /** Whether the local time falls in a gap of the default zone and its hour is scheduled. */
    public static boolean isGapMatch(HoursSchedule hours, LocalDateTime ldt)
    {
        return DateTimeZone.getDefault().isLocalDateTimeGap(ldt) && hours.contains(ldt.getHourOfDay());
    }

    /** Whether the time is in the second pass of a local hour repeated by a shift back. */
    public static boolean isOverlapHour(DateTime time)
    {
        DateTime hourBefore = time.minusHours(1);
        // Example: the clocks go back from 03:00 at +02:00 to 02:00 at +01:00. For 02:30 at
        // +01:00, one elapsed hour earlier is 02:30 at +02:00, with the same hour and another
        // offset, so the result is true. For the first 02:30, the hour before is 01:30, so the
        // result is false.
        return hourBefore.getHourOfDay() == time.getHourOfDay()
                && time.getZone().getOffset(hourBefore) != time.getZone().getOffset(time);
    }
}
