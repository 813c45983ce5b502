/*
 * Immutable holder of one Kerberos alias that converts between three forms: six string fields, an
 * IData record with six fixed keys, and a KerberosSettings object. The IData constructor and
 * getIData use the same keys, so a record written by getIData reads back into the same field
 * values.
 */
package com.talrero.is.client.kerberos;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A named set of Kerberos settings (config/security/kerberos/kerberos_aliases.cnf).
 */
public class KerberosAlias {

    private final String aliasName;
    private final String jaasContext;
    private final String principalName;
    private final String principalPassword;
    private final String servicePrincipalName;
    private final String servicePrincipalNameFormat;

    public KerberosAlias(String aliasName, String jaasContext, String principalName, String principalPassword,
            String servicePrincipalName, String servicePrincipalNameFormat) {
        this.aliasName = aliasName;
        this.jaasContext = jaasContext;
        this.principalName = principalName;
        this.principalPassword = principalPassword;
        this.servicePrincipalName = servicePrincipalName;
        this.servicePrincipalNameFormat = servicePrincipalNameFormat;
    }

    /**
     * Each field takes the string found under its key in the record.
     */
    public KerberosAlias(IData data) {
        IDataCursor c = data.getCursor();
        aliasName = IDataUtil.getString(c, "KrbAliasName");
        jaasContext = IDataUtil.getString(c, "JaasContext");
        principalName = IDataUtil.getString(c, "PrincipalName");
        principalPassword = IDataUtil.getString(c, "PrincipalPassword");
        servicePrincipalName = IDataUtil.getString(c, "ServicePrincipalName");
        servicePrincipalNameFormat = IDataUtil.getString(c, "ServicePrincipalNameFormat");
        // The cursor is destroyed once all six keys are read; the IData itself is not kept.
        c.destroy();
    }

    public String getAliasName()                  { return aliasName;}
    public String getJaasContext()                { return jaasContext;}
    public String getPrincipalName()              { return principalName;}
    public String getPrincipalPassword()          { return principalPassword;}
    public String getServicePrincipalName()       { return servicePrincipalName;}
    public String getServicePrincipalNameFormat() { return servicePrincipalNameFormat;}

    /**
     * Builds a new IData on each call, using the keys the IData constructor reads and including
     * the principal password as stored.
     */
    public IData getIData() {
        return IDataFactory.create(new Object[][] {
            {"KrbAliasName", aliasName},
            {"JaasContext", jaasContext},
            {"PrincipalName", principalName},
            {"PrincipalPassword", principalPassword},
            {"ServicePrincipalName", servicePrincipalName},
            {"ServicePrincipalNameFormat", servicePrincipalNameFormat}});
    }

    /** The alias as the Kerberos settings of a call. */
    public KerberosSettings getKerberosSettings() {
        // Field names differ between the two forms: principalName becomes the client principal,
        // and servicePrincipalNameFormat becomes the service principal form. A new settings object
        // is built on each call, so changing it leaves the alias untouched.
        KerberosSettings s = new KerberosSettings();
        s.setJaasContext(jaasContext);
        s.setClientPrincipal(principalName);
        s.setClientPassword(principalPassword);
        s.setServicePrincipal(servicePrincipalName);
        s.setServicePrincipalForm(servicePrincipalNameFormat);
        return s;
    }
}
