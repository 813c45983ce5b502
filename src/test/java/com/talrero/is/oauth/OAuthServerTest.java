/*
 * Starts one integration server on a temporary copy of its home and exercises its OAuth
 * authorization server through service invocations, raw HTTP posts and resource-server token
 * checks. Before the server boots, start also launches a loopback HTTP server that acts as an
 * external authorization server, with an introspection endpoint and a JWKS endpoint, and writes
 * its JSON config under the copied home. Before each test, the current user is set to
 * Administrator and a loopback socket is set as the current one. All tests share the one server,
 * database and scope name, so each test re-adds "flowscope" and registers its clients under its
 * own name. One test stops and restarts the shared server partway through the run.
 */
package com.talrero.is.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;
import com.talrero.is.oauth.cache.db.DBOAuthPersistor;
import com.talrero.is.oauth.cachev2.ConfigStoreV2;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.ExternalAuthServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.util.CronJob;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;

import net.sf.ehcache.Ehcache;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OAuth authorization server of a server started from Main on a copy of the shipped home and
 * database scripts: clients and scopes registered through wm.server.oauth, codes and tokens
 * through pub.oauth, kept in the embedded database.
 */
class OAuthServerTest {

    /**
     * PKCE verifier sent back on every authorization-code exchange after approvedCode has sent its
     * S256 challenge. It contains '0' characters, so replacing them with '1' gives a different
     * verifier that must not match the challenge.
     */
    static final String VERIFIER = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk-0123456789";

    /**
     * JUnit injects a single directory for the whole class because the field is static, and start
     * copies the server home into it.
     */
    @TempDir
    static Path tmp;

    /** The external authorization server: token introspection and its keys. */
    static HttpServer introspection;
    /**
     * Generated in start. Its public half is served at /jwks, and its private half signs the JWT
     * in the external-server test, whose header names the same key id "as1".
     */
    static RSAKey asKey;

    @BeforeAll
    static void start() throws Exception {
        // Must run before ext.json is written and before the server starts, since both use paths
        // under the copied IntegrationServer directory.
        StartedServer.copyHome(tmp, true);
        // an external authorization server on loopback: its client must send the secret
        String basic = "Basic " + Base64.getEncoder().encodeToString("rs:s3cret".getBytes(StandardCharsets.UTF_8));
        // Port 0 lets the system pick a free port, which is read back through
        // getAddress().getPort() when writing ext.json and when registering the JWKS server.
        introspection = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        introspection.createContext("/introspect", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A token is active only when the Basic header carries the id and secret from ext.json
            // and the form contains "token=good". So "good" is reported active and "stale"
            // inactive, each with HTTP 200 and scope "flowscope".
            boolean active = basic.equals(x.getRequestHeaders().getFirst("Authorization")) && form.contains("token=good");
            byte[] body = ("{\"active\": " + active + ", \"scope\": \"flowscope\"}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            // A fixed Content-Length equal to the body size is declared before writing, and close
            // then ends the exchange.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        asKey = new RSAKeyGenerator(2048).keyID("as1").generate();
        // Only the public JWK is published; the bytes are built once here and sent unchanged on
        // each request.
        byte[] keys = new JWKSet(asKey.toPublicJWK()).toString().getBytes(StandardCharsets.UTF_8);
        introspection.createContext("/jwks", x -> {
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(200, keys.length);
            x.getResponseBody().write(keys);
            x.close();
        });
        introspection.start();
        // Written before StartedServer.start so the server finds this external server at boot. A
        // later test checks that the client secret no longer appears in this file once the server
        // has read it.
        Path ext = Files.createDirectories(tmp.resolve("IntegrationServer/config/security/oauth")).resolve("ext.json");
        Files.write(ext, ("{\"name\": \"ext\", \"client_id\": \"rs\", \"client_secret\": \"s3cret\", \"user\": \"Administrator\","
                + " \"introspection_endpoint\": \"http://127.0.0.1:" + introspection.getAddress().getPort() + "/introspect\"}")
                .getBytes(StandardCharsets.UTF_8));
        // The returned port names the HTTP listener, which is looked up under "HTTPListener@" plus
        // that port for the bearer-login checks.
        port = StartedServer.start(tmp.resolve("IntegrationServer"));
        listener = (HTTPServerListenerIf) ListenerAdmin.getListener("HTTPListener@" + port);
    }

    /** The server's HTTP listener and its port. */
    static HTTPServerListenerIf listener;
    static int port;

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
        introspection.stop(0);
        // peer is created lazily in asAdministrator, so it stays null if no test ran.
        if (peer != null) {
            peer.close();
        }
    }

    /** As a request from this machine on a port: Administrator's, from a loopback socket. */
    @BeforeEach
    void asAdministrator() throws Exception {
        // Sets Administrator as the user for invocations made on the test thread.
        StartedServer.asAdministrator();
        // One loopback server socket serves the whole class. It never calls accept, so each client
        // connection completes in its backlog of 50 and just gives InvokeState a peer whose
        // address is loopback.
        if (peer == null) {
            peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        }
        InvokeState.setCurrentSocket(new Socket(InetAddress.getLoopbackAddress(), peer.getLocalPort()));
    }

    static ServerSocket peer;

    static String param(String location, String name) {
        for (String kv : location.substring(location.indexOf('?') + 1).split("&")) {
            if (kv.startsWith(name + "=")) {
                return kv.substring(name.length() + 1);
            }
        }
        return null;
    }

    /**
     * Computes the S256 code challenge: the SHA-256 digest of the verifier's ASCII bytes, encoded
     * as base64url without padding. The 32-byte digest becomes 43 characters.
     */
    static String s256(String verifier) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
    }

