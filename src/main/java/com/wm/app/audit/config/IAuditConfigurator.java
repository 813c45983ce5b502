/*
 * Declares the operations for querying which audit loggers exist and are on, building and adding a
 * logger's settings, and writing the auditing configuration file.
 */
package com.wm.app.audit.config;

import com.wm.app.audit.AuditException;

import java.io.File;
import java.io.IOException;

/**
 * Configures the audit loggers: which exist and are on, adding one, and writing the default
 * auditing configuration.
 */
public interface IAuditConfigurator {
	boolean loggerExists(String loggerName);

	boolean loggerEnabled(String loggerName);

	void addLogger(IAuditLoggerConfig auditLoggerCfg) throws AuditException;

	IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase,
			boolean isGuaranteed, int queueSize, int retries, long waitTime, String level, boolean isAsynchronous,
			boolean isEnabled, String defaultDBName, String defaultDBUri, String defaultFSName, String defaultFSUri);

	void createAuditConfigFile(File file, File defaultsFile) throws IOException;
}
