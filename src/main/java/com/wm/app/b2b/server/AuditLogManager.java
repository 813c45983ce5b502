/*
 * Holds the error and security audit loggers in static volatile fields that init creates and stop
 * clears, and routes every audit record through publish. publish finds the logger for the record's
 * type, drops the record if that logger is disabled, adds timestamp, server id and context ids,
 * flattens the fields to strings and hands the map to the auditing component. As a link of the
 * invoke chain, process wraps the rest of the chain and records start, completion or failure of
 * each service. The read methods build a logger for a name and read its stored entries, preferring
 * the live error or security logger, and the security, session and error helpers return quietly
 * while their logger is absent.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.b2b.server.audit.AbstractAuditLogger;
import com.wm.app.b2b.server.audit.ErrorAuditLogger;
import com.wm.app.b2b.server.audit.SecurityAuditLogger;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.File;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;

/**
 * Front of the audit loggers (security, session and error records). While no audit logger is
 * started, records are not kept: the security log reports itself disabled, and errors go to the
 * server log only.
 */
public class AuditLogManager implements InvokeChainProcessor
{

    /**
     * The single chain link handed out by getInstance; it has no instance fields, and all logger
     * state is static.
     */
    private static final AuditLogManager instance = new AuditLogManager();

    /**
     * Volatile so a stop on one thread is seen by others; securityLog, isSecurityLogEnabled and
     * errorLog copy the field to a local before use, so a stop between their test and their call
     * cannot leave them calling through null.
     */
    private static volatile ErrorAuditLogger errorLogger;
    private static volatile SecurityAuditLogger securityLogger;

    /**
     * Starts auditing: writes the default config/AuditConfig.xml when there is none, configures the
     * loggers from it and creates the error and security loggers.
     */
    public static synchronized void init() {
        try {
            // A missing config file is first created from the defaults file in the same config
            // directory, so ac.init has a file to read.
            File cfg = new File(Server.getConfDir(), "AuditConfig.xml");
            AuditConfigurator ac = AuditConfigurator.instance();
            if (!cfg.exists()) {
                ac.createAuditConfigFile(cfg, new File(Server.getConfDir(), AuditConfigConstants.AUDIT_CFG_DEFAULTS_FILE));
            }
            ac.init();
            // The loggers are created only after configuration succeeds; if anything above throws,
            // they keep their old values, null on a first start, and recording stays off.
            errorLogger = new ErrorAuditLogger();
            securityLogger = new SecurityAuditLogger();
        } catch (Exception e) {
            Server.logError(e);
        }
    }

    /** A new audit context stack for work that runs outside a service. */
    public static IAuditRuntime getAuditRuntime() {
        // Each call returns a fresh instance with an empty context stack; nothing is shared
        // between callers.
        return new AuditRuntimeInfo();
    }

    /** The server id of audit records. */
    public static String getAuditServerId() {
        return getHostAndPort();
    }

    /**
     * Writes an audit record through the logger of its AuditRecordType, when that logger is on, with
     * its timestamp, server id and the context ids of the running services.
     */
    public static void publish(IData record, String[] contexts) throws AuditException {
        IDataCursor c = record.getCursor();
        // The record type selects the logger through the registrar; a type the registrar does not
        // know is an error.
        String type = IDataUtil.getString(c, IAuditRuntime.RECORDTYPE_NAME);
        String logger = AuditLoggerRegistrar.getLoggerName(type);
        if (logger == null) {
            c.destroy();
            throw new AuditException("No audit logger writes records of type " + type);
        }
        // A disabled logger drops the record silently, without the error an unknown type raises.
        if (!AuditConfigurator.instance().loggerEnabled(logger)) {
            c.destroy();
            return;
        }
        // Insertion order puts the stamp, server id and context ids first; a record field with the
        // same key later replaces that value in place.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put(IAuditRuntime.TIMESTAMP, System.currentTimeMillis());
        m.put("ServerID", getAuditServerId());
        // The stack is outermost first: for {"r","p","c"} the context is "c", the parent "p" and
        // the root "r"; with one id the context and root are that id and the parent is null; a
        // null or empty stack gives three nulls.
        int n = contexts == null ? 0 : contexts.length;
        m.put(IAuditRuntime.CONTEXT_ID, n > 0 ? contexts[n - 1] : null);
        m.put(IAuditRuntime.PARENT_ID, n > 1 ? contexts[n - 2] : null);
        m.put(IAuditRuntime.ROOTCTX_ID, n > 0 ? contexts[0] : null);
        // Every record field is copied as a string: arrays take their Arrays.toString form such as
        // [a, b], nulls stay null, and entries without a key are skipped.
        c.first();
        do {
            Object v = c.getValue();
            if (c.getKey() != null) {
                m.put(c.getKey(), v instanceof Object[] ? Arrays.toString((Object[]) v) : v == null ? null : String.valueOf(v));
            }
        } while (c.next());
        c.destroy();
        try {
            // Any failure of the write reaches the caller wrapped as an AuditException.
            WmAuditingComponent.getAdministrator().write(logger, m);
        } catch (Exception e) {
            throw new AuditException(e);
        }
    }

