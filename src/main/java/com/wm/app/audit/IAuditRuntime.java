/*
 * Declares the audit runtime contract, which has two groups of methods. One group publishes IData
 * audit records: a single record, an array of records, or one record with related records, and
 * each form also has a variant with a boolean flag. The other group manages two stacks of context
 * IDs, a plain stack and a separate audited stack, and can generate and convert context IDs. The
 * string constants give the audit field names, such as the timestamp and the context, parent and
 * root IDs.
 */
package com.wm.app.audit;

import com.wm.data.IData;

import java.util.UUID;

public abstract interface IAuditRuntime
{
  public static final String RECORDTYPE_NAME = "AuditRecordType";
  /** @deprecated */
  @Deprecated
  public static final String SCHEMA_NAME = "AuditSchemaName";
  /** @deprecated */
  @Deprecated
  public static final String SCHEMA_VERSION = "AuditSchemaVersion";
  public static final String TIMESTAMP = "AuditTimestamp";
  public static final String CONTEXT_ID = "ContextID";
  public static final String PARENT_ID = "ParentContextID";
  public static final String ROOTCTX_ID = "RootContextID";

  public abstract void publishAudit(IData auditRecord)
    throws AuditException;

  public abstract void publishAudit(IData auditRecord, boolean flag)
    throws AuditException;

  public abstract void publishAudit(IData[] auditRecords)
    throws AuditException;

  public abstract void publishAudit(IData[] auditRecords, boolean flag)
    throws AuditException;

  public abstract void publishAudit(IData auditRecord, IData[] relatedRecords)
    throws AuditException;

  public abstract void publishAudit(IData auditRecord, IData[] relatedRecords, boolean flag)
    throws AuditException;

  /**
   * Each stack has its own push and pop pair: pushContext with popContext, and pushAuditedContext
   * with popAuditedContext. Each stack can also be read or replaced as a whole as a String array.
   */
  public abstract String pushContext();

  public abstract void pushContext(String contextId);

  public abstract String popContext();

  public abstract String[] getContextStack();

  public abstract UUID[] getContextStackAsUUIDs();

  public abstract void setContextStack(String[] contextIds);

  public abstract String[] getAuditedContextStack();

  public abstract void setAuditedContextStack(String[] _contextIDs);

  public abstract String convertContextId(String contextId);

  public abstract String generateContextId();

  public abstract String getCurrentAuditedContextId();

  public abstract void pushAuditedContext(String _contextID);

  public abstract String popAuditedContext();

  /**
   * Redeclaring clone as public abstract forces every implementation to expose a public copy
   * method, unlike the protected clone inherited from Object.
   */
  public abstract Object clone();
}
