/*
 * Registers a BasicModuleFactory under the basic mechanism over a users file created offline. It
 * fetches the module by the token's type and checks that the right password yields the user id and
 * a wrong one yields null. The registration and the PAM flag are process-wide, so the finally
 * block undoes both even when an assertion fails.
 */
package com.wm.app.b2b.server.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.security.auth.Module;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy "basic" mechanism: a registered BasicModuleFactory hands out the module that turns a
 * name and password into the user's id.
 */
class BasicModuleFactoryTest {

    @TempDir
    Path tmp;

    @Test
    void registeredBasicModuleChecksNameAndPassword() throws Exception {
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        // The users file path comes from the Resources just set, and initOffline writes the
        // default Administrator account there, since the directory is new.
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        AuthenticationManager.registerMechanism("basic", new BasicModuleFactory());
        try {
            Module module = AuthenticationManager.getAuthenticationModule(new BasicToken("Administrator", "manage").getType());
            assertEquals("Administrator", module.processToken(new BasicToken("Administrator", "manage")));
            assertNull(module.processToken(new BasicToken("Administrator", "wrong")));
        } finally {
            AuthenticationManager.unregisterMechanism("basic", true);
            AuthenticationManager.setPAMused(false);
        }
    }
}
