/*
 * Defines the ClientCountry audit field, which SecurityRecordType looks up by this class name.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ClientCountryFieldType extends AuditFieldType {
    public ClientCountryFieldType() {
        super("ClientCountry", 12, true, 32);
    }
}
