package com.wm.app.b2b.server;

/**
 * Audit state of one top-level invoke: the error, if any, that audit logging met.
 */
public class AuditRuntimeInfo implements com.wm.app.audit.IAuditRuntime {

    /** The audit context ids of the running services, innermost last, and those already audited. */
    private java.util.ArrayList<String> contexts = new java.util.ArrayList<String>();
    private java.util.ArrayList<String> audited = new java.util.ArrayList<String>();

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

    public void publishAudit(com.wm.data.IData auditRecord) throws com.wm.app.audit.AuditException {
        AuditLogManager.publish(auditRecord, getContextStack());
    }

    public void publishAudit(com.wm.data.IData auditRecord, boolean flag) throws com.wm.app.audit.AuditException {
        publishAudit(auditRecord);
    }

    public void publishAudit(com.wm.data.IData[] auditRecords) throws com.wm.app.audit.AuditException {
        for (com.wm.data.IData r : auditRecords) {
            publishAudit(r);
        }
    }

    public void publishAudit(com.wm.data.IData[] auditRecords, boolean flag) throws com.wm.app.audit.AuditException {
        publishAudit(auditRecords);
    }

    public void publishAudit(com.wm.data.IData auditRecord, com.wm.data.IData[] relatedRecords) throws com.wm.app.audit.AuditException {
        publishAudit(auditRecord);
        if (relatedRecords != null) {
            publishAudit(relatedRecords);
        }
    }

    public void publishAudit(com.wm.data.IData auditRecord, com.wm.data.IData[] relatedRecords, boolean flag) throws com.wm.app.audit.AuditException {
        publishAudit(auditRecord, relatedRecords);
    }

    public synchronized String pushContext() {
        String id = generateContextId();
        contexts.add(id);
        return id;
    }

    public synchronized void pushContext(String contextId) {
        contexts.add(contextId);
    }

    public synchronized String popContext() {
        return contexts.isEmpty() ? null : contexts.remove(contexts.size() - 1);
    }

    public synchronized String[] getContextStack() {
        return contexts.toArray(new String[0]);
    }

    public synchronized java.util.UUID[] getContextStackAsUUIDs() {
        java.util.UUID[] ids = new java.util.UUID[contexts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = java.util.UUID.fromString(contexts.get(i));
        }
        return ids;
    }

    public synchronized void setContextStack(String[] contextIds) {
        contexts = new java.util.ArrayList<String>(java.util.Arrays.asList(contextIds));
    }

    public synchronized String[] getAuditedContextStack() {
        return audited.toArray(new String[0]);
    }

    public synchronized void setAuditedContextStack(String[] contextIds) {
        audited = new java.util.ArrayList<String>(java.util.Arrays.asList(contextIds));
    }

    public String convertContextId(String contextId) {
        return contextId;
    }

    public String generateContextId() {
        return java.util.UUID.randomUUID().toString();
    }

    public synchronized String getCurrentAuditedContextId() {
        return audited.isEmpty() ? null : audited.get(audited.size() - 1);
    }

    public synchronized void pushAuditedContext(String contextId) {
        audited.add(contextId);
    }

    public synchronized String popAuditedContext() {
        return audited.isEmpty() ? null : audited.remove(audited.size() - 1);
    }

    public synchronized Object clone() {
        AuditRuntimeInfo c = new AuditRuntimeInfo();
        c.auditLoggingError = auditLoggingError;
        c.auditNode = auditNode;
        c.service = service;
        c.contexts = new java.util.ArrayList<String>(contexts);
        c.audited = new java.util.ArrayList<String>(audited);
        return c;
    }
}
