/*
 * Shared names, values and one default for the quiesce framework: the startup indicator property,
 * the ACTIVE and QUIESCE mode labels, the keys of the saved quiesce settings, and the force
 * options read when the server goes quiet.
 */
package com.wm.app.b2b.server.quiesce.framework;

/**
 * Interface for the constants used in the quiesceframework
 *
 */
public interface QuiesceModeConstants {
	public static final String QUIESCE_CONFIG_FILE_NAME = "quiesce.cnf";
	public static final String QUIESCE_MODE_INDICATOR = "watt.server.quiesce.mode";
	public static final String MODE_ACTIVE = "ACTIVE";
	public static final String MODE_QUIESCE = "QUIESCE";
	public static final String QUIESCE_PACKAGE = "package";
	public static final String QUIESCE_PORT = "quiesceport";
	public static final String PORT_ALIAS = "portAlias";
	public static final String SYSTEMTASKS_DISABLED="systemTasksDisabled";
	public static final String AUDITING_DISABLED="auditingDisabled";
	public static final String ALERTING_DISABLED="alertingDisabled";
	public static final String STATISTICS_DATA_COLLECTOR_DISABLED="statisticsDataCollectorDisabled";
	/**
	 * Read as JVM system properties through Boolean.getBoolean and Long.getLong; the default below
	 * applies when the timeout property is missing or not a number.
	 */
	public static final String QUIESCE_MODE_FORCE= "watt.server.quiesce.force";
	public static final String QUIESCE_MODE_FORCE_TIMEOUT= "watt.server.quiesce.force.timeout";
	public static final long   QUIESCE_MODE_FORCE_TIMEOUT_DEFAULT = 1000;
}
