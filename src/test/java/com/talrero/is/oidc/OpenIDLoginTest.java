/*
 * Runs OpenID Connect logins against a server started from Main, with an OpenID provider served by
 * this test on a loopback HttpServer. The @BeforeAll method builds everything the tests share: the
 * provider's /jwks and /token contexts, a copied home whose users.cnf gains the provider user
 * alice, the provider file stub.json, and the started server whose port goes to httpPort. A test
 * gets a fresh authorization state from pageRequestState, then redeems it in process through
 * invoke or over HTTP through get. The provider, its key and its issuer must exist before the
 * server starts, because the server reads stub.json at start.
 */
package com.talrero.is.oidc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import wm.server.net.HTTPListener;

/**
 * OpenID Connect login on a server started from Main, with a stand-in provider on loopback: the
 * user is sent to the provider's authorization endpoint, and the code the provider hands back to
 * wm.server.security.openid:codeCallback is exchanged for an ID token that is checked against
 * the provider's keys and logs in the provider's user.
 */
class OpenIDLoginTest {

    /**
     * Static, so one directory serves the whole class: it holds the copied home and the key stores
     * of the HTTPS test.
     */
    @TempDir
    static Path tmp;

    /**
     * The provider, its signing key and its issuer are set once in start and are then read by the
     * token handler and by the location checks.
     */
    static HttpServer provider;
    static RSAKey key;
    static String issuer;