    /** A public client with scope "flowscope" (pub.flow) and redirect URI http://127.0.0.1/cb. */
    static String registerPublicClient(String name) throws Exception {
        // The scope is re-added here because noScopesAreListedAfterTheLastIsRemoved deletes it,
        // and test order is not fixed.
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"}, "description", "flow");
        // A public client with at most two refreshes and PKCE required; the generated client_id is
        // returned for the authorize, approve and getToken calls.
        return invoke("wm.server.oauth:registerClient", "client_name", name, "client_version", "1", "type", "public",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "token_refresh_limit", "2",
                "pkce_required", "1").getAsString("client_id");
    }

    /** The code the approval of the client's request (with an S256 challenge) redirects with. */
    static String approvedCode(String clientId) throws Exception {
        // The check on $template confirms that authorize stopped at the approval page instead of
        // redirecting. Approve then supplies the user's consent and returns the redirect location
        // carrying the code.
        IDataMap page = invoke("pub.oauth:authorize", "client_id", clientId, "response_type", "code",
                "code_challenge", s256(VERIFIER), "code_challenge_method", "S256");
        assertEquals("OAuth_Approval.html", page.get("$template"));
        IDataMap approved = invoke("pub.oauth:approve", "client_id", clientId, "response_type", "code", "approved", "true");
        String location = approved.getAsString("location");
        assertTrue(location.startsWith("http://127.0.0.1/cb?code="), location);
        return param(location, "code");
    }

    @Test
    void clientGetsCodeAndExchangesItForTokens() throws Exception {
        String clientId = registerPublicClient("codeClient");
        String code = approvedCode(clientId);
        // A wrong verifier is refused with invalid_grant and no token. The same code still
        // succeeds just below, so the failed attempt does not use it up.
        IDataMap wrong = invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", code,
                "client_id", clientId, "code_verifier", VERIFIER.replace('0', '1'));
        assertEquals("invalid_grant", wrong.get("error"));
        assertNull(wrong.get("access_token"));

