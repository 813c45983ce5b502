/*
 * Mutable bean of five strings with plain getters and setters and no checks; every field starts
 * null. KerberosAlias fills it, and KerberosUtil copies it into a Values map under the same field
 * names.
 */
package com.talrero.is.client.kerberos;

/**
 * Kerberos settings of a port or an outbound call: the JAAS context to log in with, the
 * client principal and its password, and the service principal with its name form
 * ("username" or "hostbased").
 */
public class KerberosSettings {

    private String jaasContext;
    private String clientPrincipal;
    private String clientPassword;
    private String servicePrincipal;
    /**
     * Stored as given; no check here limits it to the two forms named above.
     */
    private String servicePrincipalForm;

    public String getJaasContext()                 { return jaasContext;}
    public void setJaasContext(String v)           { jaasContext = v;}
    public String getClientPrincipal()             { return clientPrincipal;}
    public void setClientPrincipal(String v)       { clientPrincipal = v;}
    public String getClientPassword()              { return clientPassword;}
    public void setClientPassword(String v)        { clientPassword = v;}
    public String getServicePrincipal()            { return servicePrincipal;}
    public void setServicePrincipal(String v)      { servicePrincipal = v;}
    public String getServicePrincipalForm()        { return servicePrincipalForm;}
    public void setServicePrincipalForm(String v)  { servicePrincipalForm = v;}
}
