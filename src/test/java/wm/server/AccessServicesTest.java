/*
 * Runs the access services directly against users and ACL files in a fresh temporary server home
 * for each test, then reads the results through UserManager and ACLManager. Password rules are
 * turned on through Config properties inside a test and cleared afterwards. The last test reloads
 * both managers from their files to show that the changes were written.
 */
package wm.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.util.Config;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wm.server.access services on the users and ACL files: adding and changing users under
 * the password rules, group membership and ACL lists.
 */
class AccessServicesTest {

    @TempDir
    Path tmp;

    @BeforeEach
    void load() throws Exception {
        // A new Resources over the temp directory for each test, then users and ACLs loaded from
        // its config files, so no test sees another's users.
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        UserManager.initOffline(Server.getResources().getConfigFile("users.cnf"));
        ACLManager.initOffline(Server.getResources().getConfigFile("acls.cnf"), true);
    }

    @AfterEach
    void lax() {
        // Setting null clears the rule properties, so strict mode or a history length from one
        // test does not apply to the next.
        Config.setProperty("watt.server.password.mode", (String) null);
        Config.setProperty("watt.server.password.historyLength", (String) null);
        Config.setProperty("watt.server.password.minDigits", (String) null);
    }

    static IDataMap call(String svc, Object... kv) throws Exception {
        // Pairs keys and values from the arguments, runs the static access method of that name on
        // the pipeline, and wraps the same pipeline, which now holds outputs such as success.
        IData pipe = new IDataMap(kv).getIData();
        access.class.getMethod(svc, IData.class).invoke(null, pipe);
        return new IDataMap(pipe);
    }

    @Test
    void strictPasswordRulesRefuseWeakPasswordsUnlessBypassed() throws Exception {
        Config.setProperty("watt.server.password.mode", "strict");
        Config.setProperty("watt.server.password.minDigits", "1");
        // With strict mode and one digit required, the password short is refused and no user weak
        // is created; longenoughpw has no digit.
        assertFalse(call("addUsers", "users", "weak;short").getAsBoolean("success"));
        assertNull(UserManager.getUser("weak"));
        assertFalse(call("addUsers", "users", "nodigit;longenoughpw").getAsBoolean("success"));
        assertFalse(call("addUsers", "users", "runs;aaaa1bcdefg").getAsBoolean("success"), "four identical characters in a row");
        // longenough1 meets every rule; with $bPR true even x is accepted and stored.
        assertTrue(call("addUsers", "users", "good;longenough1").getAsBoolean("success"));
        assertTrue(call("addUsers", "users", "client;x", "$bPR", "true").getAsBoolean("success"));
        assertTrue(UserManager.getUser("client").checkPassword("x"));
    }

    @Test
    void changedPasswordMayNotRepeatTheHistory() throws Exception {
        Config.setProperty("watt.server.password.historyLength", "2");
        // With a history length of 2, first-pw and second-pw are both remembered. So going back to
        // first-pw is refused, and second-pw stays in force.
        call("addUsers", "users", "eve;first-pw");
        assertTrue(call("userChange", "username", "eve", "password", "second-pw").getAsBoolean("success"));
        assertFalse(call("userChange", "username", "eve", "password", "first-pw").getAsBoolean("success"));
        assertTrue(UserManager.getUser("eve").checkPassword("second-pw"));
        // An unknown user reports success as false rather than throwing.
        assertFalse(call("userChange", "username", "nobody", "password", "x").getAsBoolean("success"));
    }

    @Test
    void disablingGroupsAndAclsAreSaved() throws Exception {
        // One user per line, as name;password, separated by newlines.
        call("addUsers", "users", "amy;pw1\nben;pw2");
        // The pipeline key is the user name and its value the new state.
        call("setUserDisabled", "ben", "disabled");
        assertFalse(UserManager.getUser("ben").isEnabled());

        assertTrue(call("updateUsersGroups", "usergroupdata", "Ops;amy,ben").getAsBoolean("success"));
        // The second update lists amy alone and ben leaves Ops, so each update sets the whole
        // membership.
        call("updateUsersGroups", "usergroupdata", "Ops;amy");
        assertTrue(UserManager.getGroup("Ops").hasMember("amy"));
        assertFalse(UserManager.getGroup("Ops").hasMember("ben"));

        // After this update, amy, a member of Ops, is allowed by OpsAcl and ben is not.
        call("updateACLs", "acldata", "OpsAcl;Ops;Anonymous:");
        assertTrue(ACLManager.allow("OpsAcl", UserManager.getUser("amy")));
        assertFalse(ACLManager.allow("OpsAcl", UserManager.getUser("ben")));

        // Reloading from the files shows that the disabled flag and the new ACL were saved, not
        // just held in memory.
        UserManager.initOffline(Server.getResources().getConfigFile("users.cnf"));
        ACLManager.initOffline(Server.getResources().getConfigFile("acls.cnf"));
        assertFalse(UserManager.getUser("ben").isEnabled());
        assertNotNull(ACLManager.getGroup("OpsAcl"));
        String[] acls = call("userAclList", "username", "amy").getAsStringArray("acls");
        assertTrue(java.util.Arrays.asList(acls).contains("OpsAcl"));
        // ben, outside Ops, gets no Administrators entry in his list.
        assertFalse(java.util.Arrays.asList(call("userAclList", "username", "ben").getAsStringArray("acls")).contains("Administrators"));
    }
}
