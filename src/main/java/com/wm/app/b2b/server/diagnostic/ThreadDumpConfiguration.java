package com.wm.app.b2b.server.diagnostic;

import com.wm.util.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * ThreadDumpConfiguration.java - This class is responsible for parsing
 * the configuration for triggering thread dumps.
 */
public class ThreadDumpConfiguration {

	private static final Pattern MEM_SIZE_REGEX = Pattern.compile("[0-9]{1,3}[kKmMgG]?");
	private static final Pattern TIME_RANGE_REGEX = Pattern.compile("[0-9]{1,3}[hHmMsS]?");
	private static final int ATTRIBUTE_COUNT = 11;
	public static final String WATT_DESC = String.format(
			"%n The watt property is composed of %s '%s' " + "delimited values.For example. %s = %s %n " + "%n"
					+ "\t1. Create a thread dump no sooner than '30' seconds after the last one. %n"
					+ " \t2. Create a full thread dump no more than once every 10 minutes. %n"
					+ " \tFor partial dumps... %n" + " \t\t3. Include a thread that has consumed at least 1500 "
					+ "milliseconds of CPU time. %n"
					+ " \t\t4. Include a thread that has increased its CPU usage by 50 percent. %n"
					+ " \t\t5. Include a thread that has allocated more than 10 Mb of memory. %n"
					+ " \t6. Cpu measurement can be 'kernel', 'user', or 'all'." + " %n"
					+ " \t7. The dump can optionally be sent to 'stdout' or 'stderr' " + "instead of to disk files. %n"
					+ " \t8. A dump can be triggered by issuing a 'kill -USR1 <pid>' command. %n"
					+ " \t9. No more than roughly 50 megabytes of disk space may be used for these dump files. %n"
					+ "\t10. If true, thread dumper is enabled during IS server startup. This could " + "produce additional dumps. %n"
					+ "\t11. follow-up thread dumps count. %n"
					+ "Time durations can be [h]ours, [m]inutes, or [s]econds. %n"
					+ "Disk and memory size may be [k]ilobytes, [m]egabytes, or [g]igabytes. " 
					+ "%n",
			ATTRIBUTE_COUNT, ";", "watt.server.diagnostic.threadDumperConfig", "30s;10m;1500;50;10m;all;;USR1;50m;false;2");

	/*
	 * private members correspond to the attributes of the WATT_DESC property
	 */
	String wattValue = null;
	/**
	 * Long.MAX_VALUE and Integer.MAX_VALUE here act as "no limit" until parseWatt assigns real
	 * values.
	 */
	long cpuMillisLimit = Long.MAX_VALUE; // Create a thread dump only if any thread consumes at least this many
											// milliseconds of CPU time.
	int cpuPercIncreaseLimit = 100; // Create a thread dump only if any thread has increased its CPU usage by
									// this percentage.
	ThreadDump.CpuType cpuType = ThreadDump.CpuType.ALL; // Use kernel, user, or all CPU time?
	/**
	 * Seconds between incremental dumps; it must stay below fullDelta.
	 */
	int incrementalDelta = Integer.MAX_VALUE;
	/**
	 * Seconds between full dumps; it must be greater than 0.
	 */
	int fullDelta = Integer.MAX_VALUE;
	long allocBytes = Long.MAX_VALUE; // Create a thread dump only if any thread has allocated this many bytes.
	ThreadDump.OutStreamType outStreamType = null;
	String signal = null; // What signal within the JVM will trigger creation of a thread dump?
	long logFileMaxBytes = 0;

	private boolean enabled = true;
	private boolean enabledDuringServerStartup = false; // true to enable thread dumper during IS server startup
	private int followupThreadDumpsCount = 2;

	public ThreadDumpConfiguration() {
		this(Config.getProperty("watt.server.diagnostic.threadDumperConfig"));
	}

	public ThreadDumpConfiguration(String wattValue) {

		if (StringUtils.isEmpty(wattValue)) {
			wattValue = "30s;10m;1500;50;10m;all;;USR1;50m;false;2";
		}

		// Sets the enable flag to true when it is unset, so the read below defaults to enabled.
		if (StringUtils.isEmpty(Config.getProperty("watt.server.diagnostic.threadDumper"))) {
			Config.setProperty("watt.server.diagnostic.threadDumper", true);
		}
		this.enabled = Config.getBooleanProperty(true, "watt.server.diagnostic.threadDumper");

		parseWatt(wattValue);
	}

