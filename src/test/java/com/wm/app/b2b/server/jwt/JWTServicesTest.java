/*
 * Runs the JWT admin and pub.jwt services against one started server, one generated RSA key and
 * one loopback JWKS endpoint, all built once in start and torn down in stop. start writes a claim
 * set file into the copied home before the server boots, so the server reads it at startup, and
 * keeps the HTTP listener for bearer-login requests. The hook before each test sets the invoking
 * user back to Administrator. signed makes RS256 tokens with the shared key, whose kid k1 matches
 * the published JWKS entry. Issuer, mapping and ACL changes are server-wide and stay visible to
 * later tests.
 */
package com.wm.app.b2b.server.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;
import com.talrero.is.jwt.JWTPublicKeysManager;
import com.talrero.is.jwt.JWTTokenValidator;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.jaas.JWTLoginModule;
import com.wm.data.IData;
import com.wm.security.keystore.ISKeyStoreManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JWT issuers of a server started from Main on a copy of the shipped home: issuers and
 * mappings kept through wm.server.jwt, their keys synced from a JWKS URL on loopback, bearer JWTs
 * checked against them, and tokens signed and verified with key store aliases through pub.jwt.
 */
class JWTServicesTest {

    /**
     * Issuer registered with the JWKS URL in the first test and put in the iss claim of its
     * tokens.
     */
    static final String ISSUER = "https://issuer.test";

    /**
     * Static so the BeforeAll hook can use it: it holds the copied server home, which the first
     * test reads jwt.cnf from under IntegrationServer, and the second test's PKCS12 file.
     */
    @TempDir
    static Path tmp;

    /**
     * Serves the public key set at /jwks for as long as the test class runs.
     */
    static HttpServer jwks;
    static HTTPServerListenerIf listener;
    /**
     * Private RSA key that signs every test token; only its public part is published by the JWKS
     * server.
     */
    static RSAKey key;

