// Stand-in for the maker's auditing library: the known audit field types by class name.
package com.talrero.sc.auditing.api;

public interface IWmAuditTypeManager {
    IWmAuditFieldType getAuditFieldType(String className);
}
