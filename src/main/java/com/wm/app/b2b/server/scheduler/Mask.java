/*
 * Computes a task's run times from bit masks over minute, hour, day of month, day of week and
 * month, and keeps the result in gNextRun. The constructor stores the masks and the start/end
 * window, seeds gNextRun with the later of start and the current time, then moves it to the first
 * matching time. calcNextTime then advances to the next matching time after the stored one. Each
 * lookup goes either to a Schedule built from the masks or, when the
 * watt.server.scheduler.legacyScheduler setting is true, to a Calendar walk that gives up 12 years
 * ahead. An all-zero mask matches every value of its field.
 */
package com.wm.app.b2b.server.scheduler;

import com.talrero.is.scheduler.MaskScheduleFactory;
import com.talrero.is.scheduler.Schedule;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.util.Config;

import java.util.Calendar;

import org.joda.time.DateTime;

final public class Mask extends BaseTime {

    /**
     * Subtracting these minimums maps each field's lowest value to bit 0 of its mask; in a
     * Gregorian calendar MONTH starts at 0 (January), DAY_OF_WEEK at 1 (Sunday) and DAY_OF_MONTH
     * at 1.
     */
    private static final int minMonth =
            Calendar.getInstance().getMinimum(Calendar.MONTH);
    private static final int minDoW =
            Calendar.getInstance().getMinimum(Calendar.DAY_OF_WEEK);
    private static final int minDoM =
            Calendar.getInstance().getMinimum(Calendar.DAY_OF_MONTH);
    private static final int minHour =
            Calendar.getInstance().getMinimum(Calendar.HOUR_OF_DAY);
    private static final int minMin =
            Calendar.getInstance().getMinimum(Calendar.MINUTE);

    /**
     * Each legacy lookup overwrites this calendar's time, so concurrent lookups on one Mask would
     * interfere.
     */
    private final Calendar cal = Calendar.getInstance();
    long minuteMask;
    int hourMask;
    int dayOfMonthMask;
    int monthMask;
    int dayOfWeekMask;
    boolean runFromEnd;

    /**
     * Lowest allowed value of each field, used to reset smaller fields when a larger one moves;
     * lowDay is one-based.
     */
    private int lowDay;
    private int lowHour;
    private int lowMin;

    private final Schedule schedule;

    public Mask(
            long minuteMask,
            int hourMask,
            int dayOfMonthMask,
            int dayOfWeekMask,
            int monthMask,
            boolean runFromEnd,
            long start,
            long end) throws ServiceException {

        // The Schedule serves the default path, while the raw masks kept below are read directly
        // by the legacy walk.
        this.schedule = MaskScheduleFactory.createSchedule(minuteMask, hourMask,
                dayOfMonthMask, dayOfWeekMask, monthMask);
        this.minuteMask = minuteMask;
        this.hourMask = hourMask;
        this.dayOfMonthMask = dayOfMonthMask;
        this.dayOfWeekMask = dayOfWeekMask;
        this.monthMask = monthMask;
        this.runFromEnd = runFromEnd;
        this.gStart = start;
        this.gEnd = end;

        long now = System.currentTimeMillis();
        // Example: with start an hour ago gNextRun becomes now; with start tomorrow it stays
        // start.
        this.gNextRun = (start < now) ? now : start;
        if (ScheduleManager.debugEnabled()) {
            ScheduleManager.debug("current time: " + new DateTime());
            ScheduleManager.debug("Mask.init: gStart: " + gStart + "; gEnd: " + gEnd + "; now: " + now + "; gNextRun: " + gNextRun + " (" + new DateTime(gNextRun) + ")");
        }

        // mask-based schedule type
        gType = 2;

        // lowbit returns 0 for an empty mask, so an empty hour or minute mask resets that field to
        // 0.
        lowDay = (lowbit(dayOfMonthMask)+1);
        lowHour = lowbit(hourMask);
        lowMin = lowbit(minuteMask);

        // In non-lenient mode an impossible value, such as an hour from a mask whose lowest bit is
        // 24 or more, makes the next get throw IllegalArgumentException, which the legacy walk
        // turns into a ServiceException.
        cal.setLenient(false);

        if (start <= now) {
            // The start time is not in the future, so gNextRun is now;
            // look for the first valid time after it
            getValidTime(true);
        } else {
            // Otherwise gNextRun is start, which may itself be a valid
            // time, so don't look beyond it
            getValidTime(false);
        }
    }

    @Override
    public void calcNextTime() throws ServiceException {
        // Passing true skips the current gNextRun even when it matches, so repeated calls keep
        // moving forward.
        getValidTime(true);
    }

    private void getValidTime(boolean next) throws ServiceException { // next indicates looking beyond gNextRun
        boolean debugEnabled = ScheduleManager.debugEnabled();
        // Read on every lookup, so changing the setting takes effect at the next calculation
        // without rebuilding the Mask.
        boolean useLegacy = Config.getBooleanProperty(false, "watt.server.scheduler.legacyScheduler");
        if (useLegacy) {
            if (debugEnabled) {
                ScheduleManager.debug("Mask.getValidTime(): using legacy implementation of schedule");
            }
            getValidTimeLegacy(next);
        } else {
            if (debugEnabled) {
                ScheduleManager.debug("Mask.getValidTime(): using new implementation of schedule; nextRun: " + gNextRun + " (" + new DateTime(gNextRun) + "))");
            }
            // truncate to whole seconds, then ask for the next time
            long rounded = (gNextRun/1000L)*1000L;
            // The flag is passed through, leaving it to the Schedule whether the truncated time
            // itself may be returned.
            DateTime runAt = schedule.nextTime(new DateTime(rounded), next);
            gNextRun = runAt.getMillis();

            if (debugEnabled) {
                ScheduleManager.debug("Mask.getValidTime(): from: " + rounded + " (" + new DateTime(rounded) + "); runAt: " + runAt + "; nextRun: " + gNextRun);
            }
        }
    }

