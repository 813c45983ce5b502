/*
 * Base of the five calendar-field schedules. Each subclass supplies its bounds, how to read its
 * field from a time and how to step to the next value; matching and equality live here.
 */
package com.talrero.is.scheduler;

import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * The values one field of the date (month, day, hour, minute) may take; no values means any.
 */
public abstract class FieldSchedule
{
    protected final TreeSet<Integer> values;

    protected FieldSchedule(TreeSet<Integer> values, int min, int max)
    {
        // The values and bounds are handed to Validator before the set is kept; the set itself is
        // stored, not copied.
        new Validator(min, max).validate(values);
        this.values = values;
    }

    /** The field's value in the time. */
    protected abstract int valueOf(DateTime time);

    /** The start of the next field value after the time (next month, day, hour or minute). */
    public abstract DateTime advance(DateTime time);

    public boolean contains(int value)
    {
        // An empty set matches everything, so an empty MinutesSchedule contains 37.
        return values.isEmpty() || values.contains(value);
    }

    public boolean matches(DateTime time)
    {
        return contains(valueOf(time));
    }

    public boolean equals(Object o)
    {
        // Both the class and the values must match, so hours {5} never equals minutes {5}.
        return o != null && o.getClass() == getClass() && ((FieldSchedule) o).values.equals(values);
    }

    public int hashCode()
    {
        return values.hashCode();
    }

    public String toString()
    {
        return values.isEmpty() ? "*" : values.toString();
    }
}
