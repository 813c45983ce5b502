/*
 * Runs the daily log rotation and works out scheduling delays: the repeat interval comes from a
 * system property in minutes, and the first run waits for the end of today or one interval,
 * whichever is sooner.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ArchiveLogJob implements Runnable
{
	public static final int INITIAL_INTERVAL_MSG = 1;

    public static final int INITIAL_INTERVAL_ERR = 2;

    public static final int INTERVAL_MSG         = 3;

    private static final int DEFAULT_INTERVAL_MINS = 1440;

    public void run()
	{
		LogManager.rotateDaily();
	}

	// Time left until 23:59:59 today.
	public static long getMillisUntilMidnight()
	{
		GregorianCalendar midnight = new GregorianCalendar();
		midnight.set(Calendar.HOUR_OF_DAY, 23);
		midnight.set(Calendar.MINUTE, 59);
		midnight.set(Calendar.SECOND, 59);
		return (midnight.getTimeInMillis() - System.currentTimeMillis());
	}

	public static long getMillisUntilFirstRun()
	{
		long firstRun = getMillisUntilMidnight();

		// Example: at 22:00 with a 60-minute interval, the first run is 3,600,000 ms rather than
		// about two hours.
		if ((getInterval() < firstRun))
		{
			firstRun = getInterval();
		}

		// log an informational message (save small int as string)
		JournalLogger.logInfo(3, 35, Long.toString(getIntervalInMinutes()));

		return firstRun;
	}

	public static long getInterval()
	{
		// With the default 1440 minutes this gives 86,400,000 ms, one day.
		return getIntervalInMinutes() * 60 * 1000;
	}

	private static long getIntervalInMinutes()
	{
		// Long.getLong falls back to 1440 when the property is absent or not a valid long.
		return Long.getLong("watt.server.statsLogRotateInterval", DEFAULT_INTERVAL_MINS);
	}
}
