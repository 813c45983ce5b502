// Stand-in for the maker's security infrastructure (JAAS module validating client certificate chains).
package com.talrero.sin.misc.jaas.login.modules;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.misc.pkix.CertificateValidationResult;
import com.wm.app.b2b.server.auth.jaas.AbstractLoginModule;

import java.security.KeyStore;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.security.auth.login.LoginException;

/**
 * Validates the presented certificate chain against a trust store (PKIX) and a list of CRLs.
 */
public class X509CertificateLoginModule extends AbstractLoginModule {

    protected boolean overwriteUserName = true;
    protected KeyStore truststore;
    protected X509Certificate clientCert;
    protected Collection<X509CRL> crls;
    protected Collection<X509Certificate> additionalCerts;
    protected Validator certValidator = new Validator();

    @Override
    protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
        X509Certificate[] chain = userCreds.getX509CertChain();
        if (chain == null || chain.length == 0) return false;
        CertificateValidationResult r = certValidator.validate(chain, truststore, crls, additionalCerts);
        if (!r.isValid() || r.isRevoked()) throw new LoginException("certificate chain not trusted");
        clientCert = chain[0];
        if (overwriteUserName) userCreds.setUserName(clientCert.getSubjectX500Principal().getName());
        return true;
    }

    /** PKIX validation of a chain against the anchors of a trust store. */
    public static class Validator {

        public CertificateValidationResult validate(X509Certificate[] chain, KeyStore truststore,
                Collection<X509CRL> crls, Collection<X509Certificate> additionalCerts) {
            boolean revoked = false;
            if (crls != null) {
                for (X509Certificate c : chain) {
                    for (X509CRL crl : crls) {
                        if (crl.isRevoked(c)) revoked = true;
                    }
                }
            }
            boolean valid = false;
            if (truststore != null) {
                try {
                    PKIXParameters params = new PKIXParameters(truststore);
                    params.setRevocationEnabled(false);
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(Arrays.asList(chain)), params);
                    valid = true;
                } catch (Exception e) {
                    valid = false;
                }
            }
            return new CertificateValidationResult(valid, revoked);
        }
    }
}
