/*
 * Marks where a time window starts or ends within a day. Only the time decides order, equality and
 * hash, so a start and an end at the same moment are equal and a set keeps just one of them.
 */
package com.wm.app.b2b.server.streamprocessing.util;

import java.time.LocalTime;

/**
 * A start or end point of the time windows of a day, in milliseconds of the day; ordered by
 * time.
 */
public class WindowPoint implements Comparable<WindowPoint> {

    private static final long NANOS_PER_MS = 1000000L;

    private final long timeInMs;

    private final TimeBasedWindowUtil.Marker marker;

    public WindowPoint(long timeInMs, TimeBasedWindowUtil.Marker marker) {
        this.timeInMs = timeInMs;
        this.marker = marker;
    }

    public long getTimeInMs() {
        return timeInMs;
    }

    /** The point as a time of day; the end of the day (24:00) is the last instant of the day. */
    public LocalTime getTime() {
        // Milliseconds become nanoseconds of the day, so 3,600,000 becomes 01:00. Values at or
        // past MAXPOINT map to LocalTime.MAX, since ofNanoOfDay rejects a full day.
        return timeInMs >= TimeBasedWindowUtil.MAXPOINT ? LocalTime.MAX : LocalTime.ofNanoOfDay(timeInMs * NANOS_PER_MS);
    }

    public TimeBasedWindowUtil.Marker getMarker() {
        return marker;
    }

    @Override
    public int compareTo(WindowPoint o) {
        return Long.compare(timeInMs, o.timeInMs);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WindowPoint p && p.timeInMs == timeInMs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(timeInMs);
    }

    @Override
    public String toString() {
        return marker + "@" + timeInMs;
    }
}