	/**
	 * Fields are assigned one at a time as each part validates. A throw partway through leaves the
	 * earlier fields already updated, and wattValue still holds the previous string.
	 */
	private void parseWatt(String wattValue) {
		String[] parts = wattValue.split(";");
		// A wrong part count replaces the whole value with the defaults rather than rejecting it;
		// only a log entry records this.
		if (parts.length != ATTRIBUTE_COUNT) {
			ThreadDump.log(
					String.format(
							"WATT property doesn't have the correct number of %s " + "elements.  There should be %s, "
									+ "so reverting to default values. %n %s",
							";", ATTRIBUTE_COUNT, ";", WATT_DESC));
			wattValue = "30s;10m;1500;50;10m;all;;USR1;50m;false;2";
			parts = wattValue.split(";");
		}

		String part = null;
		int seconds;
		try {
			// The full interval is parsed before the incremental one so the incremental value can
			// be checked against it below.
			part = parts[1].trim();
			seconds = (int) (timeDurationToMillis(part) / 1000L);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(String.format(
					"The full dump seconds interval requires a number value. Not this: %s. " + "%n %s", part, WATT_DESC));
		}
		if (seconds <= 0) {
			throw new IllegalArgumentException(
					String.format("full dump seconds interval must be greater than 0. " + "%n %s", WATT_DESC));
		}
		fullDelta = seconds;

		part = parts[0].trim();
		try {
			seconds = (int) (timeDurationToMillis(part) / 1000L);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(String.format(
					"The incremental dump seconds interval requires a number value. Not this: %s " + "%n %s", part,
					WATT_DESC));

		}
		if (seconds <= 0) {
			throw new IllegalArgumentException(
					String.format("incremental dump interval must be greater than 0. " + "%s %n", WATT_DESC));
		}

		this.incrementalDelta = seconds;
		// The incremental interval must be strictly shorter than the full one. For example, 30s
		// then 10m gives 30 < 600.
		if (this.incrementalDelta >= this.fullDelta) {
			throw new IllegalArgumentException(String.format(
					"incremental dump interval( %,d) must " + "be less than the full interval (%,d). %n %s",
					this.incrementalDelta, this.fullDelta, WATT_DESC));
		}

		part = parts[2].trim();
		try {
			cpuMillisLimit = Long.parseLong(part);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(String.format(
					"The cpu milliseconds limit requires a number value. Not this: %s. " + "%n %s", part, WATT_DESC));
		}
		if (cpuMillisLimit <= 0) {
			throw new IllegalArgumentException(
					String.format("cpu milliseconds limit must be greater than 0. " + "%n %s", WATT_DESC));
		}

		part = parts[3].trim();
		try {
			cpuPercIncreaseLimit = Integer.parseInt(part);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(String.format(
					"The cpu percentage increase threshold requires a number value. " + "Not this: %s. " + "%n %s",
					part, WATT_DESC));
		}
		if (cpuPercIncreaseLimit < 0 || cpuPercIncreaseLimit > 100) {
			throw new IllegalArgumentException(String.format(
					"cpu percentage increase threshold must be between " + "[0-100]. " + "%n %s", WATT_DESC));
		}

		try {
			part = parts[5].trim();
			// An unknown name makes valueOf throw, and that is rethrown with the property
			// description.
			cpuType = ThreadDump.CpuType.valueOf(part.toUpperCase());
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("%s %n %s", e.getMessage(), WATT_DESC));
		}

		try {
			part = parts[6].trim();
			// An empty part leaves outStreamType null; values such as stdout or stderr are
			// upper-cased to match the enum names.
			if (StringUtils.isNotEmpty(part)) {
				this.outStreamType = ThreadDump.OutStreamType.valueOf(part.toUpperCase());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("%s %n %s", e.getMessage(), WATT_DESC));
		}

