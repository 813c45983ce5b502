package com.wm.app.b2b.server.diagnostic;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * This interface must be implemented by all classes, whether standalone
 * or nested, that collect diagnostic data on WmDiagnostics.
 */
public interface IDiagnosticData {

	// enable or disable full thread health monitor
	/** watt.config property for thread dumps */
	public static final String MONITOR_THREAD_HEALTH_ENABLED_WATT = "watt.server.diagnostic.threadDumper";
	
	/** watt.config entry to populate the name of the thread when a service is run */
	public static final String MONITOR_THREAD_NAME_ENABLED_WATT = "watt.server.diagnostic.threadNameWithService";
	
	// separator as this is a composite property
	/** watt.config separator for composite properties */
	public static final String MONITOR_THREAD_HEALTH_WATT_DELIM = ";";
	
	// Configurable parts, separated by ";"
	/** watt.config config for thread dumps */
	public static final String MONITOR_THREAD_HEALTH_WATT = "watt.server.diagnostic.threadDumperConfig";

	/** Configuration parameter for monitoring incremental thread health */
	public static final String MONITOR_THREAD_HEALTH_DEFAULT = "30s;10m;1500;50;10m;all;;USR1;50m;false;2";
	// Thresholds used in monitoring thread health
	/**  Data position in array of Parts */
	public static final int  MIN_INCREMENTAL_THREAD_DUMP_INTERVAL_SECONDS_PART = 0;
	/**
	 * Indexes into the ";"-separated config string; the order matches
	 * MONITOR_THREAD_HEALTH_DEFAULT, e.g. part 1 is "10m".
	 */
	public static final int  MIN_FULL_THREAD_DUMP_INTERVAL_SECONDS_PART = 1;
		public static final int  THREAD_CPU_MILLISECS_THRESHOLD_PART = 2;

		public static final int    THREAD_CPU_PERCENTAGE_INCREASE_THRESHOLD_PART = 3;
		public static final int THREAD_MEMORY_THRESHOLD_PART = 4;

		public static final int    CPU_TYPE_PART = 5;
		public static final int    OUTSTREAM_PART = 6;


		public static final int SIGNAL_PART = 7;
		public static final int LOG_DISK_QUOTA_PART = 8;
		public static final int ENABLED_DURING_STARTUP_PART = 9;
		public static final int FOLLOWUP_THREAD_DUMPS_COUNT_PART = 10;


		/**
		 * Number of parts expected, matching the eleven fields of the default string.
		 */
		public static final int MONITOR_THREAD_HEALTH_PARTS_TOTAL = 11;

	// Dump file prefix and suffixes
		public static final String DUMP_FILE_PREFIX = "tdump";
		public static final String DUMP_FILE_SUFFIX = ".log";
		public static final String DUMP_FILE_ZIP_SUFFIX = ".zip";
		public static final String DIAG_DIR_NAME = "diagnostics";

	/**
	 * Gets the configuration data for this WmDiagnostics instance.
	 *
	 * @param   pw  the PrintWriter in which to place data for this diagnostic task
	 */
	public String getConfigData(PrintWriter pw);

	/**
	 * Gets the configuration file for this WmDiagnostics instance.
	 *
	 * @param   os  the OutputStream in which to place data for this diagnostic task
	 * @return       a comment describing the configuration file(s) returned
	 */
	public String getConfigFile(OutputStream os) throws IOException;

	

	/**
	 * Gets the runtime data for this WmDiagnostics instance.
	 *
	 * @param  pw  the PrintWriter in which to place data for this diagnostic task
	 */
	public String getRuntimeData(PrintWriter pw);
}
