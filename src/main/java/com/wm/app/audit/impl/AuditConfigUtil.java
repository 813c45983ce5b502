/*
 * Maps the auditing library's queue provider type to the server's short name for it.
 */
package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.config.IWmQueueProvider;

/**
 * Conversions between the auditing library's settings and the server's names for them.
 */
public class AuditConfigUtil {
	private AuditConfigUtil() {
	}

	/** "um" or "lwq", the names the server uses for the queue providers. */
	public static String getQueueProviderType(IWmQueueProvider.QueueProviderType type) {
		if (type == null) {
			return null;
		}
		// UM gives "um", and every other non-null type gives "lwq".
		return type == IWmQueueProvider.QueueProviderType.UM ? "um" : "lwq";
	}
}
