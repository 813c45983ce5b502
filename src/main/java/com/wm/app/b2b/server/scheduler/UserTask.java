/*
 * Holds the schedule and run state of one scheduled service call. setOnce, setRepeating and
 * setComplex fill the timing fields for their type. schedule sets the first run, next advances
 * after each run, and both mark the task expired when no run remains. The package-private fields
 * are read and written directly by the scheduler's database and manager code.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * A task of a user: a service run as a user at times, once (type "once"), every interval
 * milliseconds ("repeat"), or at the minutes, hours, days and months of its masks ("complex").
 * Its state is "active", "suspended" or "expired".
 */
public class UserTask
{
    public static final String ONCE = "once";
    public static final String REPEAT = "repeat";
    public static final String COMPLEX = "complex";

    String uuid;
    String description;
    String service;
    String runAsUser;
    String taskType = ONCE;
    boolean runFromEnd;
    long startTime;
    long endTime;
    long interval;
    long minuteMask;
    int hourMask;
    int dayOfMonthMask;
    int dayOfWeekMask;
    int monthMask;
    String state = "active";
    long nextRun;
    String lastError;
    IData inputs;

    /**
     * Built from the mask fields for complex tasks only and never saved, so after a load next
     * rebuilds it through schedule.
     */
    private transient Mask mask;

    /**
     * Set by the scheduler thread when a worker starts and cleared by that worker; volatile
     * because the two threads share it.
     */
    transient volatile boolean running;

    public UserTask(String service, String runAsUser, IData inputs)
    {
        this.service = service;
        this.runAsUser = runAsUser;
        this.inputs = inputs;
    }

    public void setOnce(long runAt)
    {
        taskType = ONCE;
        startTime = runAt;
    }

    public void setRepeating(long start, long end, long intervalMillis, boolean fromEnd)
    {
        taskType = REPEAT;
        startTime = start;
        endTime = end;
        interval = intervalMillis;
        runFromEnd = fromEnd;
    }

    public void setComplex(long start, long end, long minutes, int hours, int daysOfMonth, int daysOfWeek, int months)
    {
        taskType = COMPLEX;
        startTime = start;
        endTime = end;
        minuteMask = minutes;
        hourMask = hours;
        dayOfMonthMask = daysOfMonth;
        dayOfWeekMask = daysOfWeek;
        monthMask = months;
    }

    /** Sets the first run: the start, or for a complex task the first time its masks allow. */
    void schedule() throws ServiceException
    {
        if (COMPLEX.equals(taskType))
        {
            mask = new Mask(minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask, runFromEnd, startTime, endTime);
            nextRun = mask.getNextRun();
            if (mask.isExpired())
                state = "expired";
        }
        else if (nextRun == 0)
        {
            // A once or repeat task keeps a next run it already has; otherwise its first run is
            // the start time.
            nextRun = startTime;
        }
    }

    /** Moves to the run after the one that ended now; a task with no run left expires. */
    void next(long now) throws ServiceException
    {
        if (ONCE.equals(taskType))
        {
            state = "expired";
        }
        else if (REPEAT.equals(taskType))
        {
            // With fromEnd, the interval counts from when the run ended; otherwise it counts from
            // the planned run and skips missed slots. E.g. nextRun 1000, interval 500 and now 2200
            // give 1500, then 2000, then 2500.
            long next = runFromEnd ? now + interval : nextRun + interval;
            while (next <= now)
                next += interval;
            nextRun = next;
            // An end of 0 means no end.
            if (endTime > 0 && nextRun > endTime)
                state = "expired";
        }
        else
        {
            // The mask is not saved with the task, so after a restart it is built again; schedule
            // also resets nextRun to the mask's first run before calcNextTime moves on.
            if (mask == null)
                schedule();
            mask.calcNextTime();
            nextRun = mask.getNextRun();
            if (mask.isExpired())
                state = "expired";
        }
    }

    public String getUUID()
    {
        return uuid;
    }

    public String getService()
    {
        return service;
    }

    public String getState()
    {
        return state;
    }

    public long getNextRun()
    {
        return nextRun;
    }

    public String getLastError()
    {
        return lastError;
    }

    public String getTaskType()
    {
        return taskType;
    }
}
