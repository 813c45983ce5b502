/*
 * A dated time window with value equality and a total order, so blocks can be sorted, kept in sets
 * and compared against a moment.
 */
package com.wm.app.b2b.server.streamprocessing.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.Objects;

/**
 * One time window of a day: its date, and its first and last time of day (both within the
 * window). Ordered by date, then start time.
 */
public class WindowBlock implements Comparable<WindowBlock> {

    /**
     * The end time breaks ties, so the order agrees with equals: two blocks with the same date and
     * start but different ends are neither equal nor ordered as equal.
     */
    private static final Comparator<WindowBlock> ORDER =
            Comparator.comparing(WindowBlock::getDate).thenComparing(WindowBlock::getStartTime).thenComparing(WindowBlock::getEndTime);

    private final LocalTime startTime;

    private final LocalTime endTime;

    private final LocalDate date;

    /**
     * None of the fields is checked for null, and a null field makes compareTo and equals throw
     * NullPointerException.
     */
    public WindowBlock(LocalTime startTime, LocalTime endTime, LocalDate date) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.date = date;
    }

    public LocalTime getStartTime() {
        return startTime;
    }

    public LocalTime getEndTime() {
        return endTime;
    }

    public LocalDate getDate() {
        return date;
    }

    /** Whether the whole window lies before the given time. */
    public boolean isBefore(LocalDateTime dateTime) {
        // The comparison is strict: a block ending at 10:00 is not before 10:00, only before any
        // later instant.
        return LocalDateTime.of(date, endTime).isBefore(dateTime);
    }

    @Override
    public int compareTo(WindowBlock o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WindowBlock b && date.equals(b.date) && startTime.equals(b.startTime) && endTime.equals(b.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(date, startTime, endTime);
    }

    @Override
    public String toString() {
        return date + " " + startTime + " - " + endTime;
    }
}
