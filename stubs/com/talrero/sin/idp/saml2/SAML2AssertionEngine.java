// Stand-in for the maker's identity provider engine (issues and validates SAML 2.0 assertions, with OpenSAML 2).
package com.talrero.sin.idp.saml2;

import com.talrero.sin.common.jaas.principals.WebmethodsGeneralSecurityException;
import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;
import com.talrero.sin.identity.InternalSecurityTokenService;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.talrero.sin.identity.util.SynchronizedPassiveExpiringCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Attribute;
import org.opensaml.saml2.core.AttributeStatement;
import org.opensaml.saml2.core.AttributeValue;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Subject;
import org.opensaml.saml2.core.SubjectConfirmation;
import org.opensaml.saml2.core.impl.AssertionBuilder;
import org.opensaml.saml2.core.impl.AttributeBuilder;
import org.opensaml.saml2.core.impl.AttributeStatementBuilder;
import org.opensaml.saml2.core.impl.ConditionsBuilder;
import org.opensaml.saml2.core.impl.IssuerBuilder;
import org.opensaml.saml2.core.impl.NameIDBuilder;
import org.opensaml.saml2.core.impl.SubjectBuilder;
import org.opensaml.saml2.core.impl.SubjectConfirmationBuilder;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.parse.BasicParserPool;
import org.opensaml.xml.schema.XSString;
import org.opensaml.xml.schema.impl.XSStringBuilder;
import org.opensaml.xml.security.SecurityHelper;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.SignatureValidator;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;

/**
 * Issues assertions signed with a key of the key store, and validates assertions against the
 * certificate of the trust store: signature, validity window (with clock skew) and subject.
 * Group and role names travel as the "groups" and "roles" attributes.
 */
public class SAML2AssertionEngine implements InternalSecurityTokenService {

    private static final String BEARER = "urn:oasis:names:tc:SAML:2.0:cm:bearer";
    private static final String GROUPS = "groups";
    private static final String ROLES = "roles";
    private static boolean bootstrapped;

    private final BasicX509Credential signingCredential;
    private final BasicX509Credential trustCredential;
    private final SynchronizedPassiveExpiringCache assertionCache;
    private final int lifeSeconds;
    private final int skewSeconds;
    private final String issuerName;

    public SAML2AssertionEngine(File keystoreFile, String keystoreType, char[] keystorePass, String keyAlias,
            char[] keyPass, File truststoreFile, String truststoreType, char[] truststorePass, String truststoreCertAlias,
            SynchronizedPassiveExpiringCache assertionCache, int lifeSeconds, int ssoLifeSeconds, int skewSeconds)
            throws WebmethodsGeneralSecurityException {
        bootstrap();
        this.assertionCache = assertionCache;
        this.lifeSeconds = lifeSeconds;
        this.skewSeconds = skewSeconds;
        try {
            if (keystoreFile != null && keyAlias != null) {
                KeyStore ks = load(keystoreFile, keystoreType, keystorePass);
                signingCredential = new BasicX509Credential();
                signingCredential.setEntityCertificate((X509Certificate) ks.getCertificate(keyAlias));
                signingCredential.setPrivateKey((PrivateKey) ks.getKey(keyAlias, keyPass != null ? keyPass : keystorePass));
                issuerName = ((X509Certificate) ks.getCertificate(keyAlias)).getSubjectX500Principal().getName();
            } else {
                signingCredential = null;
                issuerName = "IntegrationServer";
            }
            if (truststoreFile != null) {
                KeyStore ts = load(truststoreFile, truststoreType, truststorePass);
                String alias = truststoreCertAlias != null ? truststoreCertAlias : ts.aliases().nextElement();
                trustCredential = new BasicX509Credential();
                trustCredential.setEntityCertificate((X509Certificate) ts.getCertificate(alias));
            } else {
                trustCredential = null;
            }
        } catch (Exception e) {
            throw new WebmethodsGeneralSecurityException("cannot read the SAML key or trust store", e);
        }
    }

    private static synchronized void bootstrap() throws WebmethodsGeneralSecurityException {
        if (!bootstrapped) {
            try {
                DefaultBootstrap.bootstrap();
                bootstrapped = true;
            } catch (Exception e) {
                throw new WebmethodsGeneralSecurityException("cannot initialize OpenSAML", e);
            }
        }
    }

