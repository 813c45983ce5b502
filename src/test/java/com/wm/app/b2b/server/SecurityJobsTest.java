/*
 * Starts one server on a copy of the shipped home, with the SvcTest package and a
 * restrictedServices.cnf that lists only svctest.flows:greet, and checks the security state it
 * comes up with. Both tests share that server: one checks the Administrator user and the claims
 * file, the other that the listed flow is refused even to Administrator, and that a Java service
 * is refused while the Java service setting is RESTRICTED.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The security jobs on a started server (a copy of the shipped home, loopback port): users, ACL
 * files and claims loaded at start, and the services restricted by restrictedServices.cnf and the
 * Java service setting.
 */
class SecurityJobsTest {

    @TempDir
    static Path tmp;

    /**
     * Static, set in start() and read by the tests.
     */
    static File home;

    @BeforeAll
    static void start() throws Exception {
        home = tmp.resolve("IntegrationServer").toFile();
        StartedServer.copy(Paths.get("IntegrationServer"), home.toPath());
        StartedServer.copy(Paths.get("src/test/resources/svctest/packages/SvcTest"), home.toPath().resolve("packages/SvcTest"));
        // Written before the start, so the server reads it when it starts.
        Files.write(home.toPath().resolve("restrictedServices.cnf"), "svctest.flows:greet\n".getBytes(StandardCharsets.UTF_8));
        StartedServer.start(home.toPath());
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void usersAndClaimsComeUpWithTheServer() throws Exception {
        // authentication on a started server: HTTPServeTest's logins and 401s
        User admin = UserManager.getUser("Administrator");
        assertNotNull(admin);
        assertTrue(admin.isAdministrator());
        assertTrue(new File(home, "config/claims.cnf").isFile());
    }

    @Test
    void restrictedServicesAndJavaServicesAreRefusedAsConfigured() throws Exception {
        StartedServer.asAdministrator();
        // hello is not listed, so it runs; greet, which is listed, is refused next, though the
        // caller is Administrator.
        assertEquals("Hello, Al", StartedServer.invoke("svctest.util:hello", "name", "Al").getAsString("greeting"));
        AccessException e = assertThrows(AccessException.class, () -> StartedServer.invoke("svctest.flows:greet", "names", new String[] {"Al"}));
        assertTrue(e.getMessage().contains("greet"), e.getMessage());
        // The setting is changed on the running server; the finally sets it back to ALL so that
        // later invocations in this JVM can run Java services again.
        com.wm.util.Config.setProperty(RestrictedServicesManager.WATT_SERVER_JAVA_SERVICE_RESTRICTION, "RESTRICTED");
        try {
            assertThrows(AccessException.class, () -> StartedServer.invoke("svctest.util:hello", "name", "Al"));
        } finally {
            com.wm.util.Config.setProperty(RestrictedServicesManager.WATT_SERVER_JAVA_SERVICE_RESTRICTION, "ALL");
        }
    }
}
