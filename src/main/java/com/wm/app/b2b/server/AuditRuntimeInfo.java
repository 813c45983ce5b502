/*
 * Keeps, for one invoke, two stacks of context ids, one of the services running and one of those
 * already audited, plus the node and service it was made for and any error met while logging. Ids
 * come from random UUIDs or from the caller; publishAudit passes a snapshot of the running stack
 * to AuditLogManager.publish, which takes its innermost, parent and outermost ids for the record.
 * All stack access is synchronized on the instance, and the stack getters return array copies, so
 * callers cannot change the stacks through them.
 */
package com.wm.app.b2b.server;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.data.IData;
import com.wm.lang.ns.AuditableNSNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Audit state of one top-level invoke: the error, if any, that audit logging met.
 */
public class AuditRuntimeInfo implements IAuditRuntime {

    /** The audit context ids of the running services, innermost last, and those already audited. */
    private ArrayList<String> contexts = new ArrayList<String>();
    /**
     * Filled only through the audited push and set methods; both lists treat their end as the top.
     */
    private ArrayList<String> audited = new ArrayList<String>();

    private Throwable auditLoggingError;

    private AuditableNSNode auditNode;

    private BaseService service;

    /** The audit state of an invoke of the service made on behalf of a node (an event trigger). */
    public static AuditRuntimeInfo createAuditRuntimeInfo(AuditableNSNode auditNode, BaseService service) {
        // Instances made by the plain constructor keep a null node and service.
        AuditRuntimeInfo info = new AuditRuntimeInfo();
        info.auditNode = auditNode;
        info.service = service;
        return info;
    }

    public AuditableNSNode getAuditNode() {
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

    public void publishAudit(IData auditRecord) throws AuditException {
        AuditLogManager.publish(auditRecord, getContextStack());
    }

    /**
     * The flag changes nothing here; every overload ends in the single-record form.
     */
    public void publishAudit(IData auditRecord, boolean flag) throws AuditException {
        publishAudit(auditRecord);
    }

    public void publishAudit(IData[] auditRecords) throws AuditException {
        // Records are published one by one; an exception from one stops those after it.
        for (IData r : auditRecords) {
            publishAudit(r);
        }
    }

    public void publishAudit(IData[] auditRecords, boolean flag) throws AuditException {
        publishAudit(auditRecords);
    }

    public void publishAudit(IData auditRecord, IData[] relatedRecords) throws AuditException {
        publishAudit(auditRecord);
        // Related records follow the main record, each with the same context ids.
        if (relatedRecords != null) {
            publishAudit(relatedRecords);
        }
    }

    public void publishAudit(IData auditRecord, IData[] relatedRecords, boolean flag) throws AuditException {
        publishAudit(auditRecord, relatedRecords);
    }

    public synchronized String pushContext() {
        // A random UUID string, so getContextStackAsUUIDs can parse it back.
        String id = generateContextId();
        contexts.add(id);
        return id;
    }

    public synchronized void pushContext(String contextId) {
        contexts.add(contextId);
    }

    public synchronized String popContext() {
        // Popping an empty stack returns null instead of throwing.
        return contexts.isEmpty() ? null : contexts.remove(contexts.size() - 1);
    }

    public synchronized String[] getContextStack() {
        return contexts.toArray(new String[0]);
    }

    public synchronized UUID[] getContextStackAsUUIDs() {
        UUID[] ids = new UUID[contexts.size()];
        for (int i = 0; i < ids.length; i++) {
            // Every id must be in UUID string form; an id pushed through pushContext(String) in
            // another form makes UUID.fromString throw IllegalArgumentException.
            ids[i] = UUID.fromString(contexts.get(i));
        }
        return ids;
    }

    public synchronized void setContextStack(String[] contextIds) {
        // The array is copied into a new list, so later writes to the array do not reach the
        // stack.
        contexts = new ArrayList<String>(Arrays.asList(contextIds));
    }

    public synchronized String[] getAuditedContextStack() {
        return audited.toArray(new String[0]);
    }

    public synchronized void setAuditedContextStack(String[] contextIds) {
        audited = new ArrayList<String>(Arrays.asList(contextIds));
    }

    public String convertContextId(String contextId) {
        return contextId;
    }

    public String generateContextId() {
        return UUID.randomUUID().toString();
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
        // Both lists are copied so the clone and the original push and pop independently; node,
        // service and error are shared references.
        AuditRuntimeInfo c = new AuditRuntimeInfo();
        c.auditLoggingError = auditLoggingError;
        c.auditNode = auditNode;
        c.service = service;
        c.contexts = new ArrayList<String>(contexts);
        c.audited = new ArrayList<String>(audited);
        return c;
    }
}
