/*
 * The month field, 1 to 12, which advances to the start of the first day of the next month; day 1
 * is set before the month is added, so a 31st is never clipped.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

import org.joda.time.DateTime;

/** Months 1 (January) to 12. */
public class MonthsSchedule extends FieldSchedule
{
    public MonthsSchedule(TreeSet<Integer> values)
    {
        super(values, 1, 12);
    }

    protected int valueOf(DateTime time)
    {
        return time.getMonthOfYear();
    }

    public DateTime advance(DateTime time)
    {
        return time.withDayOfMonth(1).withTimeAtStartOfDay().plusMonths(1);
    }
}