        IDataMap token = invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", code,
                "client_id", clientId, "code_verifier", VERIFIER);
        String accessToken = token.getAsString("access_token");
        assertNotNull(accessToken);
        assertEquals("Bearer", token.get("token_type"));
        assertNotNull(token.get("refresh_token"));
        // None of the stored token's bookkeeping fields may leak into the token response; the
        // whole response is printed when one does.
        for (String internal : new String[] {"token_id", "owner_id", "auth_code", "created_time", "remaining_refreshes", "expire_time"}) {
            assertNull(token.get(internal), token.toString());
        }

        // the resource server lets the token's owner in for a service of its scope
        assertEquals("Administrator", ResourceServer.handleToken(accessToken, "pub.flow:setResponse"));

        // The refresh grant is sent without client_id. The new access token must differ from the
        // first one and still log in the owner.
        IDataMap refreshed = invoke("pub.oauth:getToken", "grant_type", "refresh_token",
                "refresh_token", token.getAsString("refresh_token"));
        String newToken = refreshed.getAsString("access_token");
        assertNotNull(newToken);
        assertTrue(!newToken.equals(accessToken));
        assertEquals("Administrator", ResourceServer.handleToken(newToken, "pub.flow:setResponse"));

        // After revocation, the resource server rejects the refreshed token by throwing
        // LoginException rather than returning null. A second exchange of the already used code is
        // then refused with invalid_request.
        invoke("pub.oauth:revokeToken", "token", newToken);
        assertThrows(LoginException.class, () -> ResourceServer.handleToken(newToken, "pub.flow:setResponse"));
        // a code serves once
        assertEquals("invalid_request", invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", code,
                "client_id", clientId, "code_verifier", VERIFIER).get("error"));
    }

    @Test
    void aRevokedRefreshTokenIsRefused() throws Exception {
        String clientId = registerPublicClient("revokingClient");
        // A fresh code is exchanged only to obtain a refresh token, which is revoked before it is
        // ever used.
        String refresh = invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", approvedCode(clientId),
                "client_id", clientId, "code_verifier", VERIFIER).getAsString("refresh_token");
        invoke("pub.oauth:revokeToken", "token", refresh);
        IDataMap refused = invoke("pub.oauth:getToken", "grant_type", "refresh_token", "refresh_token", refresh);
        assertNull(refused.get("access_token"), refused.toString());
    }

    /** A delete through the cache of a token the cache no longer holds still removes it from the store. */
    @Test
    void aTokenNoLongerCachedIsDeletedThroughTheCache() throws Exception {
        String clientId = registerPublicClient("evictingClient");
        IDataMap tokens = invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", approvedCode(clientId),
                "client_id", clientId, "code_verifier", VERIFIER);
        String refresh = tokens.getAsString("refresh_token");
        // The cast assumes the configured store is a ConfigStoreV2, whose cache helper exposes the
        // token caches directly.
        Ehcache cache = ((ConfigStoreV2) ConfigStore.getInstance()).getCacheHelper().getRefreshTokenCache();
        // remove evicts the entry without calling the cache writer, so the following
        // removeWithWriter acts on a key the cache no longer holds. The refresh and validation
        // calls then show that the token was still deleted from the database.
        cache.remove(refresh);
        cache.removeWithWriter(refresh);
        assertNull(invoke("pub.oauth:getToken", "grant_type", "refresh_token", "refresh_token", refresh).get("access_token"));
        String access = tokens.getAsString("access_token");
        cache = ((ConfigStoreV2) ConfigStore.getInstance()).getCacheHelper().getAccessTokenCache();
        cache.remove(access);
        cache.removeWithWriter(access);
        // A non-null oauth_error means the access token, deleted while absent from the cache, is
        // no longer found.
        assertNotNull(invoke("wm.server.oauth:validateAccessToken", "token", access, "request_uri", "pub.flow:setResponse").get("oauth_error"));
    }

    @Test
    void aRevokedAccessTokenIsAnInvalidToken() throws Exception {
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        // A confidential client limited to client_credentials, so a token can be obtained without
        // an authorization step.
        IDataMap client = invoke("wm.server.oauth:registerClient", "client_name", "revoker", "type", "confidential",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "allowed_grants", "client_credentials");
        String token = invoke("pub.oauth:getToken", "grant_type", "client_credentials", "client_id", client.getAsString("client_id"),
                "client_secret", client.getAsString("client_secret")).getAsString("access_token");
        // Before revocation, validation answers with the token's scopes, here the single
        // "flowscope".
        assertEquals("flowscope", invoke("wm.server.oauth:validateAccessToken", "token", token, "request_uri", "pub.flow:setResponse").get("scopes"));
        invoke("pub.oauth:revokeToken", "token", token);
        // oauth_error is an IData, wrapped in an IDataMap to read its code and error fields, which
        // must read "401" and "invalid_token".
        IDataMap error = new IDataMap(invoke("wm.server.oauth:validateAccessToken", "token", token, "request_uri", "pub.flow:setResponse")
                .getAsIData("oauth_error"));
        assertEquals("401 invalid_token", error.get("code") + " " + error.get("error"));
        assertThrows(LoginException.class, () -> ResourceServer.handleToken(token, "pub.flow:setResponse"));
    }

    @Test
    void noScopesAreListedAfterTheLastIsRemoved() throws Exception {
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        invoke("wm.server.oauth:removeScope", "name", "flowscope");
        // An empty list is expected because every test in this class adds only the scope
        // "flowscope".
        assertEquals(0, invoke("wm.server.oauth:listScopes").getAsIDataArray("scopes").length);
    }

    @Test
    void implicitGrantTokenOfARequestLogsInItsOwnerOrIsAnsweredWithTheOAuthError() throws Exception {
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        // PKCE is switched off, since the implicit flow sends no code challenge.
        String clientId = invoke("wm.server.oauth:registerClient", "client_name", "browserClient", "type", "public",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "pkce_required", "0").getAsString("client_id");
        assertEquals("OAuth_Approval.html", invoke("pub.oauth:authorize", "client_id", clientId, "response_type", "token").get("$template"));
        String location = invoke("pub.oauth:approve", "client_id", clientId, "response_type", "token", "approved", "true",
                "state", "s1").getAsString("location");
        // In the implicit flow the token travels in the fragment after '#', and the state given to
        // approve is appended last as "&state=s1". A refused approval redirects with
        // error=access_denied in the fragment instead.
        assertTrue(location.startsWith("http://127.0.0.1/cb#access_token="), location);
        assertTrue(location.endsWith("&state=s1"), location);
        assertTrue(invoke("pub.oauth:approve", "client_id", clientId, "response_type", "token", "approved", "false")
                .getAsString("location").startsWith("http://127.0.0.1/cb#error=access_denied"));

        // the token of a request logs in its owner for a service of its scope
        String token = location.substring(location.indexOf('=') + 1, location.indexOf('&'));
        assertEquals("Administrator", StartedServer.bearerLogin(listener, "/invoke/pub.flow/setResponse", token));
        // A service outside the token's scope gives "403 null", while an unknown token gives a 401
        // whose text names realm and invalid_token.
        assertEquals("403 null", StartedServer.bearerLogin(listener, "/invoke/wm.server.oauth/listClients", token));
        String refused = StartedServer.bearerLogin(listener, "/invoke/pub.flow/setResponse", "unknown");
        assertTrue(refused.startsWith("401 Bearer realm=") && refused.contains("error=\"invalid_token\""), refused);
    }

    @Test
    void confidentialClientsGetTokensForTheirSecretAndOwnersForTheirPassword() throws Exception {
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        // One registration allows two grants, separated by a space, so both the secret-based and
        // the owner-password flows work for this client.
        IDataMap client = invoke("wm.server.oauth:registerClient", "client_name", "machine", "type", "confidential",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "allowed_grants", "client_credentials password");
        String clientId = client.getAsString("client_id");
        String secret = client.getAsString("client_secret");

        String token = invoke("pub.oauth:getToken", "grant_type", "client_credentials", "client_id", clientId,
                "client_secret", secret).getAsString("access_token");
        // With client_credentials the token has no user behind it, so the resource server reports
        // the client id as its owner.
        assertEquals(clientId, ResourceServer.handleToken(token, "pub.flow:setResponse"));
        assertEquals("invalid_client", invoke("pub.oauth:getToken", "grant_type", "client_credentials", "client_id", clientId,
                "client_secret", "wrong").get("error"));

        String owned = invoke("pub.oauth:getToken", "grant_type", "password", "client_id", clientId, "client_secret", secret,
                "username", "Administrator", "password", "manage").getAsString("access_token");
        assertEquals("Administrator", ResourceServer.handleToken(owned, "pub.flow:setResponse"));
        // A wrong owner password gives invalid_request with a fixed description. Afterwards a
        // client from registerPublicClient, which names no allowed_grants, asks for
        // client_credentials and is refused with unauthorized_client.
        IDataMap wrong = invoke("pub.oauth:getToken", "grant_type", "password", "client_id", clientId,
                "client_secret", secret, "username", "Administrator", "password", "wrong");
        assertEquals("invalid_request", wrong.get("error"));
        assertEquals("Invalid resource owner credentials", wrong.get("error_description"));

        // the code grant is not among the client's grants
        assertEquals("unauthorized_client", invoke("pub.oauth:getToken", "grant_type", "client_credentials",
                "client_id", registerPublicClient("codeOnly")).get("error"));
    }

    @Test
    void confidentialClientAuthenticatesAtTheTokenEndpointWithItsIdAndSecret() throws Exception {
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        IDataMap client = invoke("wm.server.oauth:registerClient", "client_name", "webApp", "type", "confidential",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "allowed_grants", "authorization_code password", "token_refresh_limit", "2");
        String clientId = client.getAsString("client_id");
        String secret = client.getAsString("client_secret");

        // with Basic authentication, on a session of this machine whose authentication is asked again
        Session ssn = StateManager.createContext("http", UserManager.getUser("Administrator"));
        // The session from createContext belongs to Administrator, and postToken sends its id as
        // the ssnid cookie.
        ssn.setLastAuthFailed(true);
        // The extra header line must end in CRLF, because postToken puts it directly before the
        // Content-Type line. The Basic value is base64 of client id, ':' and secret.
        String basic = postToken(ssn, "grant_type=authorization_code&code=" + approvedCode(clientId) + "&code_verifier=" + VERIFIER,
                "Authorization: Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8)) + "\r\n");
        assertTrue(basic.startsWith("200 ") && basic.contains("access_token"), basic);

        // in the body: no answer carries the secret
        Session admin = StateManager.createContext("http", UserManager.getUser("Administrator"));
        String credentials = "&client_id=" + clientId + "&client_secret=" + secret;
        // Codes serve once, so a second approvedCode call provides a fresh code for the exchange
        // with credentials in the form body.
        String token = postToken(admin, "grant_type=authorization_code&code=" + approvedCode(clientId) + "&code_verifier=" + VERIFIER + credentials, "");
        assertTrue(token.startsWith("200 ") && token.contains("access_token") && !token.contains("client_secret"), token);
        // The refresh token is taken from the JSON body of the previous answer, with the same id
        // and secret appended to the form.
        String refreshed = postToken(admin, "grant_type=refresh_token&refresh_token=" + json(token, "refresh_token") + credentials, "");
        assertTrue(refreshed.startsWith("200 ") && !refreshed.contains("client_secret"), refreshed);
        assertEquals("Administrator", ResourceServer.handleToken(json(refreshed, "access_token"), "pub.flow:setResponse"));
        // An unknown refresh token must give status 400, and the error body must not echo the
        // secret either.
        String unknown = postToken(admin, "grant_type=refresh_token&refresh_token=unknown" + credentials, "");
        assertTrue(unknown.startsWith("400 ") && !unknown.contains("client_secret"), unknown);
    }

    /** The sweeper threads of the authentication cache that run now. */
    static List<Thread> cacheMonitors() {
        // Takes a snapshot of all live threads and keeps those whose class name ends with
        // AuthnCacheManager$CacheMonitor.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().endsWith("AuthnCacheManager$CacheMonitor")).collect(Collectors.toList());
    }

    @Test
    void ownersAskingForTokensAtOnceOnAFreshAuthenticationCacheAreEachLoggedInOnTheOneCache() throws Exception {
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        IDataMap client = invoke("wm.server.oauth:registerClient", "client_name", "crowd", "type", "confidential",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "allowed_grants", "password");
        // resetForJunitTests is looked up by name and made accessible; it is invoked on null
        // below, so it is static.
        Method fresh = AuthnCacheManager.class.getDeclaredMethod("resetForJunitTests");
        fresh.setAccessible(true);
        // Eight pool threads match the barrier's eight parties. A smaller pool could never release
        // the barrier, and its tasks would end in a timeout.
        ExecutorService callers = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 50; round++) {
                // Each existing monitor is interrupted and joined before the reset, so only
                // monitors started in this round are counted at its end. join blocks until the
                // thread has ended.
                for (Thread monitor : cacheMonitors()) {
                    monitor.interrupt();
                    monitor.join();
                }
                fresh.invoke(null);
                CyclicBarrier atOnce = new CyclicBarrier(8);
                List<Future<IDataMap>> answers = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    answers.add(callers.submit(() -> {
                        // Runs inside the task on the pool thread, so each caller invokes as
                        // Administrator rather than relying on the test thread's setup.
                        StartedServer.asAdministrator();
                        // All eight callers start getToken together on the fresh cache. The
                        // 30-second limit makes a stuck round fail the future instead of hanging
                        // the test.
                        atOnce.await(30, TimeUnit.SECONDS);
                        return invoke("pub.oauth:getToken", "grant_type", "password", "client_id", client.getAsString("client_id"),
                                "client_secret", client.getAsString("client_secret"), "username", "Administrator", "password", "manage");
                    }));
                }
                for (Future<IDataMap> answer : answers) {
                    // answer.get() rethrows a task's failure as an ExecutionException, and the
                    // answer is printed when the token is missing.
                    assertNotNull(answer.get().get("access_token"), answer.get().toString());
                }
                // However the eight first uses raced, exactly one monitor thread must be running
                // afterwards.
                assertEquals(1, cacheMonitors().size(), "round " + round);
            }
        } finally {
            // The pool is shut down in finally, so its threads stop even when a round fails.
            callers.shutdown();
        }
    }

    /** The status and body of the token endpoint's answer to the form posted over HTTP on the session, with the header lines. */
    static String postToken(Session ssn, String form, String headers) throws Exception {
        // Sends a raw HTTP/1.1 POST on a new connection to the server's port. Content-Length uses
        // form.length(), which equals the byte count because ISO-8859-1 encodes each character up
        // to U+00FF as one byte.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.getOutputStream().write(("POST /invoke/pub.oauth/getToken HTTP/1.1\r\nHost: 127.0.0.1\r\nCookie: ssnid=" + ssn.getSessionID()
                    + "\r\n" + headers + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + form.length() + "\r\n\r\n" + form)
                    .getBytes(StandardCharsets.ISO_8859_1));
            // HttpHeader parses the status line and headers, and the rest of the stream up to its
            // end is the body. The result is "status body", for example "200 {...}".
            HttpInputStream in = new HttpInputStream(s.getInputStream());
            HttpHeader h = new HttpHeader(HttpHeader.RESPONSE);
            h.read(in);
            return h.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String json(String body, String name) {
        // Replaces the whole body with the quoted string value of the key; (?s) lets '.' span line
        // breaks. The greedy leading ".*" picks the last occurrence. For example,
        // {"access_token":"A","refresh_token":"R"} with "refresh_token" yields "R". When nothing
        // matches, the body comes back unchanged.
        return body.replaceAll("(?s).*\"" + name + "\" *: *\"([^\"]*)\".*", "$1");
    }

    @Test
    void expiredTokensAndCodesAreRemovedOnSchedule() throws Exception {
        List<String> tasks = Arrays.stream(Scheduler.getTaskList()).map(CronJob::getName).collect(Collectors.toList());
        // Both removal jobs must be registered with the scheduler; the tasks themselves are then
        // run directly instead of waiting for their schedule.
        assertTrue(tasks.contains("OAuth Token Removal") && tasks.contains("OAuth Auth Code Removal"), tasks.toString());
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        String clientId = invoke("wm.server.oauth:registerClient", "client_name", "shortClient", "type", "public",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope", "token_lifetime", "1").getAsString("client_id");
        String code = approvedCode(clientId);
        String accessToken = invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", code,
                "client_id", clientId, "code_verifier", VERIFIER).getAsString("access_token");
        DBOAuthPersistor db = new DBOAuthPersistor();
        // The exchange stores exactly one token row for the code; its id is kept to check the row
        // is gone after removal.
        assertEquals(1, db.getTokenByAuthCode(code).size());
        String tokenId = db.getTokenByAuthCode(code).get(0).getTokenId();
        Thread.sleep(1500);
        assertThrows(LoginException.class, () -> ResourceServer.handleToken(accessToken, "pub.flow:setResponse"));
        // Running the token removal task once must delete the expired token, whether looked up by
        // auth code or by token id.
        new ScheduleTokenRemoval().run();
        assertEquals(0, db.getTokenByAuthCode(code).size());
        assertNull(db.getAccessTokenByTokenId(tokenId));

        // A stored code named "old", built from a map with only code and client_id.
        IDataMap old = new IDataMap("code", "old", "client_id", clientId);
        db.storeAuthorizationCodeInformation("old", new AuthCode(old));
        try (Connection c = JDBCConnectionManager.getConnection("ISInternal"); Statement st = c.createStatement()) {
            // Setting EXPIRE_TIME to 1 directly in the ISInternal database expires the row without
            // waiting.
            st.executeUpdate("UPDATE IS_OAUTH_AUTH_CODE SET EXPIRE_TIME = 1 WHERE AUTH_CODE = 'old'");
        }
        new ScheduleExpiredAuthCodeRemoval().run();
        try (Connection c = JDBCConnectionManager.getConnection("ISInternal"); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM IS_OAUTH_AUTH_CODE WHERE EXPIRE_TIME = 1")) {
            // A COUNT(*) query always returns one row, so next() positions on it.
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    void externalServerSecretGoesToThePasswordStoreAndItsTokensAreIntrospected() throws Exception {
        String json = new String(Files.readAllBytes(tmp.resolve("IntegrationServer/config/security/oauth/ext.json")), StandardCharsets.UTF_8);
        // After the server read ext.json, the file no longer holds the secret, yet the unencrypted
        // secret is still available from the external server's configuration.
        assertFalse(json.contains("s3cret"), json);
        assertEquals("s3cret", ExternalAuthServer.getAuthorizationServer("ext").getUnencryptedClientSecret());
        invoke("wm.server.oauth:addScope", "name", "flowscope", "values", new String[] {"pub.flow"});
        // Introspected tokens are accepted as the user configured for the external server. An
        // inactive token makes handleToken return null instead of throwing.
        assertEquals("Administrator", ResourceServer.handleToken("good", "pub.flow:setResponse", "ext"));
        assertNull(ResourceServer.handleToken("stale", "pub.flow:setResponse", "ext"));

        // a JWT of a server with a JWKS URI is checked in place with the keys downloaded from there (here as
        // Administrator: on a thread of its own the download's session takes a licence seat, and none is free)
        String clientId = invoke("wm.server.oauth:registerClient", "client_name", "jwtResource", "type", "public",
                "redirect_uris", "http://127.0.0.1/cb", "scopes", "flowscope").getAsString("client_id");
        // The issuer, audience and JWKS URI registered here must match the JWT's claims and the
        // loopback server's /jwks endpoint.
        invoke("wm.server.oauth:addAuthServer", "name", "jwtext", "client_id", clientId, "user", "Administrator", "issuer",
                "https://as.test", "audience", "rs", "jwks_uri", "http://127.0.0.1:" + introspection.getAddress().getPort() + "/jwks");
        // The header's key id and type and the claims for issuer, audience and scope line up with
        // the registration; the expiry is one minute ahead.
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("as1").type(new JOSEObjectType("at+jwt")).build(),
                new JWTClaimsSet.Builder().issuer("https://as.test").audience("rs").subject("someone").claim("scope", "flowscope")
                        .expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
        jwt.sign(new RSASSASigner(asKey));
        // The key set is fetched now, on the test thread, before in-place validation needs it.
        ExternalAuthServer.getAuthorizationServer("jwtext").loadJWKSet();
        // Turns on local JWT validation only for this block; finally clears the property so other
        // tests still use the default.
        System.setProperty("watt.server.oauth.jwt.validateInPlace", "true");
        try {
            assertEquals("Administrator", ResourceServer.handleToken(jwt.serialize(), "pub.flow:setResponse", "jwtext"));
            // A service outside "flowscope" is refused even for a validly signed JWT.
            assertThrows(LoginException.class, () -> ResourceServer.handleToken(jwt.serialize(), "wm.server.oauth:listClients", "jwtext"));
        } finally {
            System.clearProperty("watt.server.oauth.jwt.validateInPlace");
        }
    }

    @Test
    void clientsScopesAndTokensAreReadBackAfterRestart() throws Exception {
        String clientId = registerPublicClient("keptClient");
        String accessToken = invoke("pub.oauth:getToken", "grant_type", "authorization_code", "code", approvedCode(clientId),
                "client_id", clientId, "code_verifier", VERIFIER).getAsString("access_token");

        StartedServer.stop();
        // Clearing the Core cache manager between stop and start means the checks below read
        // clients, scopes and tokens back from the database rather than from memory.
        CacheManagerUtil.getCacheManager(CacheManagerUtil.generateCacheManagerName("Core")).clearAll();
        StartedServer.start(tmp.resolve("IntegrationServer"));
        // Restores Administrator and a fresh loopback socket after the restart, as before each
        // test.
        asAdministrator();

        ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
        assertEquals("keptClient", client.getName());
        assertEquals("http://127.0.0.1/cb", client.getRedirectURIs()[0]);
        assertNotNull(ConfigStore.getInstance().getScopeMapping("flowscope"));
        // The access token is looked up in every store, and its token id must lead back to the
        // same client.
        AccessToken at = ConfigStore.getInstance().getAccessTokenFromAllStores(accessToken);
        assertEquals(clientId, ConfigStore.getInstance().getToken(at.getTokenId()).getClientId());
        // pub.flow:setResponseCode falls under the pub.flow value mapped to "flowscope", so the
        // token issued before the restart is still accepted.
        assertEquals("Administrator", ResourceServer.handleToken(accessToken, "pub.flow:setResponseCode"));
    }
}
