package com.talrero.is.scheduler;

import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.util.JournalLogger;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * Represents the set of times when the BaseScheduler will run
 */
public class Schedule {

	/*
	 * The schedule fields
	 */
	protected final MonthsSchedule monthsSchedule;
	protected final DaysOfMonthSchedule daysOfMonthSchedule;
	protected final DaysOfWeekSchedule daysOfWeekSchedule;
	protected final HoursSchedule hoursSchedule;
	protected final MinutesSchedule minutesSchedule;
	
	public Schedule(MonthsSchedule monthsSchedule, DaysOfMonthSchedule daysOfMonthSchedule, 
				DaysOfWeekSchedule daysOfWeekSchedule, HoursSchedule hoursSchedule, 
		        MinutesSchedule minutesSchedule) 
	{
		this.monthsSchedule = monthsSchedule;
		this.daysOfMonthSchedule = daysOfMonthSchedule;
		this.daysOfWeekSchedule = daysOfWeekSchedule;
		this.hoursSchedule = hoursSchedule;
		this.minutesSchedule = minutesSchedule;
	}

	/**
	 * Compute the next time in the schedule after the input DateTime. 
	 * @param start the starting time from which to compute
	 * @return the next time after the start time. the seconds and milliseconds will be 0.
	 */
	public DateTime nextTime(DateTime start) {
		return nextTime(start, true);
	}
	
	/**
	 * Compute the next time in the schedule after the input DateTime. 
	 * @param start the starting time from which to compute
	 * @param goForward if true then look beyond the time specified for the next match.  
	 * If false, then the time specified itself matches. 
	 * @return the next time after the start time. the seconds and milliseconds will be 0. 
	 */
	public DateTime nextTime(DateTime start, boolean goForward) {
		return nextTime(start, goForward, 0);
	}
	
	/**
	 * Recursive worker behind both overloads. Each field that fails to match advances the time and
	 * starts the check again with goForward false, so the advanced time can itself match. Fields
	 * are checked from coarsest to finest, so moving a month or day resets the finer checks.
	 */
	public DateTime nextTime(DateTime start, boolean goForward, int iteration) {
		DateTime current = start;
		
		// Guard against a schedule that can never match. Every mismatch costs one recursion level,
		// so the search stops with an error after 10000 advances instead of looping forever.
		if (iteration > 10000) {
			throw new RuntimeException("Internal error in scheduler");
		}
		
		// With goForward true the start itself is skipped, so a start at 10:05 can only return
		// 10:06 or later.
		if (goForward) {
			current = DSTUtil.toNextMinute (current);
		}

		if (!monthsSchedule.matches(current)) {
			return nextTime(monthsSchedule.advance(current), false, iteration+1);
		}
		
		if (!daysOfMonthSchedule.matches(current)) {
			return nextTime(daysOfMonthSchedule.advance(current), false, iteration+1);
		}
		
		if (!daysOfWeekSchedule.matches(current)) {
			return nextTime(daysOfWeekSchedule.advance(current), false, iteration+1);
		}
		
		DateTimeZone zone = current.getZone();
		
		// The hour test runs only after month and both day tests pass, so the DST handling below
		// only sees days that are already in the schedule.
		if (!hoursSchedule.matches(current)) {
			
			//
			// See if we need to handle the one hour DST gap specially.
			//
			if (!zone.isFixed()) {
				// Work in local wall-clock time, where the hour lost to a DST gap still exists, so
				// a gap hour that is in the schedule can be detected.
				LocalDateTime ldt = current.toLocalDateTime();
				LocalDateTime nextLdt = ldt.plusHours(1);
				
				if (DSTUtil.isGapMatch(hoursSchedule, nextLdt)) {
					// The run goes in the hour after the gap, from its first matching minute. This
					// only holds if that minute is still in that same hour; otherwise the normal
					// hour advance below takes over.
					DateTime dt = nextLdt.plusHours(1).withMinuteOfHour(0).toDateTime();
					
					//
					// Keep looking for more than just the next minute,
					// espeically as the next minute might be equal
					// to start.
					//
					while (!minutesSchedule.matches(dt)) {
						dt = minutesSchedule.advance(dt);
					}
					// If the minute search ran past the hour after the gap, this shortcut is
					// dropped and the search falls back to the normal recursion.
					if (dt.getHourOfDay() == nextLdt.getHourOfDay() +1) {
						return dt;
					}
				}
			}
			return nextTime(hoursSchedule.advance(current), false, iteration+1);
		}
		
		//
		// Check if we are in the repeated DST hour.   One time in the DST dance
		// all times between 2AM and 3AM repeat.  In this case, we can schedule
		// a run in the DST hour only if it is for the later hour.
		//
		if (!zone.isFixed()) {
			// Fixed-offset zones have no repeated hour, so this check applies only to zones with
			// DST rules.
			int hour = current.getHourOfDay();
			if (hoursSchedule.contains(hour)) {
				// In the repeated hour a run is allowed only in its later instance. The earlier
				// one is skipped by advancing the hour.
				if (DSTUtil.isOverlapHour(current)) {
					return nextTime(hoursSchedule.advance(current), false, iteration+1);
				}
			}
		}
		
		// Minutes are checked last, once every coarser field has matched for the current hour.
		if (!minutesSchedule.matches(current)) {
			return nextTime(minutesSchedule.advance(current), false, iteration+1);
		}
		
		return current;
	}
	
