/*
 * Holds the values a subclass extracts from one SAML object in process(), for callers to check
 * trust and time validity afterwards. Signature checking is left to subclasses, in one throwing
 * form and one boolean form, while the time-window check is shared. Fields are plain getter and
 * setter pairs with no validation.
 */
package com.wm.app.b2b.server.auth.saml;

import java.security.cert.X509Certificate;

import javax.security.auth.login.LoginException;

/**
 * What the server reads out of a SAML assertion: who it names, how the subject is confirmed,
 * its validity window and issuer, and one chosen attribute. Subclasses fill it in process().
 */
public abstract class SAMLInfo {

    /** subject confirmation methods: holder of key, sender vouches, bearer */
    public enum METHOD { HOK, SV, BEARER }

    /**
     * The parsed SAML object as passed in, typed loosely so that each subclass casts it to the
     * form it handles.
     */
    protected Object samlObject;

    private String issuerName;
    private String assertionID;
    private boolean signed;
    private Long issueInstant;
    /**
     * notBefore and notOnOrAfter are compared with epoch milliseconds from
     * System.currentTimeMillis(); null means no bound on that side.
     */
    private Long notBefore;
    private Long notOnOrAfter;
    private String confirmationMethod;
    private METHOD methodType;
    private String nameQualifier;
    private String nameIdFormat;
    private String username;
    private X509Certificate[] certs;
    private String attribName;
    private String attribValue;
    /**
     * A subclass can record a processing failure here instead of throwing; SamlSSOLoginModule
     * rethrows it after process().
     */
    private Exception exception;

    /**
     * Only keeps the object; nothing is read from it until process() runs.
     */
    protected SAMLInfo(Object samlObject) throws LoginException {
        this.samlObject = samlObject;
    }

    public abstract void process() throws LoginException;

    /** Checks the assertion's signature against a certificate of a trust store; throws when it fails. */
    public abstract void verify(String truststoreAlias, String certAlias) throws Exception;

    /** Whether the assertion was signed by the trusted certificate. */
    public abstract boolean verifyTrust(String truststoreAlias, String certAlias) throws Exception;

    public String getIssuerName()                  { return issuerName;}
    public void setIssuerName(String v)            { issuerName = v;}
    public String getAssertionID()                 { return assertionID;}
    public void setAssertionID(String v)           { assertionID = v;}
    public boolean isSigned()                      { return signed;}
    public void setSigned(boolean v)               { signed = v;}
    public Long getIssueInstant()                  { return issueInstant;}
    public void setIssueInstant(Long v)            { issueInstant = v;}
    public Long getNotBefore()                     { return notBefore;}
    public void setNotBefore(Long v)               { notBefore = v;}
    public Long getNotOnOrAfter()                  { return notOnOrAfter;}
    public void setNotOnOrAfter(Long v)            { notOnOrAfter = v;}
    public String getConfirmationMethod()          { return confirmationMethod;}
    public void setConfirmationMethod(String v)    { confirmationMethod = v;}
    public METHOD getMethodType()                  { return methodType;}
    public void setMethodType(METHOD v)            { methodType = v;}
    public String getNameQualifier()               { return nameQualifier;}
    public void setNameQualifier(String v)         { nameQualifier = v;}
    public String getNameIdFormat()                { return nameIdFormat;}
    public void setNameIdFormat(String v)          { nameIdFormat = v;}
    public String getUsername()                    { return username;}
    public void setUsername(String v)              { username = v;}
    public X509Certificate[] getCerts()            { return certs;}
    /**
     * The array is kept as given, not copied.
     */
    public void setCerts(X509Certificate[] v)      { certs = v;}
    public String getAttribName()                  { return attribName;}
    public void setAttribName(String v)            { attribName = v;}
    public String getAttribValue()                 { return attribValue;}
    public void setAttribValue(String v)           { attribValue = v;}
    public Exception getException()                { return exception;}
    public void setException(Exception v)          { exception = v;}

    /** True while now lies in the assertion's validity window. */
    public boolean isTimeValid(long now) {
        // With notBefore 100 and notOnOrAfter 200, times 100 and 199 are valid, while 99 and 200
        // are not.
        return (notBefore == null || now >= notBefore) && (notOnOrAfter == null || now < notOnOrAfter);
    }
}
