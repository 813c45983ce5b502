/*
 * Maps built-in logger names to their destination rules: queue name, whether file and database
 * destinations are allowed, whether the logger has a level, and default destination names and
 * URIs. The getDefault methods derive fixed defaults from the name alone. The getDefaultsDefault
 * methods prefer values stored in the server's per-logger settings and fall back to those fixed
 * defaults. The last methods classify a destination by its URI prefix and check that a JDBC pool
 * exists for it.
 */
package com.wm.app.b2b.server.audit.config;

import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.b2b.server.JDBCConnectionManager;

/**
 * The rules of the built-in loggers: their queue names, which destinations (files, the audit
 * database) each may use, the default destinations, and which loggers have a level.
 */
public class AuditConfigRule {
    public static final String FS_DEST = "AuditFSDest";

    private AuditConfigRule() {
    }

    /** The logger's queue: its name without "Logger" and spaces, plus "Queue". */
    public static String getDefaultQueueName(String loggerName) {
        // Example: "Service Logger" loses its trailing " Logger" (7 characters) to become
        // "Service", giving "ServiceQueue". "ServiceAssoc Logger" gives "ServiceAssocQueue"; a
        // name without the suffix only loses its whitespace.
        String base = loggerName.endsWith(" Logger") ? loggerName.substring(0, loggerName.length() - 7) : loggerName;
        return base.replaceAll("\\s", "") + "Queue";
    }

    /** Document and service custom field records go only to the database. */
    public static boolean canHaveFSAsDestination(String loggerName) {
        return !"Document Logger".equals(loggerName) && !"Service Custom Field Logger".equals(loggerName);
    }

    /** Messaging records go only to files. */
    public static boolean canHaveDBAsDestination(String loggerName) {
        return !"Messaging Logger".equals(loggerName);
    }

    /** The service loggers have a level (brief, verbose, per service). */
    public static boolean hasLevel(String loggerName) {
        return "Service Logger".equals(loggerName) || "ServiceAssoc Logger".equals(loggerName)
                || "Service Custom Field Logger".equals(loggerName);
    }

    public static String getDefaultFSName(String loggerName) {
        return canHaveFSAsDestination(loggerName) ? FS_DEST : null;
    }

    public static String getDefaultFSUri(String loggerName) {
        // The directory comes from the system property, or the built-in default when the property
        // is unset, prefixed with "dir:".
        return canHaveFSAsDestination(loggerName)
                ? "dir:" + System.getProperty(AuditConfigurator.AUDITLOG_DIR_PROP, AuditConfigurator.AUDITLOG_DIR_DFLT)
                : null;
    }

    public static String getDefaultDatabaseName(String loggerName) {
        if (!canHaveDBAsDestination(loggerName)) {
            return null;
        }
        // The leveled service loggers are checked first and share one database destination.
        // Session and error loggers get their own, and every other database-capable logger uses
        // CoreAuditDBDest.
        if (hasLevel(loggerName)) {
            return "ServiceDBDest";
        } else if ("Session Logger".equals(loggerName)) {
            return "SessionDBDest";
        } else if ("Error Logger".equals(loggerName)) {
            return "ErrorDBDest";
        }
        return "CoreAuditDBDest";
    }

    public static String getDefaultDatabaseUri(String loggerName) {
        return canHaveDBAsDestination(loggerName) ? AuditConfigurator.ISCOREAUDIT_DSNAME : null;
    }

    /** The stored default file destination name of the logger, else the built-in one. */
    public static String getDefaultsDefaultFSName(String loggerName) {
        AuditLoggerConfigExt c = ISAuditConfigurator.instance().getLogger(loggerName);
        // A stored entry wins only when its value is non-null; otherwise, or when no entry exists,
        // the built-in default applies.
        return c != null && c.getFSDestinationName() != null ? c.getFSDestinationName() : getDefaultFSName(loggerName);
    }

    public static String getDefaultsDefaultFSUri(String loggerName) {
        AuditLoggerConfigExt c = ISAuditConfigurator.instance().getLogger(loggerName);
        return c != null && c.getFSDestinationUri() != null ? c.getFSDestinationUri() : getDefaultFSUri(loggerName);
    }

    public static String getDefaultsDefaultDatabaseName(String loggerName) {
        AuditLoggerConfigExt c = ISAuditConfigurator.instance().getLogger(loggerName);
        return c != null && c.getDBDestinationName() != null ? c.getDBDestinationName() : getDefaultDatabaseName(loggerName);
    }

    public static String getDefaultsDefaultDatabaseUri(String loggerName) {
        AuditLoggerConfigExt c = ISAuditConfigurator.instance().getLogger(loggerName);
        return c != null && c.getDBDestinationUri() != null ? c.getDBDestinationUri() : getDefaultDatabaseUri(loggerName);
    }

    /** A destination URI is a database unless it is a file: or dir: URI. */
    public static boolean isDestinationUriDatabase(String uri) {
        // Null is not a database. Any other string without a file: or dir: prefix counts as one,
        // such as the default data source name.
        return uri != null && !uri.startsWith("file:") && !uri.startsWith("dir:");
    }

    /** Whether the named destination of the logger is a database. */
    public static boolean isDestinationDatabase(String loggerName, String destName) {
        IWmDestinationConfig dest = AuditConfigurator.instance().getDestinationConfig(destName);
        // With no configured destination of that name, only the built-in file destination name
        // counts as not a database.
        return dest != null ? isDestinationUriDatabase(dest.getUri()) : !FS_DEST.equals(destName);
    }

    /** Whether a JDBC pool serves the data source the URI names. */
    public static boolean isDatabaseAvailable(String uri) {
        if (!isDestinationUriDatabase(uri)) {
            return false;
        }
        try {
            // Any lookup failure is treated as unavailable.
            return JDBCConnectionManager.getConnPool(JDBCConnectionManager.getFunctionalAliasName(uri)) != null;
        } catch (Exception e) {
            return false;
        }
    }
}
