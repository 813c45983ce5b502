package com.wm.app.b2b.server.ilive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users of a cloud container come from the identity token of their login: its groups and roles
 * become the local groups of the same name.
 */
class ILiveContainerUserManagerTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void users() throws Exception {
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
    }

    @Test
    void tokenGroupsAndRolesBecomeLocalGroupsAndATokenWithNeitherIsAnonymous() {
        WebmethodsSecurityToken token = new WebmethodsSecurityToken("SAML", new WebmethodsUserPrincipal("tenant1\\alice"),
                new WebmethodsGroupPrincipal[] {new WebmethodsGroupPrincipal("Developers,NoSuchGroup")},
                new WebmethodsRolePrincipal[] {new WebmethodsRolePrincipal("Administrators")}, null);
        ILiveContainerUser alice = ILiveContainerUserManager.addUser(token);
        // the tenant prefix is split off the user name
        assertEquals("alice", alice.getName());
        assertTrue(alice.hasMember("Developers"));
        assertTrue(alice.hasMember("Administrators"));
        assertFalse(alice.hasMember("NoSuchGroup"));
        assertFalse(alice.hasMember("Anonymous"));
        assertSame(alice, ILiveContainerUserManager.getUser("alice"));

        ILiveContainerUser bob = ILiveContainerUserManager.addUser(new WebmethodsSecurityToken("SAML",
                new WebmethodsUserPrincipal("bob"), null, null, null));
        assertTrue(bob.hasMember("Anonymous"));

        assertNull(ILiveContainerUserManager.addUser(new WebmethodsSecurityToken("SAML", null, null, null, null)));
    }
}
