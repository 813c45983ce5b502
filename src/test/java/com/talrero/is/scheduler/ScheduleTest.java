/*
 * Sets the process-wide Joda default zone to New York for the class and restores the previous zone
 * afterwards. It then builds schedules from bit masks and checks what nextTime returns from a
 * given start, across month ends and both daylight saving changes.
 */
package com.talrero.is.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * When complex tasks run next, from their masks, across month ends and daylight saving shifts.
 */
class ScheduleTest {

    static final DateTimeZone NEW_YORK = DateTimeZone.forID("America/New_York");
    /**
     * The zone in force before the class ran. It is global JVM state, so it must be put back for
     * the tests that run later.
     */
    static DateTimeZone saved;

    @BeforeAll
    static void zone() {
        saved = DateTimeZone.getDefault();
        DateTimeZone.setDefault(NEW_YORK);
    }

    @AfterAll
    static void restore() {
        DateTimeZone.setDefault(saved);
    }

    /**
     * Builds the expected times in NEW_YORK explicitly, so they do not depend on the default zone.
     */
    static DateTime at(int y, int mo, int d, int h, int mi) {
        return new DateTime(y, mo, d, h, mi, NEW_YORK);
    }

    @Test
    void masksPickTheNextAllowedMinuteHourDayAndMonth() {
        // minute 15 of hours 9 and 17, Mondays (bit 1), in February (bit 1)
        Schedule s = MaskScheduleFactory.createSchedule(1L << 15, (1 << 9) | (1 << 17), 0, 1 << 1, 1 << 1);
        assertEquals(at(2027, 2, 1, 9, 15), s.nextTime(at(2026, 12, 31, 23, 59)));
        assertEquals(at(2027, 2, 1, 17, 15), s.nextTime(at(2027, 2, 1, 9, 15)));
        // the 31st only in months that have one
        Schedule last = MaskScheduleFactory.createSchedule(1L, 1, 1 << 30, 0, 0);
        assertEquals(at(2027, 3, 31, 0, 0), last.nextTime(at(2027, 2, 1, 0, 0)));
    }

    @Test
    void aSkippedHourRunsAfterTheGapAndARepeatedHourRunsOnce() {
        // Minute bit 30 and hour bit 2 give a daily run at 2:30.
        Schedule daily230 = MaskScheduleFactory.createSchedule(1L << 30, 1 << 2, 0, 0, 0);
        // 2:30 does not exist on 14 March 2027: the task runs at 3:30
        assertEquals(at(2027, 3, 14, 3, 30), daily230.nextTime(at(2027, 3, 14, 1, 0)));
        Schedule daily130 = MaskScheduleFactory.createSchedule(1L << 30, 1 << 1, 0, 0, 0);
        DateTime first = daily130.nextTime(at(2027, 11, 7, 0, 0));
        // An offset of minus four hours is daylight time, so the first run is the earlier of the
        // two 1:30s.
        assertEquals(-4 * 3600000, NEW_YORK.getOffset(first));
        // 1:30 comes twice on 7 November 2027; after the first run the next is on 8 November
        assertEquals(at(2027, 11, 8, 1, 30), daily130.nextTime(first));
    }
}
