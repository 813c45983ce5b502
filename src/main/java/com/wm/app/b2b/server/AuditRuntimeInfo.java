package com.wm.app.b2b.server;

/**
 * Audit state of one top-level invoke: the error, if any, that audit logging met.
 */
public class AuditRuntimeInfo {

    private Throwable auditLoggingError;

    public Throwable getAuditLoggingError() {
        return auditLoggingError;
    }

    public void setAuditLoggingError(Throwable error) {
        this.auditLoggingError = error;
    }
}
