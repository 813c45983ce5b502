package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

/**
 * Front of the audit loggers (security, session and error records). While no audit logger is
 * started, records are not kept: the security log reports itself disabled, and errors go to the
 * server log only.
 */
public class AuditLogManager
{
    private static volatile boolean securityLogEnabled = false;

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
