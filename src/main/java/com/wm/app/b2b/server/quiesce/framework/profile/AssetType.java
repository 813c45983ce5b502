package com.wm.app.b2b.server.quiesce.framework.profile;

/**
 * Types of assets handled by the quiesce mode framework
 *
 */

public enum AssetType {
	/**
	 * Every constant needs a label entry in the asset type map in Asset, or lookups return null.
	 */
	PORT,
	SCHEDULED_TASK,
	GD,
	PACKAGE,
	JMS_CONNECTION_ALIAS,
	WM_MESSAGING_ALIAS,
	COMMON_MESSAGING_ALIAS,
	STREAMING_CONNECTION_ALIAS,
	CLUSTER,
	ALERTING,
	STATISTICS_DATA_COLLECTOR,
	SYSTEM_TASKS,
	AUDIT_LOGGING;
}
