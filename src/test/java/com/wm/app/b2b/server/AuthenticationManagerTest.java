/*
 * Builds an offline server environment in a temporary home, with the shipped JAAS file and the
 * users file, and calls AuthenticationManager.init without starting a server. The tests then
 * authenticate through login, which wraps ISCredentials. They check the user that comes back, or
 * the message id of the AccessException that is thrown.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Authentication through JAAS with the shipped config/is_jaas.cnf, and the legacy path.
 */
class AuthenticationManagerTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void home() throws Exception {
        // The resources are set first because the config folder used by the copy and by
        // UserManager comes from them.
        File home = tmp.resolve("IntegrationServer").toFile();
        Server.setResources(new Resources(home, true));
        // The source path is relative to the working directory, so the tests must run from the
        // folder that holds IntegrationServer.
        Files.copy(Paths.get("IntegrationServer/config/is_jaas.cnf"), new File(Server.getResources().getConfigDir(), "is_jaas.cnf").toPath());
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        // The JAAS configuration is re-read only after is_jaas.cnf is in place, and init runs
        // after it.
        ISJAASConfiguration.getInstance().refresh();
        AuthenticationManager.init();
    }

    static User login(String name, String password) throws AccessException {
        // A null password is passed on as a null character array, not an empty one, and the two
        // null arguments are passed as they stand.
        return AuthenticationManager.authenticate(ISCredentials.create(name, password == null ? null : password.toCharArray()), null, null);
    }

    @Test
    void passwordLoginGoesThroughTheTransportLoginContext() throws Exception {
        assertTrue(AuthenticationManager.isJaasEnabled());
        assertEquals("Administrator", login("Administrator", "manage").getName());
        // a second login is answered from the authentication cache
        assertEquals("Administrator", login("Administrator", "manage").getName());
    }

    @Test
    void badCredentialsAndDisabledUsersAreRefused() throws Exception {
        AccessException e = assertThrows(AccessException.class, () -> login("Administrator", "wrong"));
        // A wrong password gives INVALID_CREDENTIALS, which the disabled user's ACCESS_DENY below
        // is checked against.
        assertEquals(AccessExceptionBundle.INVALID_CREDENTIALS, e.getMsgId());
        assertThrows(AccessException.class, () -> login("nobody", "x"));
        assertThrows(AccessException.class, () -> login("Administrator", null));
        assertThrows(AccessException.class, () -> login(null, null), "no login module takes a request without a name");

        // The user is added and then disabled; the correct password is still refused, with a
        // different message id.
        User dis = UserManager.addUser("dis", "dis-pw");
        dis.setEnabled(false);
        AccessException denied = assertThrows(AccessException.class, () -> login("dis", "dis-pw"));
        assertEquals(AccessExceptionBundle.ACCESS_DENY, denied.getMsgId());
    }
}
