/*
 * Defines the CLOUD_PROVIDER audit field, which FedRampAuditFieldUtil appends to record types when
 * the log format is JSON.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class CloudProviderFieldType extends AuditFieldType {
    public CloudProviderFieldType() {
        super("CLOUD_PROVIDER", 12, true, 256);
    }
}
