/*
 * Holds one OpenID Connect provider's configuration, read once in the constructor from a settings
 * IData into package-private fields. Other classes in com.talrero.is.oidc can read those fields
 * directly. The settings object itself is kept: storeClientSecret moves a clear secret out of it
 * into the password store, and getAsData returns a deep copy with the userReferencesUserInfo flag
 * added, which is what the store writes back. One IdProviderCommunicator is created lazily per
 * provider and then reused.
 */
package com.talrero.is.oidc;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.IOException;

/**
 * An OpenID Connect provider the server sends users of "idProvider" ports to: the provider's
 * endpoints and metadata (named as in its discovery document) and the server's settings for it.
 */
public class IdProvider {

    /**
     * These fields have no access modifier, so any class in the same package can read or set them
     * without the getters.
     */
    String name;
    String issuer;
    String authorization_endpoint;
    String token_endpoint;
    String userinfo_endpoint;
    String jwks_uri;
    /**
     * Never null after construction, unlike acr_values_supported, uiLocales and claimsLocales,
     * which stay null when absent.
     */
    String[] scopes_supported;
    String[] acr_values_supported;
    String token_endpoint_auth_method;

    /**
     * Client credentials and key aliases; only clientSecretPassmanAlias gets a default, so the
     * others may be null.
     */
    String clientId;
    String clientSecretPassmanAlias;
    String trustStoreAlias;
    String signedKeyStoreAlias;
    String signedKeyAlias;
    String private_key_jwt_keystore_alias;
    String private_key_jwt_key_alias;
    String private_key_jwt_truststore_alias;
    String private_key_jwt_truststore_key_alias;

    /** 0 authorization code flow, 1 implicit flow. */
    int oidcFlow;
    String display;
    String prompt;
    /**
     * 0 when the settings give no maxAge.
     */
    long maxAge;
    String[] uiLocales;
    String[] claimsLocales;
    String acr_values;
    /**
     * Defaults to -1 when no minimum is configured; the constructor assigns it again from the
     * settings with the same default.
     */
    int minimumACR = -1;
    /** Host and port, and path, the provider redirects users back to; empty for this server's. */
    String redirectionEndpointHostAndPort;
    String redirectionEndpointURI;
    /** The encoded redirection endpoint, once built by the communicator. */
    String redirectionEndpoint;
    /**
     * Defaults to false and is the only value getAsData adds on top of the settings.
     */
    private boolean userReferencesUserInfo;

    /**
     * Created on first getCommunicator call and guarded by that method's lock.
     */
    private IdProviderCommunicator communicator;

    /** The settings the provider was made from. */
    private final IData settings;

    public IdProvider(String name, IData settings) {
        this.name = name;
        this.settings = settings;
        // Keys missing from the settings come back null unless a default is given below.
        IDataMap m = new IDataMap(settings);
        issuer = m.getAsString("issuer");
        authorization_endpoint = m.getAsString("authorization_endpoint");
        token_endpoint = m.getAsString("token_endpoint");
        userinfo_endpoint = m.getAsString("userinfo_endpoint");
        jwks_uri = m.getAsString("jwks_uri");
        scopes_supported = m.getAsStringArray("scopes_supported");
        // An absent list becomes empty so callers can iterate without a null check.
        if (scopes_supported == null) {
            scopes_supported = new String[0];
        }
        acr_values_supported = m.getAsStringArray("acr_values_supported");
        token_endpoint_auth_method = m.getAsString("token_endpoint_auth_method");
        clientId = m.getAsString("clientId");
        // Without a configured alias, a provider named "corp" uses "oidc.corp.clientSecret".
        clientSecretPassmanAlias = m.getAsString("clientSecretPassmanAlias", "oidc." + name + ".clientSecret");
        trustStoreAlias = m.getAsString("trustStoreAlias");
        signedKeyStoreAlias = m.getAsString("signedKeyStoreAlias");
        signedKeyAlias = m.getAsString("signedKeyAlias");
        private_key_jwt_keystore_alias = m.getAsString("private_key_jwt_keystore_alias");
        private_key_jwt_key_alias = m.getAsString("private_key_jwt_key_alias");
        private_key_jwt_truststore_alias = m.getAsString("private_key_jwt_truststore_alias");
        private_key_jwt_truststore_key_alias = m.getAsString("private_key_jwt_truststore_key_alias");
        // 0 unless the settings say otherwise, which the field comment reads as the authorization
        // code flow.
        oidcFlow = m.getAsInteger("oidcFlow", 0);
        display = m.getAsString("display");
        prompt = m.getAsString("prompt");
        maxAge = m.getAsLong("maxAge", 0L);
        uiLocales = m.getAsStringArray("uiLocales");
        claimsLocales = m.getAsStringArray("claimsLocales");
        acr_values = m.getAsString("acr_values");
        minimumACR = m.getAsInteger("minimumACR", -1);
        redirectionEndpointHostAndPort = m.getAsString("redirectionEndpointHostAndPort");
        redirectionEndpointURI = m.getAsString("redirectionEndpointURI");
        userReferencesUserInfo = m.getAsBoolean("userReferencesUserInfo", false);
    }

    /** The settings the provider was made from, with whether users reference its userinfo claims: what the store saves. */
    public IData getAsData() throws IOException {
        // Deep cloning leaves the kept settings without the added flag, which is written as the
        // string "true" or "false".
        IDataMap m = new IDataMap(IDataUtil.deepClone(settings));
        m.put("userReferencesUserInfo", String.valueOf(userReferencesUserInfo));
        return m.getIData();
    }

    /**
     * Moves a clear clientSecret of the settings into the password store under the provider's
     * alias; true if there was one.
     */
    public boolean storeClientSecret() throws PasswordManagerException {
        IDataMap m = new IDataMap(settings);
        String secret = m.getAsString("clientSecret");
        // Without a clientSecret key nothing is saved, and false tells the caller there is nothing
        // to rewrite.
        if (secret == null) {
            return false;
        }
        // The secret is saved before it is removed, so a failing save throws and leaves the secret
        // in the settings.
        OpenIDPasswordHelper.savePassword(clientSecretPassmanAlias, secret);
        m.remove("clientSecret");
        return true;
    }

    /**
     * Synchronized so concurrent first callers share one communicator; it is built with this
     * provider and never replaced.
     */
    public synchronized IdProviderCommunicator getCommunicator() {
        if (communicator == null) {
            communicator = new IdProviderCommunicator(this);
        }
        return communicator;
    }

    public String getName() {
        return name;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getTokenEndpoint() {
        return token_endpoint;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecretPassmanAlias() {
        return clientSecretPassmanAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    public String getSignedKeyStoreAlias() {
        return signedKeyStoreAlias;
    }

    public String getSignedKeyAlias() {
        return signedKeyAlias;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public String[] getAcr_values_supported() {
        return acr_values_supported;
    }

    public String getRedirectionEndpointHostAndPort() {
        return redirectionEndpointHostAndPort;
    }

    public String getRedirectionEndpointURI() {
        return redirectionEndpointURI;
    }

    public boolean userReferencesUserInfo() {
        return userReferencesUserInfo;
    }

    /**
     * Changes only this object; the new value reaches storage only through a later getAsData and
     * write.
     */
    public void setUserReferencesUserInfo(boolean references) {
        this.userReferencesUserInfo = references;
    }
}
