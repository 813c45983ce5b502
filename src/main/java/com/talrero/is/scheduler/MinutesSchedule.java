/*
 * The minute field, 0 to 59, which advances to the next whole minute, as DSTUtil.toNextMinute
 * does: 10:15:42.500 becomes 10:16:00.000.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

import org.joda.time.DateTime;

/** Minutes 0 to 59. */
public class MinutesSchedule extends FieldSchedule
{
    public MinutesSchedule(TreeSet<Integer> values)
    {
        super(values, 0, 59);
    }

    protected int valueOf(DateTime time)
    {
        return time.getMinuteOfHour();
    }

    public DateTime advance(DateTime time)
    {
        return time.withSecondOfMinute(0).withMillisOfSecond(0).plusMinutes(1);
    }
}