    /**
     * Sends a JSON body with its exact length; closing the exchange ends it, so a handler must
     * answer only once.
     */
    static void answer(HttpExchange x, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @BeforeAll
    static void start() throws Exception {
        // The key ID "p1" is the same one the token handler puts in its JWS header, so the header
        // names the key that /jwks publishes.
        key = new RSAKeyGenerator(2048).keyID("p1").generate();
        provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        issuer = "http://127.0.0.1:" + provider.getAddress().getPort();
        // The Basic credentials are the clientId and clientSecret written to stub.json; the token
        // endpoint requires exactly this header.
        String basic = "Basic " + Base64.getEncoder().encodeToString("app:appsecret".getBytes(StandardCharsets.UTF_8));
        provider.createContext("/jwks", x -> answer(x, 200, new JWKSet(key.toPublicJWK()).toString()));
        provider.createContext("/token", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A call with a different header, or a form without "code=good" (for example
            // code=bad), gets 400 invalid_grant. The check is a substring test, so other
            // parameters may come with it.
            if (!basic.equals(x.getRequestHeaders().getFirst("Authorization")) || !form.contains("code=good")) {
                answer(x, 400, "{\"error\": \"invalid_grant\"}");
                return;
            }
            try {
                // The claims match the setup: the issuer, the audience "app" (the clientId), the
                // subject "alice" (the user added to users.cnf) and an expiry one minute after
                // issue.
                SignedJWT id = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("p1").build(),
                        new JWTClaimsSet.Builder().issuer(issuer).audience("app").subject("alice")
                                .issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
                id.sign(new RSASSASigner(key));
                answer(x, 200, "{\"access_token\": \"at\", \"token_type\": \"Bearer\", \"id_token\": \"" + id.serialize() + "\"}");
            } catch (Exception e) {
                // A failure to sign is answered with 500.
                answer(x, 500, "{}");
            }
        });
        provider.start();

        // Passing false leaves out common/, so no database scripts are copied.
        Path home = StartedServer.copyHome(tmp, false);
        // a user of the provider
        Path users = home.resolve("config/users.cnf");
        String cnf = new String(Files.readAllBytes(users), StandardCharsets.UTF_8);
        String head = "<record name=\"users\" javaclass=\"com.wm.util.Values\">";
        // The alice record goes right after the opening tag of the users record. If that exact tag
        // is not in the file, replace leaves the file unchanged and alice is never added.
        Files.write(users, cnf.replace(head, head + "\n    <record name=\"alice\" javaclass=\"com.wm.app.b2b.server.IDProviderUser\">\n"
                + "      <value name=\"name\">alice</value>\n      <value name=\"provider\">stub</value>\n"
                + "      <record name=\"members\" javaclass=\"com.wm.util.Values\"><value name=\"Everybody\">Everybody</value></record>\n"
                + "      <value name=\"enabled\">true</value>\n      <value name=\"changeOnLogin\">No</value>\n"
                + "      <value name=\"allowDigestAuth\">false</value>\n      <value name=\"isTotpConfirmed\">false</value>\n"
                + "      <array name=\"passwordHistory\" type=\"record\" depth=\"1\" javaclass=\"com.wm.util.Values\"></array>\n"
                + "    </record>").getBytes(StandardCharsets.UTF_8));
        // the provider, read at start; its clear client secret goes to the password store
        Files.write(Files.createDirectories(home.resolve("config/security/openid")).resolve("stub.json"),
                ("{\"issuer\": \"" + issuer + "\", \"authorization_endpoint\": \"" + issuer + "/authorize\", \"token_endpoint\": \""
                + issuer + "/token\", \"jwks_uri\": \"" + issuer + "/jwks\", \"clientId\": \"app\", \"clientSecret\": \"appsecret\","
                + " \"redirectionEndpointHostAndPort\": \"127.0.0.1:5555\"}").getBytes(StandardCharsets.UTF_8));
        // The field is declared below this method; the tests need it only once start has finished.
        httpPort = StartedServer.start(home);
    }

    static int httpPort;

    @AfterAll
    static void stop() throws Exception {
        // The Integration Server stops first, then the provider, with no delay.
        StartedServer.stop();
        provider.stop(0);
    }

    @BeforeEach
    void asAdministrator() {
        // Each test starts as Administrator with a new invoke state, because codeCallback switches
        // the current user to alice.
        StartedServer.asAdministrator();
    }

    @Test
    void providerLoginLogsInItsUserAndReturnsToTheResource() throws Exception {
        // the secret the start moved out of the provider's file goes with the token request
        assertFalse(new String(Files.readAllBytes(tmp.resolve("IntegrationServer/config/security/openid/stub.json")),
                StandardCharsets.UTF_8).contains("appsecret"));

        String state = pageRequestState();
        IDataMap out = invoke("wm.server.security.openid:codeCallback", "code", "good", "state", state);
        // The location must lead back to the page whose request in pageRequestState started the
        // login.
        assertTrue(out.getAsString("location").endsWith("/WmPublic/index.html"), out.getAsString("location"));
        assertEquals("alice", InvokeState.getCurrentUser().getName());

        // a state is good for one answer only: a request with it again is answered with the login's error, its session
        // cookie cleared
        String answer = get("/invoke/wm.server.security.openid/codeCallback?code=good&state=" + state);
        assertTrue(answer.startsWith("401 ") && answer.contains("Set-Cookie=ssnid=;") && answer.contains("Connection=Close")
                && answer.contains("application/x-www-form-urlencoded") && answer.endsWith("error=invalid_request"), answer);
    }

    @Test
    void anIdTokenThatIsNoJwtIsAnsweredWithTheLoginsError() throws Exception {
        // "not.a.jwt" has the three dot-separated parts of a JWT but is not valid JWT content, and
        // the login answers with server_error.
        String answer = get("/invoke/wm.server.security.openid/implicitCallback?id_token=not.a.jwt&state=" + pageRequestState());
        assertTrue(answer.startsWith("401 ") && answer.contains("Set-Cookie=ssnid=;") && answer.contains("Connection=Close")
                && answer.contains("error=server_error"), answer);
    }

    @Test
    void aProviderWithATrustStoreAliasIsAskedForTokensOverHttpsThatItsStoreTrusts() throws Exception {
        Path p12 = tmp.resolve("op.p12");
        StartedServer.keyPair(p12, "op", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
        KeyStore ks = KeyStore.getInstance(p12.toFile(), "changeit".toCharArray());
        Path tsFile = tmp.resolve("opTrust.p12");
        StartedServer.trustStore(p12, "op", tsFile);
        // The trust store holds only the op certificate and is registered as "opTrust", the alias
        // the IdProvider names below.
        ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] { { "keyStoreName", "opTrust" },
                { "keyStoreType", "PKCS12" }, { "keyStoreLocation", tsFile.toString() }, { "keyStorePassword", "changeit" } }));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers mean this server asks for no client certificate; the test checks
        // only the server's trust.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer op = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        op.setHttpsConfigurator(new HttpsConfigurator(tls));
        // The answer has no id_token, so the test checks only access_token.
        op.createContext("/token", x -> answer(x, 200, "{\"access_token\": \"at\"}"));
        op.start();
        try {
            IdProvider p = new IdProvider("tls", IDataFactory.create("token_endpoint", "https://127.0.0.1:" + op.getAddress().getPort()
                    + "/token", "clientId", "app", "clientSecret", "appsecret", "trustStoreAlias", "opTrust"));
            // The client secret is stored first, as the server start does for stub.json, so the
            // communicator's token request can send it.
            p.storeClientSecret();
            assertEquals("at", IDataMap.of(p.getCommunicator().requestAccessAndIdTokens("good")).getAsString("access_token"));
        } finally {
            // The HTTPS server is stopped even if an assertion fails.
            op.stop(0);
        }
    }

    /**
     * The state of the provider's authorization request that a page request on a port whose clients sign in at the
     * provider is sent to (a service request takes a stateful session, which no licence allows).
     */
    static String pageRequestState() throws Exception {
        // The settings of the listener's port: clientAuth idProvider with provider "stub" makes an
        // unauthenticated page request go to that provider. The port number "0" is only a setting
        // here, because the request comes through the socket pair below.
        Values port = new Values();
        port.put("port", "0");
        port.put("clientAuth", "idProvider");
        port.put("idProvider", "stub");
        String location;
        InetAddress lo = InetAddress.getLoopbackAddress();
        // The accepted socket s is the server side, and c is the client side that writes the raw
        // request.
        try (ServerSocket ss = new ServerSocket(0, 1, lo); Socket c = new Socket(lo, ss.getLocalPort()); Socket s = ss.accept()) {
            c.getOutputStream().write("GET /WmPublic/index.html HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            HTTPState request = new HTTPState(new HTTPListener(port));
            request.initSocket(s);
            request.readHeader();
            // Handling the header throws ThirdPartyAuthRequiredException after setting a 302 whose
            // Location is the provider's authorization URL.
            assertThrows(ThirdPartyAuthRequiredException.class, request::processHeader);
            assertEquals(302, request.getRespHdr().getResponseCode());
            location = request.getRespHdr().getFieldValue("Location");
        }
        assertTrue(location.startsWith(issuer + "/authorize?"), location);
        assertTrue(location.contains("client_id=app"), location);
        // Takes the state parameter. For example,
        // "…/authorize?client_id=app&state=abc&scope=openid" gives "abc"; a location with no state
        // parameter would come back whole.
        return location.replaceAll(".*[?&]state=([^&]*).*", "$1");
    }

    /** The status, header fields and body of the answer to a GET of the path over HTTP, on an Administrator session. */
    static String get(String path) throws Exception {
        // Each call makes a new Administrator session and sends its ID as the ssnid cookie.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), httpPort)) {
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=" + StateManager.createContext("http",
                    UserManager.getUser("Administrator")).getSessionID() + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            HttpInputStream in = new HttpInputStream(s.getInputStream());
            HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
            h.read(in);
            // The fields print in map form, for example "401 {Set-Cookie=ssnid=;…,
            // Connection=Close}" followed by the body. The tests search this text for these
            // substrings.
            return h.getResponseCode() + " " + h.getFieldsMap() + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
