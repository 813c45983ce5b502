// Stand-in for the maker's auditing library: an audit record type, its name and its fields.
package com.talrero.sc.auditing.api;

public abstract class WmAuditRecordType {
    private final String name;
    private final IWmAuditFieldType[] fields;

    protected WmAuditRecordType(String name, IWmAuditFieldType[] fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public IWmAuditFieldType[] getFields() {
        return fields;
    }
}
