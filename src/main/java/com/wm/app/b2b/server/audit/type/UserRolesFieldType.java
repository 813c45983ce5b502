package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class UserRolesFieldType extends AuditFieldType {
    public UserRolesFieldType() {
        // Audit field named UserRoles, used by the security record type.
        super("UserRoles", 12, true, 256);
    }


}
