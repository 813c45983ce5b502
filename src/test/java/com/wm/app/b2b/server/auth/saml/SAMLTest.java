/*
 * Sets up an offline server in a temporary home: resources, the JAAS configuration copied from the
 * project's IntegrationServer folder, outbound passwords, users, ACLs and authentication. It makes
 * a PKCS12 key pair "saml" and a trust store holding only its certificate, registers them as
 * samlks and samlts, and points the watt.security.saml properties and the SSO configuration at
 * them. The tests then issue assertions with that key, check validation and tampering, log in
 * through SSO with a mapped group, and decode the login request.
 */
package com.wm.app.b2b.server.auth.saml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.auth.SAMLSSOHelper;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SAML: assertions issued and validated with the server's key and trust store aliases; a signed
 * assertion returned to the single sign-on logs its user in with the mapped groups; the login
 * request sent to the identity provider.
 */
class SAMLTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void setUp() throws Exception {
        File home = tmp.resolve("IntegrationServer").toFile();
        // Resources come first, because every init below finds its config directory through
        // Server.getResources().
        Server.setResources(new Resources(home, true));
        Files.copy(Paths.get("IntegrationServer/config/is_jaas.cnf"), new File(Server.getResources().getConfigDir(), "is_jaas.cnf").toPath());
        // Shutdown before init drops any instance already in this JVM, so the administrator reads
        // this home's config directory.
        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(Server.getResources().getConfigDir());
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        ACLManager.initOffline(Server.getResources().getConfigFile("acls.cnf"), true);
        // The refresh comes after is_jaas.cnf is copied, so the login modules come from the new
        // config directory; AuthenticationManager is initialised last.
        ISJAASConfiguration.getInstance().refresh();
        AuthenticationManager.init();

        // The key pair is loaded with changeit, the same password later given for the store and
        // the key.
        File ks = tmp.resolve("saml.p12").toFile();
        StartedServer.keyPair(ks.toPath(), "saml", "CN=idp");
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, "changeit".toCharArray());
        }
        // load(null, null) makes an empty store. The trust store holds only the certificate, so
        // assertions signed with the private key are checked against the same key's public half.
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("saml", k.getCertificate("saml"));
        File tsFile = tmp.resolve("trust.p12").toFile();
        try (OutputStream out = new FileOutputStream(tsFile)) {
            ts.store(out, "changeit".toCharArray());
        }
        // Key aliases and key passwords are parallel arrays: "saml" goes with "changeit".
        IDataMap keys = new IDataMap("keyAliases", new String[] {"saml"}, "keyPasswords", new String[] {"changeit"});
        ISKeyStoreManager.getInstance().createKeyStore(IDataFactory.create(new Object[][] {{"keyStoreName", "samlks"},
            {"keyStoreType", "PKCS12"}, {"keyStoreLocation", ks.getPath()}, {"keyStorePassword", "changeit"},
            {"keyAliasesAndKeyPasswords", keys.getIData()}}));
        ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {{"keyStoreName", "samlts"},
            {"keyStoreType", "PKCS12"}, {"keyStoreLocation", tsFile.getPath()}, {"keyStorePassword", "changeit"}}));
        // The keystore alias and private key alias are used to sign; the truststore alias and key
        // alias are used to verify. Both pairs name the same certificate.
        Config.setProperty("watt.security.saml.keystore.alias", "samlks");
        Config.setProperty("watt.security.saml.privateKey.keyalias", "saml");
        Config.setProperty("watt.security.saml.truststore.alias", "samlts");
        Config.setProperty("watt.security.saml.truststore.keyalias", "saml");

        // The SSO configuration gives the issuer id (is-test), which the login request test looks
        // for. It also names the trust store and certificate for checking responses, and maps the
        // group ops to Administrators.
        File sso = new File(Server.getResources().getSamlDir(), SAMLSSOHelper.CONFIG_FILE_NAME);
        Files.write(sso.toPath(), ("samlsso.enabled=true\nsamlsso.idpUrl=http://127.0.0.1:9/idp\nsamlsso.issuerId=is-test\n"
                + "samlsso.acsUrl=http://127.0.0.1:5555/WmAdmin\nsamlsso.truststoreAlias=samlts\nsamlsso.certAlias=saml\n"
                + "samlsso.groupMappings.0.from=ops\nsamlsso.groupMappings.0.to=Administrators\n").getBytes(StandardCharsets.UTF_8));
    }

    @AfterAll
    static void tearDown() {
        // Each property is set to null so that later code in the JVM does not look for aliases
        // whose files go away with the temporary folder.
        for (String k : new String[] {"keystore.alias", "privateKey.keyalias", "truststore.alias", "truststore.keyalias"}) {
            Config.setProperty("watt.security.saml." + k, (String) null);
        }
        OutboundPasswordAdministrator.shutdown();
    }

    @Test
    void issuedAssertionsValidateAndTamperingIsRefused() throws Exception {
        SAMLOSGiManager m = SAMLOSGiManager.instance();
        String a = m.generateAssertion("Administrator");
        assertEquals("Administrator", m.validateAssertion(a));
        // Changing the subject name after signing must make validation throw; any exception type
        // is accepted.
        assertThrows(Exception.class, () -> m.validateAssertion(a.replace("Administrator", "Mallory")));
    }

    @Test
    void signedSsoAssertionLogsInWithMappedGroups() throws Exception {
        // sue is issued with group ops; the SSO configuration maps it to Administrators.
        String a = SAMLOSGiManager.instance().generateAssertion("sue", new String[] {"ops"}, null, null);
        ISCredentials creds = new ISCredentials();
        creds.setSamlResponse(a);
        User sue = AuthenticationManager.authenticate(creds, null, null);
        assertEquals("sue", sue.getName());
        assertTrue(ACLManager.allow("Administrators", sue), "ops maps to Administrators");

        ISCredentials forged = new ISCredentials();
        // String.replace changes every "sue", including inside words such as Issuer, so the signed
        // content changes and authenticate must end in AccessException.
        forged.setSamlResponse(a.replace("sue", "sam"));
        assertThrows(AccessException.class, () -> AuthenticationManager.authenticate(forged, null, null));
    }

    @Test
    void loginRequestNamesTheServerAsIssuer() throws Exception {
        // The request is URL-encoded base64 of raw deflate data; Inflater(true) means no zlib
        // header, so it is undone in the reverse order.
        String req = SAMLSSOHelper.getAuthnRequest(new IDataMap());
        byte[] deflated = Base64.getDecoder().decode(URLDecoder.decode(req, StandardCharsets.UTF_8));
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Closing the stream finishes the inflation and flushes all the XML into the buffer before
        // it is read.
        try (InflaterOutputStream inflater = new InflaterOutputStream(xml, new Inflater(true))) {
            inflater.write(deflated);
        }
        String text = xml.toString(StandardCharsets.UTF_8.name());
        assertTrue(text.contains("AuthnRequest") && text.contains("is-test"), text);
    }
}
