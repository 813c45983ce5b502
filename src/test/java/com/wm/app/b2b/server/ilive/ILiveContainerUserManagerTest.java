/*
 * Builds an offline server under a temporary home, with users, ACLs, the JAAS configuration copied
 * from the working directory, and one PKCS12 file registered as both the SAML key store and trust
 * store, then checks how container users are made. The setup order matters: resources first, since
 * every later call resolves its config file under them; JAAS refresh only after the file is
 * copied; authentication last. One test logs in fully from a generated assertion, the other builds
 * tokens directly; both register their users in ILiveContainerUserManager, which getUser reads
 * back.
 */
package com.wm.app.b2b.server.ilive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users of a cloud container come from the identity token of their login: a SAML assertion of a
 * tenant's user logs in through the container login module, and the token's groups and roles
 * become the local groups of the same name.
 */
class ILiveContainerUserManagerTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void users() throws Exception {
        // The server home sits in an IntegrationServer folder under the temporary directory; every
        // config path below resolves inside it.
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        UserManager.initOffline(Server.getResources().getConfigFile(UserManager.USERS_FILE));
        // Copied from a path relative to the working directory, so the tests must run from a
        // directory that holds IntegrationServer/config; the file must be in place before the JAAS
        // refresh below.
        Files.copy(Paths.get("IntegrationServer/config/is_jaas.cnf"), new File(Server.getResources().getConfigDir(), "is_jaas.cnf").toPath());
        OutboundPasswordAdministrator.shutdown();
        // Shut down and opened again so the password administrator works on this home's config
        // directory.
        OutboundPasswordAdministrator.init(Server.getResources().getConfigDir());
        ACLManager.initOffline(Server.getResources().getConfigFile("acls.cnf"), true);
        // Rereads the JAAS configuration so the copied file, with its login modules, takes effect
        // before authentication starts.
        ISJAASConfiguration.getInstance().refresh();
        // Initialised after users, ACLs and JAAS are ready; authenticate in the first test depends
        // on it.
        AuthenticationManager.init();
        File ks = tmp.resolve("saml.p12").toFile();
        // One key pair under alias saml, subject CN=idp, written to the PKCS12 file.
        StartedServer.keyPair(ks.toPath(), "saml", "CN=idp");
        // The same file is registered as key store samlks and, below, as trust store samlts, so
        // the signing certificate is also the trusted one.
        ISKeyStoreManager.getInstance().createKeyStore(IDataFactory.create(new Object[][] {{"keyStoreName", "samlks"},
            {"keyStoreType", "PKCS12"}, {"keyStoreLocation", ks.getPath()}, {"keyStorePassword", "changeit"},
            {"keyAliasesAndKeyPasswords", new IDataMap("keyAliases", new String[] {"saml"}, "keyPasswords", new String[] {"changeit"}).getIData()}}));
        ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {{"keyStoreName", "samlts"},
            {"keyStoreType", "PKCS12"}, {"keyStoreLocation", ks.getPath()}, {"keyStorePassword", "changeit"}}));
        // These aliases must match the store names and the key alias created above.
        Config.setProperty("watt.security.saml.keystore.alias", "samlks");
        Config.setProperty("watt.security.saml.privateKey.keyalias", "saml");
        Config.setProperty("watt.security.saml.truststore.alias", "samlts");
        Config.setProperty("watt.security.saml.truststore.keyalias", "saml");
    }

    @AfterAll
    static void tearDown() {
        // The four SAML properties set in setup are set back to null, so later test classes in the
        // same JVM do not inherit them.
        for (String k : new String[] {"keystore.alias", "privateKey.keyalias", "truststore.alias", "truststore.keyalias"}) {
            Config.setProperty("watt.security.saml." + k, (String) null);
        }
        OutboundPasswordAdministrator.shutdown();
    }

    @Test
    void samlAssertionOfATenantUserLogsInAContainerUserWithItsGroups() throws Exception {
        ISCredentials creds = new ISCredentials();
        // The user name carries a tenant prefix before a single backslash, with one group,
        // Developers.
        creds.setSamlAssertion(SAMLOSGiManager.instance().generateAssertion("tenant2\\carol", new String[] {"Developers"}, null, null));
        User carol = AuthenticationManager.authenticate(creds, null, null);
        // The tenant2 prefix is dropped from the name.
        assertEquals("carol", carol.getName());
        // Logging in through the container login module yields a container user, not an ordinary
        // local one.
        assertTrue(carol instanceof ILiveContainerUser);
        assertTrue(carol.hasMember("Developers"));
        // The login leaves the user registered, and the manager hands back that same instance.
        assertSame(carol, ILiveContainerUserManager.getUser("carol"));
    }

    @Test
    void tokenGroupsAndRolesBecomeLocalGroupsAndATokenWithNeitherIsAnonymous() {
        // One group principal holds two names separated by a comma, and a role principal names
        // Administrators; the assertions show the names are split and only those that exist
        // locally are kept.
        WebmethodsSecurityToken token = new WebmethodsSecurityToken("SAML", new WebmethodsUserPrincipal("tenant1\\alice"),
                new WebmethodsGroupPrincipal[] {new WebmethodsGroupPrincipal("Developers,NoSuchGroup")},
                new WebmethodsRolePrincipal[] {new WebmethodsRolePrincipal("Administrators")}, null);
        ILiveContainerUser alice = ILiveContainerUserManager.addUser(token);
        // the tenant prefix is split off the user name
        assertEquals("alice", alice.getName());
        assertTrue(alice.hasMember("Developers"));
        // A role is mapped to a local group just as a group is.
        assertTrue(alice.hasMember("Administrators"));
        assertFalse(alice.hasMember("NoSuchGroup"));
        // A token that brings groups or roles gets no Anonymous membership.
        assertFalse(alice.hasMember("Anonymous"));
        assertSame(alice, ILiveContainerUserManager.getUser("alice"));

        // No tenant prefix and neither groups nor roles.
        ILiveContainerUser bob = ILiveContainerUserManager.addUser(new WebmethodsSecurityToken("SAML",
                new WebmethodsUserPrincipal("bob"), null, null, null));
        // With no group or role at all, the user falls back to Anonymous.
        assertTrue(bob.hasMember("Anonymous"));

        // Without a user principal no user is made, and null is returned.
        assertNull(ILiveContainerUserManager.addUser(new WebmethodsSecurityToken("SAML", null, null, null, null)));
    }
}