    /** The records of a logger (see AbstractAuditLogger.getLogEntries). */
    public static IData[] getLog(String loggerName, int numLines, boolean reverse, String startDate, String endDate)
            throws AuditException {
        // An anonymous logger for the given name whose reads go straight to its audit reader, so
        // any named logger can be read without keeping an instance.
        return new AbstractAuditLogger(loggerName) {
            public IData[] getLogEntries(int n, boolean r, String s, String e) throws AuditException {
                return auditReader.readAuditEntries(n, r, s, e);
            }
        }.getLogEntries(numLines, reverse, startDate, endDate);
    }

    public static IData[] getAuditLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return getLog("Service Logger", numLines, reverse, startDate, endDate);
    }

    public static IData[] getAuditAssocLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return getLog("ServiceAssoc Logger", numLines, reverse, startDate, endDate);
    }

    public static IData[] getErrorLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        // The live error logger is used while it exists; otherwise a logger built by name reads
        // the stored entries. getSecurityLog does the same for the security logger.
        return errorLogger != null ? errorLogger.getLogEntries(numLines, reverse, startDate, endDate) : getLog("Error Logger", numLines, reverse, startDate, endDate);
    }

    public static IData[] getSessionLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return getLog("Session Logger", numLines, reverse, startDate, endDate);
    }

    public static IData[] getSecurityLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return securityLogger != null ? securityLogger.getLogEntries(numLines, reverse, startDate, endDate) : getLog("Security Logger", numLines, reverse, startDate, endDate);
    }

    public static IData[] getTxInLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return getLog("Guaranteed Delivery Inbound Logger", numLines, reverse, startDate, endDate);
    }

    public static IData[] getTxOutLog(int numLines, boolean reverse, String startDate, String endDate) throws AuditException {
        return getLog("Guaranteed Delivery Outbound Logger", numLines, reverse, startDate, endDate);
    }

    /** The link of the invoke chain that records service runs. */
    public static AuditLogManager getInstance() {
        return instance;
    }

    /** Stops recording. */
    public static void stop() {
        // Only drops the references: records already written stay, and every later call sees the
        // loggers absent until init runs again.
        errorLogger = null;
        securityLogger = null;
    }

    /**
     * Records the start, completion or failure of a service as its audit settings ask, when its
     * audit option is 1 (always) or 2 (as the top-level service).
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        int option = se.getAuditOption();
        AuditSettings settings = se.getAuditSettings();
        // Option 2 on a service called from another service has isTopService false, so nothing is
        // recorded; null settings turn auditing off whatever the option.
        boolean audit = settings != null && (option == 1 || (option == 2 && status.isTopService()));
        // The start record is written before the rest of the chain runs, so it exists even when
        // the service then fails.
        if (audit && settings.isStartAuditEnabled()) {
            serviceLog(se, "started");
        }
        try {
            // Passes control to the next link, so this link wraps every later link and the service
            // itself.
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } catch (ServerException | RuntimeException e) {
            // A thrown failure is recorded and rethrown unchanged, so the caller sees the same
            // exception and no completion record follows.
            if (audit && settings.isErrorAuditEnabled()) {
                serviceLog(se, "failed: " + e.getMessage());
            }
            throw e;
        }
        // Failures kept in the status instead of thrown are recorded here; a success is recorded
        // only when completion auditing is on.
        if (audit && status.getException() != null && settings.isErrorAuditEnabled()) {
            serviceLog(se, "failed: " + status.getException().getMessage());
        } else if (audit && status.getException() == null && settings.isCompleteAuditEnabled()) {
            serviceLog(se, "completed");
        }
    }

    /** Writes a record of the service's run to the service logger. */
    private static void serviceLog(BaseService se, String what) {
        // The debug line is written whether or not the record is published.
        JournalLogger.logDebugPlus(9999, 12, "service " + se.getNSName() + " " + what);
        // UserID is null when the invoke has no current user.
        publishRecord("com.wm.app.b2b.server.audit.type.ServiceRecordType",
                "ServiceName", se.getNSName().getFullName(),
                "Status", what,
                "UserID", InvokeState.getCurrentUser() == null ? null : InvokeState.getCurrentUser().getName());
    }

    /** Writes a record of the type with the fields (name, value, ...); a failure goes to the debug log. */
    private static void publishRecord(String recordType, Object... fields) {
        IData rec = IDataFactory.create(IAuditRuntime.RECORDTYPE_NAME, recordType);
        IDataCursor c = rec.getCursor();
        c.last();
        // Fields are name, value pairs placed after the record type key; a trailing name without a
        // value is dropped, so five arguments give two pairs.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            c.insertAfter((String) fields[i], fields[i + 1]);
        }
        c.destroy();
        try {
            // No context stack is passed, so the record's context, parent and root ids are null.
            publish(rec, null);
        } catch (AuditException e) {
            // A publishing failure is caught here and only logged, so it never reaches the service
            // being audited.
            JournalLogger.logDebugPlus(9999, 12, e.toString());
        }
    }

    /** The server id of audit records: host name and primary port. */
    public static String getHostAndPort() {
        String host;
        try {
            // An unresolvable local host becomes localhost, so the id always has a host part.
            host = Config.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        // The id is the host name, a colon, then the value Config gives for the watt.server.port
        // property.
        return host + ":" + Config.getProperty("5555", "watt.server.port");
    }

    /** Whether the licence covers the security log: the licence key holds the server's component. */
    public static boolean isSecurityLogLicensed() {
        return com.wm.app.b2b.server.lic.KeyInfo.getISComponentInfo().isComponentPresent();
    }

    /** Whether the licence covers guaranteed delivery, whose loggers the GD logs are. */
    public static boolean isGDLogLicensed() {
        return com.wm.app.b2b.server.lic.KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed();
    }

    /** Whether security events are being recorded: the security logger is running and switched on. */
    public static boolean isSecurityLogEnabled() {
        SecurityAuditLogger l = securityLogger;
        return l != null && l.isLoggerEnabled();
    }

    /**
     * Records a security event: its type (AUTHENTICATION, AUTHORIZATION, ...), the message id of
     * the security message bundle, the result (SUCCESS, FAILURE) and the message arguments.
     */
    public static void securityLog(String type, String msgId, String result, Object[] args) {
        // Returns before any bundle lookup or formatting while the security log is off.
        if (!isSecurityLogEnabled()) {
            return;
        }
        String message = msgId;
        try {
            // The message id is looked up in the bundle and formatted only when arguments are
            // given; a missing id leaves the id itself as the message, unformatted.
            message = ResourceBundle.getBundle("com.wm.resources.SecurityMsgBundle").getString(msgId);
            message = args == null ? message : MessageFormat.format(message, args);
        } catch (MissingResourceException e) {
            // the message id is the message
        }
        // Read again into a local because stop may have cleared the field since the enabled test.
        SecurityAuditLogger l = securityLogger;
        if (l != null) {
            l.writeLog(type, message, result);
        }
    }

    /** Records a security event with its message already formatted. */
    public static void securityLog(String type, String message, String result) {
        // The text is still tried as a bundle key first, but with no arguments it is never passed
        // through MessageFormat.
        securityLog(type, message, result, null);
    }

    /**
     * Records a session start (1), end (2) or expiry (64) with its user, name, calls and age.
     */
    public static void sessionLog(int type, String sessionId, String user, String name, int calls, long age) {
        // Returns when the error logger is absent, that is before init or after stop.
        if (errorLogger == null) {
            return;
        }
        publishRecord("com.wm.app.b2b.server.audit.type.SessionRecordType",
                "SessionState", String.valueOf(type),
                "UserID", user,
                "SessionName", name,
                "RPCs", String.valueOf(calls),
                "Age", String.valueOf(age),
                "SessionID", sessionId);
    }

    /** Records a server error, with the service running in this thread, if any. */
    public static void errorLog(Throwable t) {
        // The debug log gets every error, with or without audit logging.
        JournalLogger.logDebugPlus(9999, 1, Server.getErrorText(t));
        ErrorAuditLogger l = errorLogger;
        if (l != null) {
            InvokeState state = InvokeState.getCurrentState();
            Stack<?> running = state == null ? null : state.getCallStack();
            // The innermost running service is the top of the invoke's call stack; with no invoke
            // state or an empty stack the service name is null.
            Object svc = running == null || running.isEmpty() ? null : running.peek();
            l.writeLog(Server.getErrorText(t), t.toString(),
                    svc == null ? null : ((NSService) svc).getNSName().getFullName());
        }
    }

    public static void errorLog(String msg, Throwable t) {
        JournalLogger.logDebugPlus(9999, 1, msg + ": " + Server.getErrorText(t));
        ErrorAuditLogger l = errorLogger;
        if (l != null) {
            // The given message takes the second field, where the other form writes t.toString(),
            // and no service name is written.
            l.writeLog(Server.getErrorText(t), msg, null);
        }
    }
}
