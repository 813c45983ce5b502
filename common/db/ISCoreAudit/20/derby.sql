-- ISCoreAudit, level 20: the audit records of the service association and the guaranteed delivery
-- inbound and outbound loggers, each table named by its record type.

CREATE TABLE WMSERVICEASSOC (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64)
);

CREATE TABLE WMTXIN (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64)
);

CREATE TABLE WMTXOUT (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64)
);
