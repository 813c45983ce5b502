/*
 * Turns five bit masks into a Schedule by reading the low bits of each mask into a sorted set of
 * values, then wrapping the sets in the field schedules.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

/**
 * Makes the schedule of a complex task from its bit masks. Bit n of a mask stands for the
 * field's value n above its calendar minimum (January, Sunday, day 1, hour 0, minute 0); an
 * empty mask means any value.
 */
public class MaskScheduleFactory
{
    /**
     * The minute mask is a long because its 60 bits do not fit in an int.
     */
    public static Schedule createSchedule(long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask)
    {
        TreeSet<Integer> daysOfWeek = new TreeSet<Integer>();
        // Bit 0 is Sunday and becomes 7 to fit ISO numbering, while bits 1 to 6 already match
        // Monday to Saturday; mask 65 (bits 0 and 6) gives {6, 7}.
        for (int bit : bits(dayOfWeekMask, 7))
            daysOfWeek.add(bit == 0 ? 7 : bit);
        return new Schedule(new MonthsSchedule(values(monthMask, 12, 1)), new DaysOfMonthSchedule(values(dayOfMonthMask, 31, 1)),
                new DaysOfWeekSchedule(daysOfWeek), new HoursSchedule(values(hourMask, 24, 0)),
                new MinutesSchedule(values(minuteMask, 60, 0)));
    }

    private static TreeSet<Integer> values(long mask, int size, int offset)
    {
        TreeSet<Integer> values = new TreeSet<Integer>();
        for (int bit : bits(mask, size))
            values.add(bit + offset);
        return values;
    }

    private static TreeSet<Integer> bits(long mask, int size)
    {
        TreeSet<Integer> bits = new TreeSet<Integer>();
        for (int i = 0; i < size; i++)
        {
            // Only the lowest size bits are read and higher bits are ignored; month mask 5 gives
            // bits 0 and 2, which offset 1 turns into months 1 and 3.
            if ((mask >> i & 1) == 1)
                bits.add(i);
        }
        return bits;
    }
}
