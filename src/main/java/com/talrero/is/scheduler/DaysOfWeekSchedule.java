/*
 * The day-of-week field, using Joda's ISO numbering from Monday as 1 to Sunday as 7, which
 * advances to the start of the next day.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

import org.joda.time.DateTime;

/** Days of the week 1 (Monday) to 7 (Sunday). */
public class DaysOfWeekSchedule extends FieldSchedule
{
    public DaysOfWeekSchedule(TreeSet<Integer> values)
    {
        super(values, 1, 7);
    }

    protected int valueOf(DateTime time)
    {
        return time.getDayOfWeek();
    }

    public DateTime advance(DateTime time)
    {
        return time.withTimeAtStartOfDay().plusDays(1);
    }
}
