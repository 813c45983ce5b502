/*
 * Static helper that copies the five KerberosSettings fields into a new Values map keyed by the
 * bean's field names.
 */
package com.talrero.is.client.kerberos;

import com.wm.util.Values;

/**
 * Conversions of Kerberos settings to the Values form ports keep them in.
 */
public class KerberosUtil {

    public static Values getIDataKrbSettingsFromKerberosSettings(KerberosSettings s) {
        // A null settings object yields null, not an empty map.
        if (s == null) {
            return null;
        }
        Values v = new Values();
        v.put("jaasContext", s.getJaasContext());
        v.put("clientPrincipal", s.getClientPrincipal());
        v.put("clientPassword", s.getClientPassword());
        v.put("servicePrincipal", s.getServicePrincipal());
        v.put("servicePrincipalForm", s.getServicePrincipalForm());
        return v;
    }
}
