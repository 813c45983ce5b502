/*
 * Records which logger writes each audit record type and adds that logger to the configuration
 * with the given defaults only when the configurator does not have it yet.
 */
package com.wm.app.audit.impl;

import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ties each audit record type to the logger that writes it, adding the logger to the auditing
 * configuration with its defaults when it is not there yet.
 */
public class AuditLoggerRegistrar {
	private static final Map<String, String> loggerByRecordType = new ConcurrentHashMap<String, String>();

	private AuditLoggerRegistrar() {
	}

	public static void registerLogger(String recordTypeClass, AuditLoggerDefaultConfig defaults) throws AuditException {
		// Stored before the configurator is asked, so the mapping stays even when addLogger
		// throws; registering a type again replaces its logger.
		loggerByRecordType.put(recordTypeClass, defaults.getLoggerName());
		AuditConfigurator cfg = AuditConfigurator.instance();
		// An existing logger keeps its own settings, and the defaults are ignored.
		if (!cfg.loggerExists(defaults.getLoggerName())) {
			cfg.addLogger(defaults);
		}
	}

	/** The logger that writes records of the type, or null. */
	public static String getLoggerName(String recordTypeClass) {
		return loggerByRecordType.get(recordTypeClass);
	}
}