    @BeforeAll
    static void start() throws Exception {
        // The kid k1 must match the kid in the headers built by signed and by the claim-set test,
        // or the JWKS lookup finds no key.
        key = new RSAKeyGenerator(2048).keyID("k1").generate();
        // Serialized once from the public JWK only, so every request gets the same body and the
        // length sent in the headers always matches.
        byte[] set = new JWKSet(key.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, read back later in jwksUrl; a backlog of 0
        // means the JDK default.
        jwks = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        jwks.createContext("/jwks", x -> {
            x.getResponseHeaders().set("Content-Type", "application/json");
            // The declared length must equal the bytes written below; a mismatch makes the
            // fixed-length response fail.
            x.sendResponseHeaders(200, set.length);
            x.getResponseBody().write(set);
            x.close();
        });
        jwks.start();

        // The claim set must be on disk before start below, because it is written while the server
        // is stopped and read when the server starts.
        Path home = StartedServer.copyHome(tmp, false);
        // claim set partnerClaims (claim team = partners) of group Partners, written while the server is stopped
        Files.write(home.resolve("config/claims.cnf"), ("<Values version=\"2.0\"><record name=\"claimsSet\" javaclass=\"com.wm.util.Values\">"
                + "<record name=\"partnerClaims\" javaclass=\"com.wm.app.b2b.server.auth.jaas.SystemClaimSet\">"
                + "<value name=\"claimSetName\">partnerClaims</value><record name=\"systemClaims\" javaclass=\"com.wm.util.Values\">"
                + "<record name=\"team\" javaclass=\"com.wm.app.b2b.server.auth.jaas.SystemClaim\"><value name=\"claimName\">team</value>"
                + "<value name=\"claimValue\">partners</value><value name=\"dataType\">String</value></record></record>"
                + "<record name=\"groups\" javaclass=\"com.wm.util.Values\"><record name=\"Partners\" "
                + "javaclass=\"com.wm.app.b2b.server.auth.jaas.SystemClaimsGroups\"><value name=\"name\">Partners</value>"
                + "</record></record></record></record></Values>").getBytes(StandardCharsets.UTF_8));
        // The value returned by start completes the listener key; the cast assumes that listener
        // is an HTTP listener, which bearerLogin needs.
        listener = (HTTPServerListenerIf) ListenerAdmin.getListener("HTTPListener@" + StartedServer.start(home));
    }

    @AfterAll
    static void stop() throws Exception {
        // The server stops before the JWKS server, so no key sync is left pointing at a closed
        // port while the server is still running.
        StartedServer.stop();
        jwks.stop(0);
    }

    @BeforeEach
    void asAdministrator() {
        // Needed because the claim-set test replaces the current user with a claim-set user, which
        // would otherwise carry into the next test.
        StartedServer.asAdministrator();
    }

    /**
     * The same URL string is passed to addIssuer and to getPublicKeyForKid, so the key manager's
     * lookup key matches in both places.
     */
    static String jwksUrl() {
        return "http://127.0.0.1:" + jwks.getAddress().getPort() + "/jwks";
    }

    /**
     * Builds an RS256 token with kid k1, the given iss and sub, and an expiry 60000 ms after now,
     * so it stays valid for the rest of the test.
     */
    static String signed(String issuer, String subject) throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().issuer(issuer).subject(subject)
                        .expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    @Test
    void issuersAndMappingsAreKeptAndTheirKeysSynced() throws Exception {
        // The assertion on the next line shows that addIssuer with a jwksUrl fetches the issuer's
        // keys at once, so kid k1 can be resolved straight away.
        assertEquals("Success", invoke("wm.server.jwt:addIssuer", "issuer", ISSUER, "jwksUrl", jwksUrl()).get("status"));
        assertNotNull(JWTPublicKeysManager.getPublicKeyForKid(jwksUrl(), "k1"));
        // Adding an issuer that already exists returns Error, even without a jwksUrl.
        assertEquals("Error", invoke("wm.server.jwt:addIssuer", "issuer", ISSUER).get("status"));
        // The skew is passed as the string 30 and read back as the Integer 30 from the config
        // manager.
        assertEquals("Success", invoke("wm.server.jwt:addIssuerSkewMapping", "issuer", ISSUER, "maxIssuerSkew", "30").get("status"));
        assertEquals(Integer.valueOf(30), JWTConfigManager.getInstance().getSkewForIssuer(ISSUER));
        // issuers[0] assumes this issuer is the first trusted issuer listed.
        IData[] issuers = (IData[]) invoke("wm.server.jwt:listIssuers").get("trustedIssuers");
        assertEquals(ISSUER, new IDataMap(issuers[0]).get("issuer"));
        // The issuer and its skew mapping must also be persisted to jwt.cnf in the server home,
        // not only kept in memory.
        String cnf = new String(Files.readAllBytes(tmp.resolve("IntegrationServer/config/jwt/jwt.cnf")), StandardCharsets.UTF_8);
        assertTrue(cnf.contains(ISSUER) && cnf.contains("maxIssuerSkew"), cnf);

        // a request with a bearer JWT of the trusted issuer logs in its subject; another issuer's JWT does not
        assertEquals("Administrator", StartedServer.bearerLogin(listener, "/invoke/pub.flow/setResponse", signed(ISSUER, "Administrator")));
        // Same key and kid, but the issuer is not trusted, so processJWT returns null rather than
        // a user name.
        assertNull(JWTTokenValidator.processJWT(signed("https://other.test", "Administrator")));

        // The skew mapping is removed before the issuer it belongs to.
        assertEquals("Success", invoke("wm.server.jwt:removeIssuerSkewMapping", "issuer", ISSUER).get("status"));
        assertEquals("Success", invoke("wm.server.jwt:removeIssuer", "issuer", ISSUER).get("status"));
        assertFalse(JWTConfigManager.getInstance().issuerExists(ISSUER));
    }

    @Test
    void tokensAreSignedAndVerifiedWithKeyStoreAliases() throws Exception {
        Path ks = tmp.resolve("signer.p12");
        // Creates a PKCS12 file with the key pair alias signer and subject CN=signer.
        StartedServer.keyPair(ks, "signer", "CN=signer");
        // One descriptor serves as both key store and trust store under the alias SIGNER, so the
        // same certificate signs and verifies.
        IData store = new IDataMap("keyStoreName", "SIGNER", "keyStoreType", "PKCS12", "keyStoreLocation", ks.toString(),
                "keyStorePassword", "changeit", "keyAliasesAndKeyPasswords",
                new IDataMap("keyAliases", new String[] {"signer"}, "keyPasswords", new String[] {"changeit"}).getIData()).getIData();
        ISKeyStoreManager.getInstance().createKeyStore(store);
        ISKeyStoreManager.getInstance().createTrustStore(store);

        // Signs with the private key of alias signer; the result is the compact serialized token.
        String jwt = invoke("pub.jwt:generateSignedJWT", "alg", "RS256", "keyStoreAlias", "SIGNER", "keyAlias", "signer",
                "sub", "someone", "iss", "me").getAsString("jwt");
        // isValid comes back as the string true, not a Boolean.
        assertEquals("true", invoke("pub.jwt:verifySignedJWT", "jwt", jwt, "truststoreAlias", "SIGNER", "certAlias", "signer").get("isValid"));
        // Keeps the header and payload of jwt and swaps in the signature of a token signed with
        // the shared RSA key instead of the signer key; the two signed calls make separate tokens,
        // and either signature works because neither comes from signer.
        String forged = jwt.substring(0, jwt.lastIndexOf('.') + 1) + signed("me", "someone").substring(signed("me", "someone").lastIndexOf('.') + 1);
        assertEquals("false", invoke("pub.jwt:verifySignedJWT", "jwt", forged, "truststoreAlias", "SIGNER", "certAlias", "signer").get("isValid"));

        // a bearer JWT of an issuer mapped to a trust store's certificate logs in its subject
        assertNull(JWTTokenValidator.processJWT(jwt));
        // Issuer me is registered without a jwksUrl, so its keys come from the certificate mapping
        // on the next line.
        assertEquals("Success", invoke("wm.server.jwt:addIssuer", "issuer", "me").get("status"));
        assertEquals("Success", invoke("wm.server.jwt:addIssuerCertMapping", "issuer", "me", "truststoreAlias", "SIGNER",
                "certificateAlias", "signer").get("status"));
        // Once me is mapped to the signer certificate, processJWT returns the token's subject.
        assertEquals("someone", JWTTokenValidator.processJWT(jwt));
        // Even with a trusted issuer, a token whose signature does not match its certificate gives
        // no user.
        assertNull(JWTTokenValidator.processJWT(forged));
    }

    @Test
    void aClaimSetRunsWhatItsGroupsAclsAllow() throws Exception {
        // Partners matches the group named in the claim set written in start, and PartnersAcl
        // grants that group.
        ACLManager.addGroup("PartnersAcl", new Group[] {UserManager.addGroup("Partners")}, null);
        ACLManager.setAclGroup("pub.flow:setResponseCode", "PartnersAcl");
        // The token carries only the team claim, with no issuer, subject or expiry; the claim
        // value partners matches the claim set.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(),
                new JWTClaimsSet.Builder().claim("team", "partners").build());
        jwt.sign(new RSASSASigner(key));
        // the claim set that a bearer JWT of these claims logs in (watt.server.security.useClaimsForJWTAuth)
        InvokeState.setCurrentUser(JWTLoginModule.getClaimSetUser(jwt.serialize()));
        // Passes only if the claim-set user gets through PartnersAcl; a refusal would throw here.
        invoke("pub.flow:setResponseCode", "responseCode", "200");
        // With the service now limited to Administrators, the same claim-set user is refused.
        ACLManager.setAclGroup("pub.flow:setResponseCode", "Administrators");
        assertThrows(AccessException.class, () -> invoke("pub.flow:setResponseCode", "responseCode", "200"));
    }
}