		try {
			part = parts[7].trim();
			// Stored as given, including an empty string; it is not checked here.
			signal = part;
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("%s %n %s", e.getMessage(), WATT_DESC));
		}

		part = parts[4].trim();
		try {
			allocBytes = memSizeToByteSize(part);
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(String.format(
					"The allocated memory bytes limit requires a number value. Not this: " + "%s. %n %s", part,
					WATT_DESC));
		}
		if (allocBytes <= 0) {
			throw new IllegalArgumentException("allocated memory bytes limit must be greater than 0");
		}
		part = parts[5].trim();
		try {
			cpuType = ThreadDump.CpuType.valueOf(part.toUpperCase());
		} catch (Exception e) {
			throw new IllegalArgumentException(String.format("%s %n %s", e.getMessage(), WATT_DESC));
		}

		part = parts[8].trim();
		// An empty part keeps the current value, which is 0 on a new instance.
		if (StringUtils.isNotEmpty(part)) {
			this.logFileMaxBytes = memSizeToByteSize(part);
		}

		part = parts[9].trim();
		// Any text other than "true" in any letter case gives false.
		this.enabledDuringServerStartup = Boolean.parseBoolean(part);

		try {
			part = parts[10].trim();
			// An empty part keeps the current count, which defaults to 2. A negative number is
			// accepted here.
			if (StringUtils.isNotEmpty(part)) {
				this.followupThreadDumpsCount = Integer.parseInt(part);
			}
		} catch (NumberFormatException nfe) {
			throw new NumberFormatException(String.format(
					"The follow-up thread dumps count must be greater than or equal to 0. Not this: "
							+ "%s. %n %s", part, WATT_DESC));
		}

		this.wattValue = wattValue;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public boolean isEnabledDuringServerStartup() {
		return this.enabledDuringServerStartup;
	}

	/**
	 * Gets the follow-up thread dumps count.
	 * 
	 * @return count of follow-up thread dumps
	 */
	public int getFollowupThreadDumpsCount() {
		return this.followupThreadDumpsCount;
	}

	/**
	 * 
	 * @param followupThreadDumpsCount the count of follow-up thread dumps.
	 */
	public void setFollowupThreadDumpsCount(int followupThreadDumpsCount) {
		this.followupThreadDumpsCount = followupThreadDumpsCount;
	}

	String getDescription() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("Full dump no more than once every %s. ",
				DurationFormatUtils.formatDurationWords(fullDelta * 1000, true, true)));
		sb.append(String.format("Incremental dump no more than once every %s. ",
				DurationFormatUtils.formatDurationWords(incrementalDelta * 1000, true, true)));
		sb.append(String.format(" CpuType: %s. ", cpuType));
		// Long.MAX_VALUE means the threshold was never set, so it is left out of the text.
		if (cpuMillisLimit < Long.MAX_VALUE) {
			sb.append(String.format("cpuMillis > %,d. ", cpuMillisLimit));
		}
		if (cpuPercIncreaseLimit < Long.MAX_VALUE) {
			sb.append(String.format("cpuPercentageIncrease > %s percent. ", cpuPercIncreaseLimit));
		}
		if (allocBytes < Long.MAX_VALUE) {
			sb.append(String.format("alloc memory bytes > %,d bytes.", allocBytes));
		}
		if (!enabled) {
			sb.append(" (disabled)");
		}

		return sb.toString();
	}

	/**
	 * Gets the cpu millis limit.
	 *
	 * @return the cpu millis limit
	 */
	public long getCpuMillisLimit() {
		return cpuMillisLimit;
	}

	/**
	 * Gets the cpu percentage increase limit.
	 *
	 * @return the cpu percentage increase limit
	 */
	public int getCpuPercIncreaseLimit() {
		return cpuPercIncreaseLimit;
	}

	/**
	 * Gets the cpu type.
	 *
	 * @return the cpu type
	 */
	public ThreadDump.CpuType getCpuType() {
		return cpuType;
	}

	/**
	 * Gets the incremental delta.
	 *
	 * @return the incremental delta
	 */
	public int getIncrementalDelta() {
		return incrementalDelta;
	}

	/**
	 * Gets the full delta.
	 *
	 * @return the full delta
	 */
	public int getFullDelta() {
		return fullDelta;
	}

	/**
	 * Gets the allocated bytes.
	 *
	 * @return the allocated bytes
	 */
	public long getAllocBytes() {
		return allocBytes;
	}

	/**
	 * Gets the signal.
	 *
	 * @return the signal
	 */
	public String getSignal() {
		return signal;
	}

	/**
	 * Gets the out stream type.
	 *
	 * @return the out stream type
	 */
	public ThreadDump.OutStreamType getOutStreamType() {
		return outStreamType;
	}

	/**
	 * Gets the log file max bytes.
	 *
	 * @return the log file max bytes
	 */
	public long getLogFileMaxBytes() {
		return logFileMaxBytes;
	}

	/**
	 * Converts to WATT value.
	 *
	 * @return the string
	 */
	public String toWattValue() {
		return wattValue;
	}

	/**
	 * Sets the value of a particular attribute and validates the configuration. If
	 * the value is null an empty string will replace it.
	 * 
	 * @param delimitedPart the positional part corresponding to WATT_DESC
	 * @param newValue      the new value that should be assigned to the indicated
	 *                      part
	 * @return this ThreadDumpConfiguration
	 */
	public ThreadDumpConfiguration setValue(int delimitedPart, String newValue) {

		if (delimitedPart < 0 || delimitedPart >= ATTRIBUTE_COUNT) {
			throw new IllegalArgumentException(String.format("delimitedPart must > 0 and < %s", ATTRIBUTE_COUNT));
		}
		// The stored wattValue must be a well-formed value, because its parts are indexed by
		// position here.
		String[] parts = wattValue.split(";");
		parts[delimitedPart] = (newValue == null) ? "" : newValue;

		parseWatt(String.join(";", parts));

		return this;
	}

	/**
	 * Multiplies by a long so large second counts do not overflow int arithmetic.
	 */
	public static long secsToMillis(int secs) {
		return secs * 1000L;
	}

	/**
	 * Converts a 1-3 digit size with a k, m or g unit to bytes, e.g. "10m" gives 10 * 1024 * 1024
	 * = 10485760. Empty or null input, or a last character that is not a unit, returns
	 * Long.MAX_VALUE, which callers treat as no limit. Input that fails the pattern throws
	 * IllegalArgumentException, not NumberFormatException.
	 */
	public static long memSizeToByteSize(String memSize) {

		long bytes = Long.MAX_VALUE;
		if (StringUtils.isNotEmpty(memSize)) {

			Matcher mRange = MEM_SIZE_REGEX.matcher(memSize);
			int interval = 0;
			if (mRange.matches()) {
				try {
					interval = Integer.parseInt(memSize.substring(0, memSize.length() - 1));
				} catch (NumberFormatException e) {
				}
			} else {
				throw new IllegalArgumentException(String.format(
						" %s is invalid.  1-3 " + "digits and suffix " + "([k]ilobytes,[m]egabytes or, [g]igabytes)", memSize));
			}

			try {
				interval = Integer.parseInt(memSize.substring(0, memSize.length() - 1));
				final String memSuffix = memSize.substring(memSize.length() - 1);
				switch (memSuffix) {
				case "k":
				case "K":
					bytes = interval * 1024L;
					break;
				case "m":
				case "M":
					bytes = interval * 1024 * 1024L;
					break;
				case "g":
				case "G":
					bytes = interval * 1024 * 1024 * 1024L;
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
			}
		}

		return bytes;
	}

	/**
	 * Converts a 1-3 digit duration with an h, m or s unit to milliseconds, e.g. "10m" gives 10 *
	 * 60 * 1000 = 600000. The last character is always taken as the unit. If it is not h, m or s,
	 * the result stays 0, which parseWatt then rejects as "must be greater than 0". Empty or null
	 * input also returns 0.
	 */
	public static long timeDurationToMillis(String timeDuration) {

		long millis = 0;
		if (StringUtils.isNotEmpty(timeDuration)) {

			Matcher mRange = TIME_RANGE_REGEX.matcher(timeDuration);
			int interval = 0;
			if (!mRange.matches()) {
				throw new IllegalArgumentException(
						String.format(" %s is invalid.  1-3 digits and suffix ([h]ours,[m]inutes or [s]econds)", timeDuration));
			}

			try {
				interval = Integer.parseInt(timeDuration.substring(0, timeDuration.length() - 1));
				final String timeDurationSuffixChar = timeDuration.substring(timeDuration.length() - 1);
				switch (timeDurationSuffixChar) {
				case "s":
				case "S":
					millis = interval * 1000L;
					break;
				case "m":
				case "M":
					millis = interval * 60 * 1000L;
					break;
				case "h":
				case "H":
					millis = interval * 60 * 60 * 1000L;
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
			}
		}

		return millis;
	}
}
