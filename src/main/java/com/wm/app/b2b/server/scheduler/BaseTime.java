/*
 * Holds the schedule window and the next run time that task timing subclasses share; each subclass
 * advances gNextRun through calcNextTime.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.ServiceException;

/**
 * When a task runs: from gStart (ms) on, until gEnd (0 for never), next at gNextRun. gType is
 * 0 for a one-time task, 1 for a repeating one and 2 for a complex one.
 */
public abstract class BaseTime
{
    protected long gStart;
    protected long gEnd;
    protected long gNextRun;
    protected int gType;

    /** Moves gNextRun to the run after the one just made. */
    public abstract void calcNextTime() throws ServiceException;

    public long getNextRun()
    {
        return gNextRun;
    }

    public int getType()
    {
        return gType;
    }

    /** Whether no run is left: the next run lies past the end. */
    public boolean isExpired()
    {
        // An end of 0 means no end, so such a schedule never expires; e.g. gEnd 1000 with gNextRun
        // 1001 is expired.
        return gEnd > 0 && gNextRun > gEnd;
    }
}
