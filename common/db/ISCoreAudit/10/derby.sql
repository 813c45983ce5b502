-- ISCoreAudit, level 10: the audit records of the service, session, error and security loggers.
-- Column names are those of the record fields, so they are quoted to keep their case.

CREATE TABLE WMSERVICE (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64),
    "ServiceName" VARCHAR(512),
    "Status" VARCHAR(4000),
    "UserID" VARCHAR(256)
);

CREATE TABLE WMSESSION (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64),
    "SessionState" VARCHAR(16),
    "UserID" VARCHAR(256),
    "SessionName" VARCHAR(512),
    "RPCs" VARCHAR(32),
    "Age" VARCHAR(32),
    "SessionID" VARCHAR(128),
    "ClientApplication" VARCHAR(256)
);

CREATE TABLE WMERROR (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64),
    "ErrorMessage" VARCHAR(4000),
    "ErrStackTrace" CLOB,
    "ServiceName" VARCHAR(512),
    "ServiceStack" CLOB,
    "REGION" VARCHAR(256),
    "CLOUD_PROVIDER" VARCHAR(256)
);

CREATE TABLE WMSECURITY (
    "AuditTimestamp" BIGINT NOT NULL,
    "ServerID" VARCHAR(256),
    "ContextID" VARCHAR(64),
    "ParentContextID" VARCHAR(64),
    "RootContextID" VARCHAR(64),
    "ClientID" VARCHAR(256),
    "UserID" VARCHAR(256),
    "TYPE" VARCHAR(64),
    "MESSAGE" VARCHAR(4000),
    "RESULT" VARCHAR(32),
    "ClientApplication" VARCHAR(256),
    "ServiceName" VARCHAR(512),
    "RequestSize" VARCHAR(32),
    "UserRoles" VARCHAR(256),
    "ClientCountry" VARCHAR(32),
    "REGION" VARCHAR(256),
    "CLOUD_PROVIDER" VARCHAR(256)
);
