package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.auth.ISCredentials;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security jobs on a started server (a copy of the shipped home, loopback port): users and
 * ACL files loaded at start, JAAS authentication, ACL checks of invokes, admin login.
 */
class SecurityJobsTest {

    @TempDir
    static Path tmp;

    static Thread main;
    static File home;
    static int port;

    @BeforeAll
    static void start() throws Exception {
        home = tmp.resolve("IntegrationServer").toFile();
        ServerStartTest.copy(Paths.get("IntegrationServer"), home.toPath());
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        System.setProperty("watt.server.exitOnShutdown", "false");
        String[] argv = {"-home", home.toString(), "-port", String.valueOf(port)};
        main = new Thread(() -> Main.main(argv), "main");
        main.start();
        long end = System.currentTimeMillis() + 120000;
        while (!Server.isRunning() && main.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(Server.isRunning());
    }

    @AfterAll
    static void stop() throws Exception {
        new File(home, "bin/.lock").delete();
        main.join(30000);
    }

    static HttpResponse<String> get(String path, String user, String password) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void usersAndAuthenticationComeUpWithTheServer() throws Exception {
        User admin = UserManager.getUser("Administrator");
        assertNotNull(admin);
        assertTrue(admin.isAdministrator());
        assertEquals(admin, AuthenticationManager.authenticate(ISCredentials.create("Administrator", "manage".toCharArray()), null, null));
        assertTrue(new File(home, "config/claims.cnf").isFile());
    }

    @Test
    void invokesAreCheckedAgainstTheServiceAcl() throws Exception {
        HttpResponse<String> ok = get("/invoke/wm.server.access/userAclList", "Administrator", "manage");
        assertEquals(200, ok.statusCode());
        assertTrue(ok.body().contains("Administrators"));
        assertTrue(new File(home, "config/acls.cnf").isFile());

        assertEquals(401, get("/invoke/wm.server.access/userAclList", "Administrator", "wrong").statusCode());
        assertNotEquals(200, get("/invoke/wm.server.access/userAclList", null, null).statusCode());
    }

    @Test
    void adminLoginOpensASession() throws Exception {
        HttpResponse<String> r = get("/invoke/wm.server/login?username=Administrator&password=manage", null, null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("sessionId"));
    }
}
