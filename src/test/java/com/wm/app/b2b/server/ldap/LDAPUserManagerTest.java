/*
 * Builds one in-memory LDAP directory with two people and one group, ops, that lists only alice.
 * The BeforeAll hook sets the group object class, starts the user manager and the LDAP user
 * manager offline against files in a temp directory, and registers a single configured server that
 * points at the directory. Tests then go only through UserManager, which resolves directory users
 * and groups under an LDAP/ prefix. The AfterAll hook shuts down the LDAP manager, clears the
 * property and stops the directory.
 */
package com.wm.app.b2b.server.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.Config;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LDAP users and groups, from an in-memory directory on loopback, through the user manager.
 */
class LDAPUserManagerTest {

    /**
     * Directory shared by both tests; its listen port is chosen at start and put into the server
     * URL.
     */
    static InMemoryDirectoryServer ds;

    @TempDir
    static Path tmp;

    @BeforeAll
    static void directory() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // Port 0 picks a free port on loopback; the null start-TLS socket factory leaves the
        // listener as plain LDAP.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        ds = new InMemoryDirectoryServer(cfg);
        // Entries go in parent first, because the in-memory server refuses an entry whose parent
        // is not there yet.
        ds.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ds.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ds.add("dn: ou=groups,dc=example,dc=com", "objectClass: organizationalUnit", "ou: groups");
        ds.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
                "cn: Alice", "sn: A", "userPassword: alice-pw");
        ds.add("dn: uid=carl,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: carl",
                "cn: Carl", "sn: C", "userPassword: carl-pw");
        // The member attribute holds alice's full DN; carl is left out on purpose for the
        // membership check.
        ds.add("dn: cn=ops,ou=groups,dc=example,dc=com", "objectClass: groupOfNames", "cn: ops",
                "member: uid=alice,ou=people,dc=example,dc=com");
        ds.startListening();

        // Set before the LDAP manager is created, so the group searches it runs look for
        // groupOfNames entries.
        Config.setProperty(ConfiguredServer.LDAP_GROUP_OBJCLASS, "groupOfNames");
        // Local users live in a temp users.cnf, so directory lookups are not mixed with an
        // existing local user store.
        UserManager.initOffline(new File(tmp.toFile(), "users.cnf"));
        File ldapCnf = new File(tmp.toFile(), "ldap.cnf");
        LDAPUserManagerV2 lum = new LDAPUserManagerV2();
        lum.initializeOffline(ldapCnf);
        ConfiguredServer cs = new ConfiguredServer();
        // User ids come from uid under ou=people, group ids from cn under ou=groups, and member
        // links each group to its users.
        IData settings = IDataFactory.create(new Object[][] {
            {ConfiguredServer.URL_KEY, "ldap://127.0.0.1:" + ds.getListenPort()},
            {ConfiguredServer.USE_AF_KEY, "false"},
            {ConfiguredServer.UID_PROP_KEY, "uid"},
            {ConfiguredServer.USER_ROOT_DN_KEY, "ou=people,dc=example,dc=com"},
            {ConfiguredServer.M_ATTR_KEY, "member"},
            {ConfiguredServer.GID_PROP_KEY, "cn"},
            {ConfiguredServer.GROUP_ROOT_DN_KEY, "ou=groups,dc=example,dc=com"}});
        cs.setFromData(settings);
        // Until this server is added, the manager has no directory to search and LDAP lookups find
        // nothing.
        lum.addConfiguredServer(cs);
    }

    @AfterAll
    static void stop() {
        LDAPUserManagerV2 lum = LDAPUserManagerV2.getInstance();
        // getInstance can return null, for example if the setup failed before the manager was
        // created.
        if (lum != null) lum.shutdown();
        // Cleared so later tests in the same JVM do not inherit the group object class.
        Config.setProperty(ConfiguredServer.LDAP_GROUP_OBJCLASS, (String) null);
        ds.shutDown(true);
    }

    @Test
    void directoryUserLogsInAndResolvesGroups() throws Exception {
        User alice = UserManager.authenticateUser("alice", "alice-pw").getAuthenticatedUser();
        assertNotNull(alice);
        // Directory users come back with the source name LDAP/ followed by their uid.
        assertEquals("LDAP/alice", alice.getSourceName());
        Group ops = UserManager.getGroup("LDAP/ops");
        assertNotNull(ops);
        assertTrue(ops.hasMember(alice));

        // carl is found without a password, so lookup alone reaches the directory; he exists but
        // is not in ops.
        User carl = UserManager.getUser("carl");
        assertNotNull(carl);
        assertFalse(ops.hasMember(carl));
    }

    @Test
    void wrongDirectoryPasswordIsRefused() throws Exception {
        // A refused login may either return null or throw FailedLoginException; both count as
        // refused.
        try {
            assertNull(UserManager.authenticateUser("alice", "wrong"));
        } catch (javax.security.auth.login.FailedLoginException expected) {
            // refused
        }
        // The failed attempt must not leave a local user named alice behind.
        assertNull(UserManager.getLocalUser("alice"));
    }
}
