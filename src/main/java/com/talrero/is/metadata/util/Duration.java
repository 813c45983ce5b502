package com.talrero.is.metadata.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple duration class
 *
 */
public class Duration 
{
	private final long _duration;
	private final long _hours;
	private final long _minutes;
	private final long _seconds;
	private final long _millis;
	
	/**
	 * Constructor taking a duration in milliseconds
	 * @param duration the duration in milliseconds
	 */
	public Duration(long duration)
	{
		_duration = duration;
		
		long dur = duration;
		// Negative durations give negative parts, because Java's % keeps the sign of the dividend.
		_millis = (dur % 1000);
		dur = (dur - _millis) / 1000;
		long min = dur / 60;
		// For example 3723004 ms gives 3723 s and 62 min, which splits into 1 h 2 min, leaving 3 s
		// and 4 ms.
		if (min >= 60)
		{
			_hours = min / 60;
			_minutes = min - (_hours * 60);
		}
		else
		{
			_hours = 0;
			_minutes = min;
		}
		_seconds = (dur - (_hours * 3600) - (_minutes * 60));
	}

	/**
	 * @return the duration from which this instance was constructed
	 */
	public long getDuration() 
	{
		return _duration;
	}
	
	/**
	 * @return the hours portion of the duration
	 */
	public long getHours() 
	{
		return _hours;
	}
	
	/**
	 * @return the minutes portion of the duration
	 */
	public long getMinutes() 
	{
		return _minutes;
	}

	/**
	 * @return the seconds portion of the duration
	 */
	public long getSeconds() 
	{
		return _seconds;
	}

	/**
	 * @return the milliseconds portion of duration
	 */
	public long getMilliseconds() 
	{
		return _millis;
	}
	
	/**
	 * @return the duration as a formatted string.  
	 */
	public String asFormatted()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		String format;
		List<Object> fmtArgs = new ArrayList<Object>();
		if (_hours > 0)
		{
			// Milliseconds are never shown, and hours appear only when non-zero, for example "
			// 1:02:03" or " 2:05".
			format = "%2d:%02d:%02d";
			fmtArgs.add(_hours);
		}
		else
		{
			format = "%2d:%02d";
		}
		fmtArgs.add(_minutes);
		fmtArgs.add(_seconds);
		pw.printf(format, fmtArgs.toArray(new Object[fmtArgs.size()]));

		pw.flush();
		return sw.toString();
	}
}
