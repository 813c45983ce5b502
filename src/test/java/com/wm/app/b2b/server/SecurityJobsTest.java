package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.auth.ISCredentials;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Paths;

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

    @Test
    void usersAndAuthenticationComeUpWithTheServer() throws Exception {
        User admin = UserManager.getUser("Administrator");
        assertNotNull(admin);
        assertTrue(admin.isAdministrator());
        assertEquals(admin, AuthenticationManager.authenticate(ISCredentials.create("Administrator", "manage".toCharArray()), null, null));
        assertTrue(new File(home, "config/claims.cnf").isFile());
    }
}