    private void getValidTimeLegacy(boolean next) throws ServiceException { // next indicates looking beyond time in cal
        try {
            // Seconds and milliseconds are cleared because the masks resolve to whole minutes.
            cal.setTimeInMillis(gNextRun);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if( next ) {
                cal.add(Calendar.MINUTE, 1); // just in case the previous time was what we just got
            }
            // start with the largest item and work our way down to the smallest item
            int bailoutyear = cal.get(Calendar.YEAR) + 12;
            // Time in the past get re-written to be <now>, so the hour may not match
            // the schedule.
            while (cal.get(Calendar.YEAR) < bailoutyear) { // safety factor
                // Each pass fixes fields from largest to smallest, and when advancing a smaller
                // field rolls a larger one the pass restarts so the larger field is checked again.
                // Example: with only hour bit 9 set, at 10:15 the hour loop wraps to 09:15 the
                // next day, the day differs, minutes reset to lowMin and the next pass rechecks
                // month and day.
                int prevMonth = cal.get(Calendar.MONTH);
                while (!matches(cal.get(Calendar.MONTH) - minMonth, monthMask)) {
                    cal.add(Calendar.MONTH, 1);
                }
                // In a new month the earlier day, hour and minute values were never checked, so
                // they reset to the first day and the lowest allowed hour and minute.
                if (cal.get(Calendar.MONTH) != prevMonth) {
                    cal.set(Calendar.DAY_OF_MONTH, minDoM);
                    cal.set(Calendar.HOUR_OF_DAY, lowHour);
                    cal.set(Calendar.MINUTE, lowMin);
                }
                prevMonth = cal.get(Calendar.MONTH);
                int prevDay = cal.get(Calendar.DAY_OF_MONTH);
                // A day must satisfy both the day-of-week and the day-of-month mask.
                while (!matches(cal.get(Calendar.DAY_OF_WEEK)-minDoW, dayOfWeekMask) ||
                       !matches(cal.get(Calendar.DAY_OF_MONTH)-minDoM, dayOfMonthMask)) {
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
                if (cal.get(Calendar.MONTH) != prevMonth) {
                    cal.set(Calendar.HOUR_OF_DAY, lowHour);
                    cal.set(Calendar.MINUTE, lowMin);
                    continue; // start all over on larger item change
                }
                if (cal.get(Calendar.DAY_OF_MONTH) != prevDay) {
                    cal.set(Calendar.HOUR_OF_DAY, lowHour);
                    cal.set(Calendar.MINUTE, lowMin);
                }
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int prevHour = cal.get(Calendar.HOUR_OF_DAY);
                while (!matches(cal.get(Calendar.HOUR_OF_DAY)-minHour, hourMask)) {
                    cal.add(Calendar.HOUR_OF_DAY, 1);
                }
                if (cal.get(Calendar.DAY_OF_MONTH) != day) {
                    cal.set(Calendar.MINUTE, lowMin);
                    continue; // start all over on larger item change
                }
                if (cal.get(Calendar.HOUR_OF_DAY) != prevHour) {
                    cal.set(Calendar.MINUTE, lowMin);
                }
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                while (!matches(cal.get(Calendar.MINUTE)-minMin, minuteMask)) {
                    cal.add(Calendar.MINUTE, 1);
                }
                // A minute that rolls past the hour restarts the pass so the new hour is checked.
                if (cal.get(Calendar.HOUR_OF_DAY) != hour) {
                    continue; // start all over on larger item change
                }
                // else we've found a valid time
                gNextRun = ((long)(Math.floor(cal.getTimeInMillis()/1000))) * 1000;
                return;
            }
            if (ScheduleManager.debugEnabled()) {
                ScheduleManager.debug("Mask.getValidTime(): couldn't find a valid date searching 12 years in the future (so bailing out)");
            }
            throw new ServiceException("Invalid date/time");
        } catch (IllegalArgumentException e) {
            Server.logError(e);
            throw new ServiceException("Invalid date/time");
        }
    }

    /**
     * bit is a zero-based field offset and mask 0 means no restriction; for example matches(3,
     * 0b1000) is true and matches(2, 0b1000) is false.
     */
    private static boolean matches(int bit, long mask) {
        return((mask == 0) || ((mask >> bit & 1) == 1));
    }

    /**
     * Returns the index of the lowest set bit, for example 2 for 0b1100; for 0 the loop never runs
     * and the result is 0.
     */
    private static int lowbit(long mask) {
        int index = 0;
        long tmp = mask;
        for (; tmp != 0 ; tmp >>= 1, ++index) {
            if ((tmp & 1) == 1) {
                break;
            }
        }
        return index;
    }
}
