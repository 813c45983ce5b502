// Stand-in for the maker's auditing library: a field of an audit record type.
package com.talrero.sc.auditing.api;

public interface IWmAuditFieldType {
    String getName();

    int getType();

    boolean isNullable();

    int getMaxLength();
}
