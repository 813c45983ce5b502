/*
 * Gives static access to stores through the ISKeyStoreManager singleton, and to password managers
 * through OutboundPasswordAdministrator. Every store read loads the store file again, so callers
 * wanting several entries should keep the returned KeyStore. KeyStoreException is wrapped in
 * ServerException.
 */
package com.wm.security.keystore;

import com.talrero.sc.security.passman.PasswordManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.util.ServerException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reading of configured key stores and trust stores by alias.
 */
public class ISKeyStoreAccessorUtil {

    /** The password store that holds the key store passwords of the server. */
    public static PasswordManager getKeystorePasswordManager() {
        return OutboundPasswordAdministrator.getPassMan();
    }

    /** The password store of a package, or of the server for none. */
    public static PasswordManager getKeystorePasswordManager(String pkgName) {
        if (pkgName == null) {
            return getKeystorePasswordManager();
        }
        // Any failure to get the package's manager, not only a missing package, falls back to the
        // server's manager.
        try {
            return OutboundPasswordAdministrator.getPkgPassMan(pkgName);
        } catch (Exception e) {
            return getKeystorePasswordManager();
        }
    }

    public static KeyStore getKeyStore(String alias) throws ServerException {
        return ISKeyStoreManager.getInstance().getKeyStore(alias);
    }

    /** The certificate of an entry of a key store or, failing that, of a trust store. */
    public static X509Certificate getCertifcate(String storeAlias, String certAlias) throws ServerException {
        ISKeyStoreManager m = ISKeyStoreManager.getInstance();
        try {
            // isKeyStore decides the kind. An alias not found as a key store is read as a trust
            // store, which throws ServerException when that does not exist either.
            Certificate c = m.isKeyStore(storeAlias) ? m.getKeyStore(storeAlias).getCertificate(certAlias)
                    : m.getTrustStore(storeAlias).getCertificate(certAlias);
            // An absent entry gives null; a certificate that is not X.509 throws
            // ClassCastException, which is not wrapped.
            return (X509Certificate) c;
        } catch (KeyStoreException e) {
            throw new ServerException(e);
        }
    }

    /** The certificates of the entries of a trust store. */
    public static Certificate[] getTrustedCertificates(String trustStoreAlias) throws ServerException {
        KeyStore ks = ISKeyStoreManager.getInstance().getTrustStore(trustStoreAlias);
        try {
            List<Certificate> certs = new ArrayList<>();
            for (String alias : Collections.list(ks.aliases())) {
                Certificate c = ks.getCertificate(alias);
                // Entries without a certificate, such as secret keys, are skipped.
                if (c != null) {
                    certs.add(c);
                }
            }
            return certs.toArray(new Certificate[0]);
        } catch (KeyStoreException e) {
            throw new ServerException(e);
        }
    }

    public static KeyStore.PrivateKeyEntry getPrivateKeyEntry(String keyStoreAlias, String keyAlias) throws ServerException {
        return ISKeyStoreManager.getInstance().getPrivateKeyEntry(keyStoreAlias, keyAlias);
    }

    /** The chain as X.509 certificates, leaf first; null stays null. */
    public static X509Certificate[] getX509Certificates(Certificate[] chain) {
        if (chain == null) {
            return null;
        }
        X509Certificate[] certs = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            // Each element is cast, so a certificate that is not X.509 throws ClassCastException.
            certs[i] = (X509Certificate) chain[i];
        }
        return certs;
    }
}
