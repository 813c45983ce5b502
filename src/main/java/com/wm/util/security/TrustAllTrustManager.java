/*
 * Accepts any peer: both check methods return without throwing, which is how an X509TrustManager
 * signals acceptance, and no issuers are advertised.
 */
package com.wm.util.security;

import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate: only for talking to a development server on this machine.
 */
public class TrustAllTrustManager implements X509TrustManager {

    public static TrustManager[] getTrustManagers() {
        // Array form, as SSLContext.init takes it.
        return new TrustManager[] { new TrustAllTrustManager() };
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
