package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.b2b.server.auth.ISCredentials;

import java.io.File;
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

    static File home;

    @BeforeAll
    static void start() throws Exception {
        home = tmp.resolve("IntegrationServer").toFile();
        StartedServer.copy(Paths.get("IntegrationServer"), home.toPath());
        StartedServer.start(home.toPath());
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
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
