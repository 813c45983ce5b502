/*
 * Checks getWindowBlock, which maps an epoch-millisecond time and a window length to the
 * WindowBlock of its day. Windows are aligned to multiples of the length counted from midnight,
 * and each ends one millisecond before the next starts. The tests cover window boundaries,
 * ordering against the next block and against a date-time, clipping of the last window at the end
 * of the day, and that main runs with and without arguments.
 */
package com.wm.app.b2b.server.streamprocessing.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.jupiter.api.Test;

/**
 * The time windows of a day that the time-based engine puts events in, and the command line that
 * times their computation.
 */
class TimeBasedWindowUtilTest {

    @Test
    void commandLineRuns() {
        // Only checks that main completes without throwing, both with a time and a length and with
        // no arguments.
        TimeBasedWindowUtil.main(new String[] {"now", "60000"});
        TimeBasedWindowUtil.main(new String[0]);
    }

    @Test
    void eventsFallInTheWindowOfTheirTime() {
        // Times are given as UTC instants, so the expected dates and clock times hold only if the
        // blocks are computed in UTC.
        long t = Instant.parse("2026-03-01T10:00:30.500Z").toEpochMilli();
        WindowBlock block = TimeBasedWindowUtil.getWindowBlock(t, 60000);
        assertEquals(LocalDate.of(2026, 3, 1), block.getDate());
        assertEquals(LocalTime.of(10, 0), block.getStartTime());
        // The end is the start plus the length less one millisecond: 10:00 + 60000 ms - 1 ms =
        // 10:00:59.999.
        assertEquals(LocalTime.of(10, 0, 59, 999000000), block.getEndTime());
        // t + 29000 is 10:00:59.500, still in the same window. t + 29500 is exactly 10:01:00.000,
        // the first instant of the next window.
        assertEquals(block, TimeBasedWindowUtil.getWindowBlock(t + 29000, 60000));
        WindowBlock next = TimeBasedWindowUtil.getWindowBlock(t + 29500, 60000);
        assertEquals(LocalTime.of(10, 1), next.getStartTime());
        assertTrue(block.compareTo(next) < 0);
        assertTrue(block.isBefore(LocalDateTime.of(2026, 3, 1, 10, 1)));
        // 10:01 lies after the end 10:00:59.999, so the block is before it. 10:00:59 lies inside
        // the block, so it is not.
        assertFalse(block.isBefore(LocalDateTime.of(2026, 3, 1, 10, 0, 59)));

        // Seven-hour windows start at 00:00, 07:00, 14:00 and 21:00, and 23:59:59.999 falls in the
        // 21:00 one. Its nominal end, 04:00 on the next day, is cut to LocalTime.MAX.
        WindowBlock last = TimeBasedWindowUtil.getWindowBlock(Instant.parse("2026-03-01T23:59:59.999Z").toEpochMilli(), 7 * 60 * 60 * 1000);
        assertEquals(LocalTime.of(21, 0), last.getStartTime());
        assertEquals(LocalTime.MAX, last.getEndTime());
    }

    @Test
    void anEventAtMidnightFallsInTheFirstWindowOfItsDay() {
        // Midnight opens the new day's first window rather than closing the previous day's last
        // one.
        WindowBlock first = TimeBasedWindowUtil.getWindowBlock(Instant.parse("2026-03-02T00:00:00Z").toEpochMilli(), 60000);
        assertEquals(LocalDate.of(2026, 3, 2), first.getDate());
        assertEquals(LocalTime.MIDNIGHT, first.getStartTime());
    }
}