    private static KeyStore load(File f, String type, char[] pass) throws Exception {
        KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = new FileInputStream(f)) {
            ks.load(in, pass);
        }
        return ks;
    }

    public String issueAssertion(String userId, String[] groups) throws WebmethodsGeneralSecurityException {
        return issueAssertion(userId, groups, null, null);
    }

    public String issueAssertion(String userId, String[] groups, Map<String, String> roles, Map<String, String> attributes)
            throws WebmethodsGeneralSecurityException {
        try {
            DateTime now = new DateTime();
            Assertion a = new AssertionBuilder().buildObject();
            a.setVersion(SAMLVersion.VERSION_20);
            a.setID("_" + UUID.randomUUID());
            a.setIssueInstant(now);
            Issuer issuer = new IssuerBuilder().buildObject();
            issuer.setValue(issuerName);
            a.setIssuer(issuer);

            Subject subject = new SubjectBuilder().buildObject();
            NameID nameId = new NameIDBuilder().buildObject();
            nameId.setValue(userId);
            subject.setNameID(nameId);
            SubjectConfirmation sc = new SubjectConfirmationBuilder().buildObject();
            sc.setMethod(BEARER);
            subject.getSubjectConfirmations().add(sc);
            a.setSubject(subject);

            Conditions c = new ConditionsBuilder().buildObject();
            c.setNotBefore(now.minusSeconds(skewSeconds));
            c.setNotOnOrAfter(now.plusSeconds(lifeSeconds));
            a.setConditions(c);

            AttributeStatement st = new AttributeStatementBuilder().buildObject();
            if (groups != null && groups.length > 0) st.getAttributes().add(attribute(GROUPS, groups));
            if (roles != null && !roles.isEmpty()) st.getAttributes().add(attribute(ROLES, roles.keySet().toArray(new String[0])));
            if (attributes != null) {
                for (Map.Entry<String, String> e : attributes.entrySet()) {
                    st.getAttributes().add(attribute(e.getKey(), new String[] {e.getValue()}));
                }
            }
            if (!st.getAttributes().isEmpty()) a.getAttributeStatements().add(st);

            Signature sig = null;
            if (signingCredential != null) {
                sig = (Signature) Configuration.getBuilderFactory().getBuilder(Signature.DEFAULT_ELEMENT_NAME)
                        .buildObject(Signature.DEFAULT_ELEMENT_NAME);
                sig.setSigningCredential(signingCredential);
                sig.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
                sig.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
                SecurityHelper.prepareSignatureParams(sig, signingCredential, null, null);
                a.setSignature(sig);
            }
            Element el = Configuration.getMarshallerFactory().getMarshaller(a).marshall(a);
            if (sig != null) Signer.signObject(sig);
            return XMLHelper.nodeToString(el);
        } catch (Exception e) {
            throw new WebmethodsGeneralSecurityException("cannot issue an assertion for " + userId, e);
        }
    }

    private static Attribute attribute(String name, String[] values) {
        Attribute att = new AttributeBuilder().buildObject();
        att.setName(name);
        for (String v : values) {
            XSString s = new XSStringBuilder().buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
            s.setValue(v);
            att.getAttributeValues().add(s);
        }
        return att;
    }

    public WebmethodsSecurityToken parseAssertion(String xml) throws WebmethodsGeneralSecurityException {
        Assertion a;
        try {
            BasicParserPool pool = new BasicParserPool();
            pool.setNamespaceAware(true);
            Element el = pool.parse(new StringReader(xml)).getDocumentElement();
            a = (Assertion) Configuration.getUnmarshallerFactory().getUnmarshaller(el).unmarshall(el);
        } catch (Exception e) {
            throw new WebmethodsGeneralSecurityException("not a SAML 2.0 assertion", e);
        }
        if (assertionCache != null) {
            Object cached = assertionCache.get(xml);
            if (cached != null) return (WebmethodsSecurityToken) cached;
        }
        if (trustCredential != null) {
            if (a.getSignature() == null) throw new WebmethodsGeneralSecurityException("the assertion is not signed");
            try {
                new SAMLSignatureProfileValidator().validate(a.getSignature());
                new SignatureValidator(trustCredential).validate(a.getSignature());
            } catch (Exception e) {
                throw new WebmethodsGeneralSecurityException("the assertion's signature is not valid", e);
            }
        }
        Conditions c = a.getConditions();
        DateTime now = new DateTime();
        if (c != null && ((c.getNotBefore() != null && now.plusSeconds(skewSeconds).isBefore(c.getNotBefore()))
                || (c.getNotOnOrAfter() != null && !now.minusSeconds(skewSeconds).isBefore(c.getNotOnOrAfter())))) {
            throw new WebmethodsGeneralSecurityException("the assertion has expired or is not yet valid");
        }
        if (a.getSubject() == null || a.getSubject().getNameID() == null) return null;

        String user = a.getSubject().getNameID().getValue();
        List<WebmethodsGroupPrincipal> groups = new ArrayList<WebmethodsGroupPrincipal>();
        List<WebmethodsRolePrincipal> roles = new ArrayList<WebmethodsRolePrincipal>();
        Map<String, String> attributes = new HashMap<String, String>();
        for (AttributeStatement st : a.getAttributeStatements()) {
            for (Attribute att : st.getAttributes()) {
                for (XMLObject v : att.getAttributeValues()) {
                    String value = v instanceof XSString ? ((XSString) v).getValue() : v.getDOM().getTextContent();
                    if (GROUPS.equals(att.getName())) groups.add(new WebmethodsGroupPrincipal(value));
                    else if (ROLES.equals(att.getName())) roles.add(new WebmethodsRolePrincipal(value));
                    else attributes.put(att.getName(), value);
                }
            }
        }
        WebmethodsUserPrincipal up = new WebmethodsUserPrincipal(user);
        up.setAuthenticated(true);
        WebmethodsSecurityToken token = new WebmethodsSecurityToken("SAML2", up,
                groups.toArray(new WebmethodsGroupPrincipal[0]), roles.toArray(new WebmethodsRolePrincipal[0]), attributes);
        if (c != null && c.getNotOnOrAfter() != null) token.setNotAfter(c.getNotOnOrAfter().toDate());
        if (assertionCache != null) assertionCache.put(xml, token);
        return token;
    }
}
