/*
 * Rereads the security-audit settings file on every getInstance call and answers whether a given
 * event should be logged. Missing server resources, a missing file or a read failure all fall back
 * to the defaults: every category, both results, and startup auditing on.
 */
package com.wm.app.b2b.server.util.security;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Which security events the Security Logger writes (config/secAudit.cnf): the event categories
 * (CATEGORIES, comma separated; none given means all), the results (RESULT: Success, Failure or
 * Both) and whether events are logged during startup (AUDIT_STARTUP).
 */
public final class SecurityEventConf {

	private static final String CONFIG_FILE = "secAudit.cnf";

	private final String[] categories;
	private final String result;
	private final String auditOnStartup;

	private SecurityEventConf(Properties p) {
		String c = p.getProperty("CATEGORIES", "").trim();
		// Items are trimmed, so "A, B" gives A and B. An empty or absent value gives an empty
		// array.
		categories = c.isEmpty() ? new String[0] : Arrays.stream(c.split(",")).map(String::trim).toArray(String[]::new);
		result = p.getProperty("RESULT", "Both").trim();
		auditOnStartup = p.getProperty("AUDIT_STARTUP", "true").trim();
	}

	/** The settings as the file holds them now. */
	public static SecurityEventConf getInstance() {
		Properties p = new Properties();
		File dir = Server.getResources() == null ? null : Server.getResources().getConfigDir();
		File file = dir == null ? null : new File(dir, CONFIG_FILE);
		if (file != null && file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				p.load(in);
			} catch (IOException e) {
				// the defaults stay
			}
		}
		return new SecurityEventConf(p);
	}

	public String[] getEventCategories() {
		return categories;
	}

	public String getEventResult() {
		return result;
	}

	public String getAuditOnStartup() {
		return auditOnStartup;
	}

	/** Whether an event of that category and result is logged. */
	public boolean isEventAllowed(String type, String eventResult) {
		// The category match is exact and case-sensitive, while the result is compared ignoring
		// case. With RESULT Failure, an event result of failure is allowed but Success is not.
		boolean category = categories.length == 0 || Arrays.asList(categories).contains(type);
		boolean res = "Both".equalsIgnoreCase(result) || result.equalsIgnoreCase(eventResult);
		return category && res;
	}
}
