/*
 * Each test starts from users and ACL files that do not exist yet. JUnit gives every test a new
 * temporary directory, and load() initialises the static UserManager and ACLManager there offline.
 * The tests then change users, groups and ACLs through those static managers and assert the
 * decisions that follow. Several tests reload from disk so that what they check is the written
 * file, not only the state in memory.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.security.PasswordUtil;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.EncUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users, groups and passwords of the users file, and the ACL decisions made on them.
 */
class UserManagerTest {

    /**
     * JUnit injects a new directory for each test, so users.cnf and acls.cnf are absent when
     * load() runs.
     */
    @TempDir
    Path tmp;

    File users;

    /**
     * Both managers hold static state, so each test re-initialises them against its own fresh
     * directory before it runs.
     */
    @BeforeEach
    void load() throws Exception {
        users = tmp.resolve("users.cnf").toFile();
        UserManager.initOffline(users);
        ACLManager.initOffline(tmp.resolve("acls.cnf").toFile(), true);
    }

    @Test
    void missingUsersFileIsWrittenWithTheHashedDefaultAdministrator() throws Exception {
        assertTrue(users.isFile());
        String text = new String(Files.readAllBytes(users.toPath()), StandardCharsets.UTF_8);
        // The default password must not appear in clear text between XML tags of the written file.
        assertFalse(text.contains(">manage<"), "the password is kept as a hash");

        // Reloading makes the checks below run against the hash read back from disk.
        UserManager.initOffline(users);
        User admin = UserManager.getUser("Administrator");
        assertTrue(admin.checkPassword("manage"));
        assertFalse(admin.checkPassword("Manage"));
        assertTrue(admin.isAdministrator());
        // getUser(null) returns the default user, and an empty password must not authenticate it.
        assertFalse(UserManager.getDefaultUser().checkPassword(""), "no password means no login");
        assertEquals(UserManager.getDefaultUser(), UserManager.getUser(null));
    }

    @Test
    void passwordHashesOfEachFormAreChecked() throws Exception {
        // addUser stores the password hashed, in a form PasswordUtil accepts.
        User u = UserManager.addUser("joe", "secret1");
        assertTrue(PasswordUtil.isPasswordSupported(u.getPassword()));
        assertTrue(u.checkPassword("secret1"));
        assertFalse(u.checkPassword("secret2"));

        // the older plain digest form, salted with the user name
        String legacy = Credential.HASH + new String(Base64.encode(Util.getDigest(EncUtil.getNetBytes("joe" + "old"))));
        // For user joe and password old, the digest input is the bytes of "joeold", Base64-encoded
        // after the HASH prefix; checkPassword must recompute exactly this to accept old.
        u.setPassword(legacy);
        assertTrue(u.checkPassword("old"));
        assertFalse(u.checkPassword("secret1"));
    }

    @Test
    void authenticationTellsWrongPasswordFromUnknownUser() throws Exception {
        assertEquals("Administrator", UserManager.authenticateUser("Administrator", "manage").getAuthenticatedUser().getName());
        // A known user with a wrong or null password throws, while an unknown user yields null, so
        // callers must handle both outcomes.
        assertThrows(FailedLoginException.class, () -> UserManager.authenticateUser("Administrator", "nope"));
        assertThrows(FailedLoginException.class, () -> UserManager.authenticateUser("Administrator", null));
        assertNull(UserManager.authenticateUser("nobody", "x"));
    }

    @Test
    void usersAndGroupsSurviveSaveAndLoad() throws Exception {
        User u = UserManager.addUser("ann", "pw-ann");
        Group g = UserManager.addGroup("Ops");
        g.add(u);
        // The reload below reads the file this save wrote.
        assertTrue(UserManager.save());

        UserManager.initOffline(users);
        User ann = UserManager.getUser("ann");
        assertNotNull(ann);
        assertTrue(ann.checkPassword("pw-ann"));
        assertTrue(UserManager.getGroup("Ops").hasMember(ann));
        // Ann appears in Everybody even though the test added her only to Ops.
        assertTrue(UserManager.getGroup("Everybody").membershipNames().contains("ann"));

        // Deleting the user also drops her from Ops; this hasMember overload takes a name.
        assertTrue(UserManager.deleteUser("ann"));
        assertFalse(UserManager.getGroup("Ops").hasMember("ann"));
    }

    @Test
    void aclRefusesAnonymousAndDenyOutweighsAllow() throws Exception {
        User admin = UserManager.getUser("Administrator");
        User anonymous = UserManager.getDefaultUser();
        assertTrue(ACLManager.allow("Default", admin));
        // The administrator passes Default but anonymous does not, although Everybody is allowed.
        assertFalse(ACLManager.allow("Default", anonymous), "Default allows Everybody but denies Anonymous");
        assertTrue(ACLManager.allow("Anonymous", anonymous));
        assertFalse(ACLManager.allow("Administrators", anonymous));
        assertFalse(ACLManager.allow("NoSuchAcl", admin), "an unknown ACL falls back to the default access");

        User bob = UserManager.addUser("bob", "pw-bob");
        Group blocked = UserManager.addGroup("Blocked");
        blocked.add(bob);
        // Bob falls under both the allow list (Everybody) and the deny list (Blocked), so the
        // result shows which list wins.
        ACLGroup acl = ACLManager.addGroup("Mixed", new Group[] {UserManager.getGroup("Everybody")}, new Group[] {blocked});
        assertFalse(acl.allow(bob, true));
        assertTrue(acl.allow(admin, false));

        UserManager.deleteGroup("Blocked");
        // With Blocked deleted, only the Everybody allow entry still matches bob.
        assertTrue(acl.allow(bob, false), "a deleted group leaves every ACL");
    }

    @Test
    void anUnreadableAclFileLeavesEachAclToTheDefaultAccess() throws Exception {
        // The ACL manager is terminated first so that init reads the file rewritten below.
        ACLManager.terminate();
        // The record element is never closed, so this XML cannot be parsed.
        Files.write(tmp.resolve("acls.cnf"), "<Values version=\"2.0\">\n  <record name=\"groups\"".getBytes(StandardCharsets.UTF_8));
        ACLManager.init(tmp.toFile(), true);
        // With the ACL file unreadable, even the administrator is refused by Administrators.
        assertFalse(ACLManager.allow("Administrators", UserManager.getUser("Administrator")));
    }
}
