package com.wm.app.b2b.server.ldap.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the LDAP directory configurations.
 */
public class LDAPBundle extends B2BListResourceBundle {

    public static final String LDAP_E_NOLUM = "45";

    protected Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {LDAP_E_NOLUM, "An LDAP directory needs a provider URL."},
        {"46", "The default group {0} of the LDAP directory does not exist."},
    };
}
