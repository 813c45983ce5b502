/*
 * The hour-of-day field, 0 to 23, which advances by elapsed hours: 10:45:12 becomes 11:00:00, and
 * on a night when the clocks go back the repeated hour is reached twice.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

import org.joda.time.DateTime;

/** Hours 0 to 23. */
public class HoursSchedule extends FieldSchedule
{
    public HoursSchedule(TreeSet<Integer> values)
    {
        super(values, 0, 23);
    }

    protected int valueOf(DateTime time)
    {
        return time.getHourOfDay();
    }

    /** The start of the next hour, counted in elapsed time so that daylight saving shifts hold. */
    public DateTime advance(DateTime time)
    {
        return time.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).plusHours(1);
    }
}
