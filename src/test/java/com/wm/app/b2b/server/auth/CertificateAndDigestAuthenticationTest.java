/*
 * Server state is built once for all tests: a temporary server home, the project's JAAS
 * configuration, the outbound password store, the users file and AuthenticationManager. Two
 * self-signed certificates are generated, and only carol's is put into the trust store registered
 * under the trust store alias. Certificate tests authenticate with a certificate chain alone.
 * Digest tests build a qop=auth response to a challenge issued by DigestAuthenticator. tearDown
 * clears the alias property and shuts the outbound store.
 */
package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.CertificateManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Client certificates (validated against the trust store alias, mapped to a user) and HTTP
 * digest (nonce issued by the server, password kept in the outbound store) through JAAS.
 */
class CertificateAndDigestAuthenticationTest {

    /**
     * The field is static so that setUp and every test share the key stores and the server home
     * written here.
     */
    @TempDir
    static Path tmp;

    static X509Certificate trusted;
    static X509Certificate stranger;

    /**
     * keyPair writes a PKCS12 store with a key pair under the alias name and subject CN=name, and
     * the certificate is read back from it; the load uses changeit, so the store must have been
     * written with that password.
     */
    static X509Certificate selfSigned(String name) throws Exception {
        File ks = tmp.resolve(name + ".p12").toFile();
        StartedServer.keyPair(ks.toPath(), name, "CN=" + name);
        KeyStore k = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            k.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) k.getCertificate(name);
    }

    @BeforeAll
    static void setUp() throws Exception {
        File home = tmp.resolve("IntegrationServer").toFile();
        Server.setResources(new Resources(home, true));
        // The path is relative, so the tests must run from a directory that contains
        // IntegrationServer/config.
        Files.copy(Paths.get("IntegrationServer/config/is_jaas.cnf"), new File(Server.getResources().getConfigDir(), "is_jaas.cnf").toPath());
        OutboundPasswordAdministrator.shutdown();
        OutboundPasswordAdministrator.init(Server.getResources().getConfigDir());
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        // The JAAS configuration is refreshed once the copied file is in place and before
        // AuthenticationManager.init.
        ISJAASConfiguration.getInstance().refresh();
        AuthenticationManager.init();

        trusted = selfSigned("carol");
        stranger = selfSigned("mallory");
        // Only carol's certificate enters the trust store; the refusals of mallory's certificate
        // depend on it staying out.
        KeyStore ts = KeyStore.getInstance("PKCS12");
        // Loading with null arguments creates an empty store in memory.
        ts.load(null, null);
        ts.setCertificateEntry("carol", trusted);
        File tsFile = tmp.resolve("clients.p12").toFile();
        try (java.io.OutputStream out = new java.io.FileOutputStream(tsFile)) {
            ts.store(out, "changeit".toCharArray());
        }
        ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {
            {"keyStoreName", "clients"}, {"keyStoreType", "PKCS12"},
            {"keyStoreLocation", tsFile.getPath()}, {"keyStorePassword", "changeit"}}));
        // The property names the store registered above as "clients", so certificates are
        // validated against it.
        Config.setProperty("watt.security.trustStoreAlias", "clients");
        UserManager.addUser("carol", "carol-pw");
        // The certificate maps to carol, who must exist, which is why addUser runs first.
        CertificateManager.setMapping(trusted, "carol");
    }

    @AfterAll
    static void tearDown() {
        // The alias is cleared so that later test classes do not validate against this store.
        Config.setProperty("watt.security.trustStoreAlias", (String) null);
        OutboundPasswordAdministrator.shutdown();
    }

    @Test
    void trustedMappedCertificateLogsItsUserIn() throws Exception {
        assertEquals("carol", AuthenticationManager.authenticate(ISCredentials.create(new X509Certificate[] {trusted}), null, null).getName());
        // The stranger certificate has no mapping and is not in the trust store.
        assertThrows(AccessException.class,
                () -> AuthenticationManager.authenticate(ISCredentials.create(new X509Certificate[] {stranger}), null, null));
    }

    @Test
    void withExpiredChainsAllowedAnUntrustedCertificateIsStillRefused() throws Exception {
        // With stranger mapped, a refusal can only come from trust validation, not from a missing
        // mapping.
        CertificateManager.setMapping(stranger, "carol");
        System.setProperty("watt.security.ssl.ignoreExpiredChains", "true");
        try {
            assertThrows(AccessException.class,
                    () -> AuthenticationManager.authenticate(ISCredentials.create(new X509Certificate[] {stranger}), null, null));
        } finally {
            System.clearProperty("watt.security.ssl.ignoreExpiredChains");
        }
    }

    /**
     * Only quoted pairs match: realm="r", nonce="n1", qop=auth gives {realm=r, nonce=n1}, and the
     * unquoted qop is skipped.
     */
    static Map<String, String> params(String header) {
        Map<String, String> m = new HashMap<String, String>();
        Matcher x = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (x.find()) m.put(x.group(1), x.group(2));
        return m;
    }

    /**
     * HA1 = MD5(user:realm:password) and HA2 = MD5(GET:uri); the response is
     * MD5(HA1:nonce:nc:abc:auth:HA2), with the client nonce fixed to abc.
     */
    static ISCredentials digest(String user, String password, Map<String, String> challenge, String nc) {
        String uri = "/invoke/wm.server.access/userAclList";
        String ha1 = DigestUtil.md5Hex(user + ":" + challenge.get("realm") + ":" + password, null);
        String ha2 = DigestUtil.md5Hex("GET:" + uri, null);
        String response = DigestUtil.md5Hex(ha1 + ":" + challenge.get("nonce") + ":" + nc + ":abc:auth:" + ha2, null);
        DigestInfo di = new DigestInfo();
        di.parse("GET", "Digest username=\"" + user + "\", realm=\"" + challenge.get("realm") + "\", nonce=\""
                + challenge.get("nonce") + "\", uri=\"" + uri + "\", qop=auth, nc=" + nc + ", cnonce=\"abc\", response=\""
                + response + "\", opaque=\"" + challenge.get("opaque") + "\"");
        // The address matches the one the challenge was issued for.
        di.setRemoteAddress("127.0.0.1");
        return ISCredentials.create(user, null, null, null, null, uri, di);
    }

    @Test
    void digestAnswersTheServersNonceOnce() throws Exception {
        // The users value pairs a name and a password with a semicolon; allowDigestAuth enables
        // digest login for dan.
        IData in = IDataFactory.create(new Object[][] {{"users", "dan;dan-pw"}, {"allowDigestAuth", "true"}});
        wm.server.access.addUsers(in);
        Map<String, String> challenge = params(DigestAuthenticator.getAuthenticationHeader("127.0.0.1", null));

        assertEquals("dan", AuthenticationManager.authenticate(digest("dan", "dan-pw", challenge, "00000001"), null, null).getName());
        assertThrows(AccessException.class, () -> AuthenticationManager.authenticate(digest("dan", "dan-pw", challenge, "00000001"), null, null),
                "a nonce count is used once");
        // A new count, 00000002, is used here, so this refusal comes from the wrong password, not
        // from a reused count.
        assertThrows(AccessException.class, () -> AuthenticationManager.authenticate(digest("dan", "bad", challenge, "00000002"), null, null));
    }
}
