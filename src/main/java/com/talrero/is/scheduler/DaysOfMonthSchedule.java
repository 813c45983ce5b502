/*
 * The day-of-month field, 1 to 31, which advances to the start of the next day; the value 31
 * matches only in months that have a 31st.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

import org.joda.time.DateTime;

/** Days of the month 1 to 31. */
public class DaysOfMonthSchedule extends FieldSchedule
{
    public DaysOfMonthSchedule(TreeSet<Integer> values)
    {
        super(values, 1, 31);
    }

    protected int valueOf(DateTime time)
    {
        return time.getDayOfMonth();
    }

    public DateTime advance(DateTime time)
    {
        return time.withTimeAtStartOfDay().plusDays(1);
    }
}
