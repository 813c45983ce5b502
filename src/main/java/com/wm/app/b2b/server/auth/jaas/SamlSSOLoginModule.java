/*
 * Turns a SAML response in the credentials into a logged-in user when SAML single sign-on is
 * enabled. Credentials without a response, or a disabled configuration, make the module return
 * false so other modules may try. A response that is present but unusable returns false when there
 * is no assertion, it is outside its time window or it is unsigned. Any exception is logged and
 * thrown as a LoginException. Parsing passes through a one-time OpenSAML bootstrap before the
 * first assertion is unmarshalled and, if needed, decrypted.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.is.auth.SAMLSSOHelper;
import com.talrero.is.util.IDataMap;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAML2Info;
import com.wm.util.JournalLogger;

import java.io.StringReader;
import java.util.Date;

import javax.security.auth.login.LoginException;

import org.opensaml.DefaultBootstrap;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.parse.BasicParserPool;
import org.w3c.dom.Element;

/**
 * Logs in the user of a SAML response that the identity provider of the SAML single sign-on
 * (config/security/saml/samlsso.cnf) sent back: the assertion must be signed by the certificate
 * named by truststoreAlias and certAlias there and be within its validity window; the user gets
 * the groups the group mappings give.
 */
public class SamlSSOLoginModule extends AbstractLoginModule {

    /**
     * Read and set only inside the synchronized bootstrap(), so OpenSAML is initialised once per
     * loaded class.
     */
    private static boolean bootstrapped;

    @Override
    protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
        if (!(userCreds instanceof ISCredentials) || ((ISCredentials) userCreds).getSamlResponse() == null) {
            return false;
        }
        try {
            IDataMap cfg = SAMLSSOHelper.getSamlSsoConfig();
            if (cfg == null || !"true".equalsIgnoreCase(cfg.getAsString(SAMLSSOHelper.ENABLED))) {
                return false;
            }
            Assertion assertion = firstAssertion(((ISCredentials) userCreds).getSamlResponse());
            if (assertion == null) {
                return false;
            }
            SAML2Info info = new SAML2Info(assertion, true);
            info.process();
            if (info.getException() != null) {
                // A failure that process() recorded instead of throwing is raised here, and the
                // catch below reports it.
                throw info.getException();
            }
            long now = System.currentTimeMillis();
            // The window is half-open: with notOnOrAfter 1000, now 999 passes and now 1000 fails.
            // A missing bound is not checked.
            if (info.getNotBefore() != null && now < info.getNotBefore()) {
                JournalLogger.logError(23, 12, new Date(now), new Date(info.getNotBefore()));
                return false;
            }
            if (info.getNotOnOrAfter() != null && now >= info.getNotOnOrAfter()) {
                JournalLogger.logError(24, 12, new Date(now), new Date(info.getNotOnOrAfter()));
                return false;
            }
            // Checked before verify, so an assertion with no signature at all is refused with
            // false rather than an exception.
            if (assertion.getSignature() == null) {
                JournalLogger.logError(32, 12, info.getIssuerName());
                return false;
            }
            // Throws when the signature does not verify against the configured certificate, which
            // ends in a LoginException.
            info.verify(cfg.getAsString("truststoreAlias"), cfg.getAsString("certAlias"));
            User user = SAMLSSOHelper.createUserAndMapGroups(info);
            JournalLogger.logDebugPlus(35, 12, user.getName());
            authnResult = new AuthnResult(user);
            userId = user.getName();
            return true;
        } catch (Exception e) {
            // Every exception in the block, including configuration and parsing errors, is logged
            // and rethrown as a LoginException that carries only its message.
            JournalLogger.logError(31, 12, e.getMessage());
            throw new LoginException(e.getMessage());
        }
    }

    /**
     * Must run before unmarshalling, because this bootstrap fills the unmarshaller factory that
     * firstAssertion uses.
     */
    private static synchronized void bootstrap() throws Exception {
        if (!bootstrapped) {
            DefaultBootstrap.bootstrap();
            bootstrapped = true;
        }
    }

    /** The first assertion of the response, decrypted when it came encrypted. */
    private static Assertion firstAssertion(String responseXml) throws Exception {
        bootstrap();
        BasicParserPool pool = new BasicParserPool();
        // Namespace awareness lets the unmarshaller recognise SAML elements by their namespace.
        pool.setNamespaceAware(true);
        Element el = pool.parse(new StringReader(responseXml)).getDocumentElement();
        Object o = Configuration.getUnmarshallerFactory().getUnmarshaller(el).unmarshall(el);
        // The root may be a bare assertion. Any other root is taken as a Response, and a root of
        // another type fails the cast.
        if (o instanceof Assertion) {
            return (Assertion) o;
        }
        Response r = (Response) o;
        // Plain assertions win over encrypted ones, and only the first of either list is used.
        if (!r.getAssertions().isEmpty()) {
            return r.getAssertions().get(0);
        }
        if (!r.getEncryptedAssertions().isEmpty()) {
            return SAMLSSOHelper.getDecrypter().decrypt(r.getEncryptedAssertions().get(0));
        }
        return null;
    }
}
