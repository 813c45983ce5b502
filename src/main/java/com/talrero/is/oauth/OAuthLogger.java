/*
 * Sends one exception to two logs: its localized message to the journal under the given ID, and
 * the exception to the audit error log.
 */
package com.talrero.is.oauth;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.util.JournalLogger;

public class OAuthLogger {

	private OAuthLogger() {}
	
	public static void logError(int id, Exception e) {
		JournalLogger.logError(id, 10, e.getLocalizedMessage());
		AuditLogManager.errorLog(e);
	}
	
}
