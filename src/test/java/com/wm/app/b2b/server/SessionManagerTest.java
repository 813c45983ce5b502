/*
 * Drives one SessionManager, built once over an offline user store in a temporary directory. It
 * covers creating, finding and killing a session, the refusal of a session to a non-administrator
 * when no licence seat is free, and the idle sweep that run() performs when called directly.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sessions: created, found and killed; the sweeper ends idle ones; without a licence only
 * administrators get one.
 */
class SessionManagerTest {

    @TempDir
    static Path tmp;

    static SessionManager sm;

    @BeforeAll
    static void users() throws Exception {
        UserManager.initOffline(tmp.resolve("users.cnf").toFile());
        sm = SessionManager.create();
    }

    @Test
    void administratorSessionIsCreatedFoundAndKilled() {
        Session s = sm.createContext(60000, "admin", UserManager.getUser("Administrator"));
        assertNotNull(s);
        assertSame(s, sm.getSession(s.getSessionID()));
        sm.killContext(s);
        assertNull(sm.getSession(s.getSessionID()));
    }

    @Test
    void withoutALicenceSeatOtherUsersGetNoSession() {
        User ann = UserManager.addUser("ann", "ann-pw");
        assertNull(sm.createContext(60000, "ann", ann));
    }

    @Test
    void sweeperEndsIdleSessions() throws Exception {
        // The smallest timeout together with the 50 ms sleep leaves the session past its limit,
        // and run() is called on the test thread, so the sweep has finished before the assertion.
        Session s = sm.createContext(1, "idle", UserManager.getUser("Administrator"));
        Thread.sleep(50);
        sm.run();
        assertNull(sm.getSession(s.getSessionID()));
    }
}