	/**
	 * 
	 * @return the months schedule
	 */
	public MonthsSchedule getMonthsSchedule() {
		return monthsSchedule;
	}

	/**
	 * 
	 * @return the days of month schedule
	 */
	public DaysOfMonthSchedule getDaysOfMonthSchedule() {
		return daysOfMonthSchedule;
	}

	/**
	 * 
	 * @return the days of week schedule
	 */
	public DaysOfWeekSchedule getDaysOfWeekSchedule() {
		return daysOfWeekSchedule;
	}

	/**
	 * 
	 * @return the hours schedule
	 */
	public HoursSchedule getHoursSchedule() {
		return hoursSchedule;
	}

	/**
	 * 
	 * @return the minutes schedule
	 */
	public MinutesSchedule getMinutesSchedule() {
		return minutesSchedule;
	}
	
	/**
	 * Fields are compared one by one, and two null fields count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		
		if (obj instanceof Schedule) {
			Schedule other = (Schedule)obj;
			
			return  areEqual(monthsSchedule, other.monthsSchedule) &&
					areEqual(daysOfMonthSchedule, other.daysOfMonthSchedule) &&
					areEqual(daysOfWeekSchedule, other.daysOfWeekSchedule) &&
					areEqual(hoursSchedule, other.hoursSchedule) &&
					areEqual(minutesSchedule, other.minutesSchedule);
			
		} else {
			return false;
		}
	}
	
	/**
	 * Uses the same five fields as equals through toString, so equal schedules give the same hash,
	 * as long as each field's toString agrees with its equals.
	 */
	@Override
	public int hashCode() {
		return toString().hashCode();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Makes "months: X; daysOfMonth: Y; daysOfWeek: Z; hours: H; minutes: M". The last field
		// takes no trailing separator.
		addField(sb, "months", monthsSchedule, true);
		addField(sb, "daysOfMonth", daysOfMonthSchedule, true);
		addField(sb, "daysOfWeek", daysOfWeekSchedule, true);
		addField(sb, "hours", hoursSchedule, true);
		addField(sb, "minutes", minutesSchedule, false);
		
		return sb.toString();
	}
	
	private StringBuilder addField(StringBuilder sb, String name, FieldSchedule schedule, 
			boolean addSemicolon) 
	{
		// A null schedule appends as "null", so toString and hashCode still work when a field is
		// null.
		sb.append(name).append(": ").append(schedule);
		
		if (addSemicolon) {
			sb.append("; ");
		}
		return sb;
	}
	
	private boolean areEqual(Object o1, Object o2) {
		return (o1 == null) ? (o2 == null) : (o1.equals(o2));
	}
	
	/**
	 * Helper method to append debug strings to the journal log.
	 * @param msg debug message to log
	 */
	public void debug(String msg) {
		JournalLogger.log(SchedBundle.DEBUG, 137, 10, msg);
	}
	
	/**
	 * Overloaded method to output a DateTime in a nice string format. Output the
	 * string form along with the number of ms since the epoch for easy
	 * comparison.
	 * 
	 * @param msg
	 *            a message to prefix the output with
	 * @param dt the DateTime to output
	 */
	public void debug(String msg, DateTime dt) {
		debug(String.format("%-20s: %s (%d)", msg, dt, dt.getMillis()));
	}
	
	/**
	 * Convenience method to output an object (generally a Schedule) with a
	 * characteristic string such that the output lines up nicely.
	 * 
	 * @param msg
	 *            the message to prefix the output with
	 * @param obj
	 *            the object to print
	 */
	public void debug(String msg, Object obj) {
		debug(String.format("%-20s: %s", msg, obj));
	}
}
