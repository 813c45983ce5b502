package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.lang.ns.AuditSettings;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * Front of the audit loggers (security, session and error records). While no audit logger is
 * started, records are not kept: the security log reports itself disabled, and errors go to the
 * server log only.
 */
public class AuditLogManager implements InvokeChainProcessor
{
    private static volatile boolean securityLogEnabled = false;

    private static final AuditLogManager instance = new AuditLogManager();

    /** The link of the invoke chain that records service runs. */
    public static AuditLogManager getInstance() {
        return instance;
    }

    /** Stops recording. */
    public static void stop() {
        securityLogEnabled = false;
    }

    /**
     * Records the start, completion or failure of a service as its audit settings ask, when its
     * audit option is 2 (always) or 1 (as the top-level service).
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        int option = se.getAuditOption();
        AuditSettings settings = se.getAuditSettings();
        boolean audit = settings != null && (option == 2 || (option == 1 && status.isTopService()));
        if (audit && settings.isStartAuditEnabled()) {
            serviceLog(se, "started");
        }
        try {
            if (chain.hasNext()) {
                ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
            }
        } catch (ServerException | RuntimeException e) {
            if (audit && settings.isErrorAuditEnabled()) {
                serviceLog(se, "failed: " + e.getMessage());
            }
            throw e;
        }
        if (audit && status.getException() != null && settings.isErrorAuditEnabled()) {
            serviceLog(se, "failed: " + status.getException().getMessage());
        } else if (audit && status.getException() == null && settings.isCompleteAuditEnabled()) {
            serviceLog(se, "completed");
        }
    }

    private static void serviceLog(BaseService se, String what) {
        JournalLogger.logDebugPlus(9999, 12, "service " + se.getNSName() + " " + what);
    }

    /** Whether the licence covers the security log: the licence key holds the server's component. */
    public static boolean isSecurityLogLicensed() {
        return com.wm.app.b2b.server.lic.KeyInfo.getISComponentInfo().isComponentPresent();
    }

    /** Whether the licence covers guaranteed delivery, whose loggers the GD logs are. */
    public static boolean isGDLogLicensed() {
        return com.wm.app.b2b.server.lic.KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed();
    }

    /** Whether security events are being recorded. */
    public static boolean isSecurityLogEnabled() {
        return securityLogEnabled;
    }

    /**
     * Records a security event: its type (AUTHENTICATION, AUTHORIZATION, ...), the message id of
     * the security message bundle, the result (SUCCESS, FAILURE) and the message arguments.
     */
    public static void securityLog(String type, String msgId, String result, Object[] args) {
        if (!securityLogEnabled) {
            return;
        }
        JournalLogger.logDebugPlus(9999, 12, type + " " + msgId + " " + result + " " + java.util.Arrays.toString(args));
    }

    /** Records a security event with its message already formatted. */
    public static void securityLog(String type, String message, String result) {
        securityLog(type, message, result, null);
    }

    /**
     * Records a session start (1), end (2) or expiry (64) with its user, name, calls and age.
     */
    public static void sessionLog(int type, String sessionId, String user, String name, int calls, long age) {
        // no session logger is started
    }

    /** Records a server error. */
    public static void errorLog(Throwable t) {
        JournalLogger.logDebugPlus(9999, 1, Server.getErrorText(t));
    }

    public static void errorLog(String msg, Throwable t) {
        JournalLogger.logDebugPlus(9999, 1, msg + ": " + Server.getErrorText(t));
    }
}
