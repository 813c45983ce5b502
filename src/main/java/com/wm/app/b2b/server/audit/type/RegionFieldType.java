/*
 * Defines the REGION audit field, which FedRampAuditFieldUtil appends to record types when the log
 * format is JSON.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class RegionFieldType extends AuditFieldType {
    public RegionFieldType() {
        super("REGION", 12, true, 256);
    }
}
