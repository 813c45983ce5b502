package com.wm.app.b2b.server;

/**
 * Audit state of one top-level invoke: the error, if any, that audit logging met.
 */
public class AuditRuntimeInfo {

    private Throwable auditLoggingError;

    private com.wm.lang.ns.AuditableNSNode auditNode;

    private BaseService service;

    /** The audit state of an invoke of the service made on behalf of a node (an event trigger). */
    public static AuditRuntimeInfo createAuditRuntimeInfo(com.wm.lang.ns.AuditableNSNode auditNode, BaseService service) {
        AuditRuntimeInfo info = new AuditRuntimeInfo();
        info.auditNode = auditNode;
        info.service = service;
        return info;
    }

    public com.wm.lang.ns.AuditableNSNode getAuditNode() {
        return auditNode;
    }

    public BaseService getService() {
        return service;
    }

    public Throwable getAuditLoggingError() {
        return auditLoggingError;
    }

    public void setAuditLoggingError(Throwable error) {
        this.auditLoggingError = error;
    }
}
