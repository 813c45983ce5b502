/*
 * Starts a full server with vault secret management switched on through environment variables. It
 * then adds a JDBC driver and pool through services, so the pool password is written to the vault
 * store. After a restart, it shows that the pool still opens a connection to an H2 database that
 * accepts only that password. StartedServer keeps the running server statically, so stop() after
 * all tests shuts down whichever instance is left.
 */
package com.wm.app.b2b.server;

import static com.talrero.is.oauth.StartedServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrero.is.oauth.StartedServer;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.jdbc.IJDBCConnPoolAdmin;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.misc.Unsafe;

/** A server started in vault mode (SECRET_MANAGEMENT_MODE=vault): its outbound passwords in the AWS vault's stand-in. */
class VaultModeServerTest {

    @TempDir
    static Path tmp;

    /** Sets a variable of this test JVM's environment (read only to Java), which the server reads at its start. */
    @SuppressWarnings("unchecked")
    static void setenv(String name, String value) throws Exception {
        // The Unsafe instance is taken from its private static field. It then writes straight into
        // the field m behind the unmodifiable map System.getenv returns, whose own put refuses
        // changes.
        Field f = Unsafe.class.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Unsafe u = (Unsafe) f.get(null);
        Map<String, String> env = System.getenv();
        ((Map<String, String>) u.getObject(env, u.objectFieldOffset(env.getClass().getDeclaredField("m")))).put(name, value);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
    }

    @Test
    void aPoolPasswordIsStoredReadOverARestartAndUsed() throws Exception {
        // All three variables are set before copyHome and start; the instance id i1 also appears
        // in the name of the store file read below.
        setenv("SECRET_MANAGEMENT_MODE", "vault");
        setenv("SECRETS_VAULT_AWS_ROLE_ARN", "arn:aws:iam::123456789012:role/integration");
        setenv("INSTANCE_ID", "i1");
        Path home = StartedServer.copyHome(tmp, false);
        StartedServer.start(home);
        StartedServer.asAdministrator();
        String url = "jdbc:h2:" + tmp.resolve("pooldb");
        DriverManager.getConnection(url, "sa", "s3cret").close(); // the database now takes only this password
        invoke("wm.server.jdbcpool:addDriverAlias", "driver", "H2", "classname", "org.h2.Driver");
        invoke("wm.server.jdbcpool:addPoolAlias", "pool", "h2Pool", "drivers", "H2", "url", url, "uid", "sa", "pwd", "s3cret");
        // Reading the store file directly shows that the pool alias was persisted, not only held
        // in memory.
        String store = Files.readString(home.resolve("config/iwhi-wm-int-i1.dat"));
        assertTrue(store.contains("h2Pool"), store);

        // The restart drops every in-memory copy, so whatever password the pool uses next has to
        // come back from the store.
        StartedServer.stop();
        StartedServer.start(home);
        StartedServer.asAdministrator();
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        JDBCFunctionConfig fn = new JDBCFunctionConfig();
        fn.setName("H2Fn");
        fn.setConnPoolAlias("h2Pool");
        // The pool is built from the reloaded driver and pool configs, so a connection opens only
        // if the stored password is s3cret.
        JDBCConnectionManager.createConnPool(admin.getDriverConfig("H2"), admin.getConnPoolConfig("h2Pool"), fn);
        Connection c = JDBCConnectionManager.getConnection("H2Fn");
        assertFalse(c.isClosed());
        JDBCConnectionManager.releaseConnection("H2Fn", c);
        // After the restart the pool config hands the password back in clear text.
        assertEquals("s3cret", admin.getConnPoolConfig("h2Pool").getPassword());
    }
}
