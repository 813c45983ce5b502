/*
 * Integration tests against one server, started once for the whole class from a copied server
 * home. start() copies the shipped home and common folders into a temporary directory, adds an
 * empty JSR-107 cache configuration and a DataTest package holding one Java service node with a
 * circuit breaker timeout, then starts the server; stop() shuts it down and checks that the pool
 * manager is gone. Each test runs as the administrator against the server's shared state: JDBC
 * function pools, the embedded Derby database, global variables, scheduled tasks, the central user
 * directory, connector accounts, the service results cache and the circuit breaker. Several tests
 * remove the pools, variables or accounts they add, so the shared server stays as the other tests
 * expect. The helpers query, function, createPool and sftpAccount build inputs that several tests
 * share.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.talrero.is.oauth.StartedServer.invoke;

import com.talrero.is.circuitbreaker.CircuitBreakerExecutor;
import com.talrero.is.circuitbreaker.CircuitBreakerManager;
import com.talrero.is.connectors.ConnectorConfigException;
import com.talrero.is.connectors.ConnectorConfigManager;
import com.talrero.is.connectors.SOAPConnectorImpl;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.app.b2b.server.cds.CDSUser;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.streaming.admin.KafkaConnectionAlias;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.app.b2b.server.cds.CDSUserManager;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesException;
import com.wm.app.jdbc.JDBCConnectionPool;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFailFastException;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.UserTask;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.talrero.is.oauth.StartedServer;
import com.talrero.is.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.FailedLoginException;
import javax.sql.DataSource;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The JDBC functions, the embedded database and the global variables of a server started from
 * Main on a copy of the shipped server home and database scripts.
 */
class JDBCConnectionManagerTest {

    /**
     * JUnit creates this once for the class because the field is static, so the server home under
     * it lasts across all tests and start().
     */
    @TempDir
    static Path tmp;


    @BeforeAll
    static void start() throws Exception {
        // The server runs from a copy, so the pool, function, variable and package config files
        // that tests write land in the temporary directory, not in the shipped home.
        Path home = tmp.resolve("IntegrationServer");
        StartedServer.copy(Paths.get("IntegrationServer"), home);
        StartedServer.copy(Paths.get("common"), tmp.resolve("common"));
        // This is an ehcache v3 configuration with no caches; the cache test points the jsr107
        // store at this file by its name, results.xml.
        Path jsr = home.resolve("config/Caching/jsr107");
        Files.createDirectories(jsr);
        Files.write(jsr.resolve("results.xml"), "<config xmlns=\"http://www.ehcache.org/v3\"></config>\n".getBytes(StandardCharsets.UTF_8));
        // The manifest marks the package enabled and not a system package. Later tests attach
        // package variables, connector accounts and the streaming alias to this package.
        Path pkg = home.resolve("packages/DataTest");
        Files.createDirectories(pkg.resolve("ns"));
        Files.write(pkg.resolve("manifest.v3"), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"system_package\">no</value>\n"
                + "  <value name=\"version\">1.0</value>\n</Values>\n").getBytes(StandardCharsets.UTF_8));
        // This Java service node has the circuit breaker enabled with a timeout of 1; the circuit
        // breaker test expects a run of it through the breaker to end in a Timeout error.
        StartedServer.writeNode(pkg.resolve("ns/datatest/slow/nap"), new Values(new Object[][] {{"node_type", "service"},
                {"svc_type", "java"}, {"circuit_breaker_enabled", "true"}, {"circuit_breaker_timeout", "1"}}));
        // All the files above are written before the start so that the server finds them as it
        // comes up.
        StartedServer.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        StartedServer.stop();
        // After shutdown the JDBC connection pool manager is released, so getConnPoolMgr returns
        // null.
        assertNull(JDBCConnectionManager.getConnPoolMgr());
    }

    @BeforeEach
    void asAdministrator() {
        // Administrator rights are set again before every test because JUnit does not fix the
        // order in which tests run.
        StartedServer.asAdministrator();
    }

    /**
     * Returns the first column of the first row as a string. It returns null when there is no row
     * and also when that column is SQL NULL, which the task test relies on for END_AT. COUNT(*) on
     * an empty table gives "0".
     */
    static String query(Connection conn, String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void functionPoolsAreCreatedBoundAndReported() throws Exception {
        // Functions are looked up by alias. ISInternal is bound to the embedded database at start,
        // so its IS_USER_TASKS table exists and COUNT(*) always yields a row.
        Connection conn = JDBCConnectionManager.getConnection("ISInternal");
        assertNotNull(query(conn, "SELECT COUNT(*) FROM IS_USER_TASKS"));
        // A connection goes back under the same function alias it was taken with, so that pool can
        // hand it out again.
        JDBCConnectionManager.releaseConnection("ISInternal", conn);

        // The pools are also reachable through JNDI: composeDataSourceName turns the function
        // alias Xref into the name its data source is bound under.
        DataSource ds = (DataSource) JDBCConnectionManager.getJNDIContext()
                .lookup(JDBCConnectionManager.composeDataSourceName("Xref"));
        try (Connection c = ds.getConnection()) {
            // The cross-reference table starts empty, so the count is "0".
            assertEquals("0", query(c, "SELECT COUNT(*) FROM XREFTABLE"));
        }
        assertNotNull(JDBCConnectionManager.getConnPool("ISDashboardStats"));

        IData info = IDataFactory.create();
        // The lower-cased alias still finds the ISInternal pool, so getPoolInfo matches function
        // names without regard to case. It writes status and maxConnections into the given IData,
        // and this pool reports 10 connections.
        JDBCConnectionManager.getPoolInfo("isinternal", 1000, info);
        IDataCursor c = info.getCursor();
        assertEquals("Active", IDataUtil.getString(c, "status"));
        assertEquals("10", IDataUtil.getString(c, "maxConnections"));
        IData unknown = IDataFactory.create();
        // An unknown function gives no exception; its status is reported as Inactive.
        JDBCConnectionManager.getPoolInfo("NoSuchFunction", 1000, unknown);
        assertEquals("Inactive", IDataUtil.getString(unknown.getCursor(), "status"));

        // reinitPool rebuilds the function's pool, and the getConnection that follows shows that
        // the rebuilt pool serves connections again.
        JDBCConnectionManager.reinitPool("ISInternal");
        conn = JDBCConnectionManager.getConnection("ISInternal");
        assertNotNull(query(conn, "SELECT COUNT(*) FROM IS_USER_TASKS"));
        JDBCConnectionManager.releaseConnection("ISInternal", conn);

        // the pool and function files the embedded pool got are on disk for the next start
        File jdbc = new File(Server.getHomeDir(), "config/jdbc");
        // The pool file is named after EmbeddedDBCreator.DERBY_POOL, and the ISInternal function
        // file names that pool, which is what ties the function to it on the next start.
        assertTrue(new File(jdbc, "pool/" + EmbeddedDBCreator.DERBY_POOL + ".xml").isFile());
        assertTrue(new String(Files.readAllBytes(new File(jdbc, "function/ISInternal.xml").toPath()),
                StandardCharsets.UTF_8).contains(EmbeddedDBCreator.DERBY_POOL));
    }

    @Test
    void driverAndPoolAliasesAreKeptByTheJdbcPoolServices() throws Exception {
        // Driver and pool aliases are managed by invoking the jdbcpool services with name/value
        // inputs, as an administrator would.
        invoke("wm.server.jdbcpool:addDriverAlias", "driver", "Memory Driver", "classname", "org.apache.derby.jdbc.EmbeddedDriver");
        invoke("wm.server.jdbcpool:addPoolAlias", "pool", "memPool", "drivers", "Memory Driver",
                "url", "jdbc:derby:memory:svcPool;create=true", "uid", "app", "pwd", "s3cret", "maxcon", "2");
        // A second pool under an existing name is refused with a ServiceException, which keeps
        // pool names unique.
        assertThrows(ServiceException.class, () -> invoke("wm.server.jdbcpool:addPoolAlias", "pool", "memPool",
                "drivers", "Memory Driver", "url", "jdbc:derby:memory:other"));
        boolean listed = false;
        // getPoolDefinitions returns each pool as an IData with dotted keys such as pool.name and
        // pool.maxcon. The loop succeeds only if memPool appears with the maxcon of 2 given above.
        for (IData pool : (IData[]) invoke("wm.server.jdbcpool:getPoolDefinitions").get("pools")) {
            IDataMap m = new IDataMap(pool);
            listed |= "memPool".equals(m.getAsString("pool.name")) && "2".equals(m.getAsString("pool.maxcon"));
        }
        assertTrue(listed);
        // the pool file keeps a handle to the password, not the password
        File poolFile = new File(Server.getHomeDir(), "config/jdbc/pool/memPool.xml");
        assertFalse(new String(Files.readAllBytes(poolFile.toPath()), StandardCharsets.UTF_8).contains("s3cret"));

        // A driver still used by a pool cannot be deleted, and the error names that pool. This is
        // why the pool is deleted before the driver below.
        ServiceException inUse = assertThrows(ServiceException.class,
                () -> invoke("wm.server.jdbcpool:deleteDriverAlias", "driver", "Memory Driver"));
        assertTrue(inUse.getMessage().contains("memPool"));
        // Deleting in the order pool, then driver removes both the pool file and the driver
        // config.
        invoke("wm.server.jdbcpool:deletePoolAlias", "pool", "memPool");
        invoke("wm.server.jdbcpool:deleteDriverAlias", "driver", "Memory Driver");
        assertFalse(poolFile.exists());
        assertNull(JDBCConnectionManager.getConnPoolAdmin().getDriverConfig("Memory Driver"));
    }

    @Test
    void testPoolOfABadURLFailsAndAdminChangesRollBack() throws Exception {
        // Changes made through the admin are staged: additions and associations take effect on
        // commit and are discarded by rollback.
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCConnPoolConfig pc = admin.createConnPoolConfig();
        pc.setName("bad");
        pc.setURL("jdbc:derby:memory:doesnotexist");
        pc.setMaxConn(1);
        admin.addConnPoolConfig(pc);
        // testConnPool opens a connection with the given driver, pool and function configs. The
        // in-memory URL has no create=true, so Derby cannot open it and the test gets an
        // SQLException.
        assertThrows(SQLException.class, () -> JDBCConnectionManager.testConnPool(
                admin.getDriverConfig(EmbeddedDBCreator.DERBY_DRV_NM), pc, admin.getFunctionConfig("Xref")));
        // Rollback drops the uncommitted pool, while the live Xref pool is untouched.
        admin.rollback();
        assertNull(admin.getConnPoolConfig("bad"));
        assertNotNull(JDBCConnectionManager.getConnPool("Xref"));
    }

    @Test
    void aPoolMovedToAnotherDriverGetsItsCommittedDriverBackOnRollback() throws Exception {
        // This driver config is never added to the admin; associating a pool with it only changes
        // pending state.
        JDBCDriverConfig other = new JDBCDriverConfig();
        other.setName("Other Driver");
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCConnPoolConfig pc = admin.createConnPoolConfig();
        pc.setName("moved");
        admin.addConnPoolConfig(pc);
        admin.associateConnPool(pc, admin.getDriverConfig(EmbeddedDBCreator.DERBY_DRV_NM));
        // The commit fixes the embedded driver as the pool's driver, so the later rollback has a
        // committed driver to return to.
        admin.commit();
        admin.associateConnPool(pc, other);
        // Rollback restores the pool's committed driver alias, not only the set of pools.
        admin.rollback();
        assertEquals(EmbeddedDBCreator.DERBY_DRV_NM, admin.getConnPoolConfig("moved").getDriverAlias());
        // The pool is removed and the removal committed, so later tests see the admin without it.
        admin.removeConnPoolConfig("moved");
        admin.commit();
    }

    /**
     * Builds a function config that names its pool by alias. failFast decides whether a function
     * whose pool failed its first connection refuses callers without contacting the database, as
     * the fail-fast test shows.
     */
    static JDBCFunctionConfig function(String name, String pool, boolean failFast) {
        JDBCFunctionConfig fc = new JDBCFunctionConfig();
        fc.setName(name);
        fc.setConnPoolAlias(pool);
        fc.setFailFastMode(failFast);
        return fc;
    }

    @Test
    void aFullPoolMakesTheNextCallerWaitAndAFailFastFunctionStopsCallingABrokenDatabase() throws Exception {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCDriverConfig dc = admin.getDriverConfig(EmbeddedDBCreator.DERBY_DRV_NM);
        IJDBCConnPoolConfig one = admin.createConnPoolConfig();
        one.setName("onePool");
        one.setURL("jdbc:derby:memory:onePool;create=true");
        one.setMaxConn(1);
        // createConnPool starts the pool right away from its driver, pool and function configs,
        // with no commit step.
        JDBCConnectionManager.createConnPool(dc, one, function("OneFn", "onePool", false));
        // The only connection is held, so the pool is full for the next caller.
        Connection held = JDBCConnectionManager.getConnection("OneFn");
        // the function's data source waits no longer than its login timeout for the held connection
        System.setProperty("watt.server.jdbc.loginTimeout", "1");
        // The timeout property is set just before the data source is built and cleared right after
        // binding, so other data sources keep their default login timeout.
        JDBCConnDataSource ds = new JDBCConnDataSource("OneFn");
        JDBCConnectionManager.bindToJNDIContext("OneFn", ds);
        System.clearProperty("watt.server.jdbc.loginTimeout");
        long asked = System.currentTimeMillis();
        assertThrows(SQLException.class, ds::getConnection);
        // A one-second wait, less a margin for timer granularity, gives at least 900 ms before the
        // SQLException.
        assertTrue(System.currentTimeMillis() - asked >= 900);
        // Releases the held connection after 300 ms, so the caller waiting below gets it.
        Thread releaser = new Thread(() -> {
            try {
                Thread.sleep(300);
                JDBCConnectionManager.releaseConnection("OneFn", held);
            } catch (Exception e) {
                // the waiting caller then fails the test
            }
        });
        long begin = System.currentTimeMillis();
        releaser.start();
        // With a 5000 ms limit the caller waits for the release. Since maxConn is 1, an elapsed
        // time of 250 ms or more shows that it waited for the held connection.
        Connection next = JDBCConnectionManager.getConnection("OneFn", 5000);
        assertNotNull(next);
        assertTrue(System.currentTimeMillis() - begin >= 250);
        JDBCConnectionManager.releaseConnection("OneFn", next);
        // Removing the pool by its function alias leaves no OneFn for later tests.
        JDBCConnectionManager.removeConnPool("OneFn");

        IJDBCConnPoolConfig broken = admin.createConnPoolConfig();
        broken.setName("brokenPool");
        // Without create=true this in-memory database does not exist, so every connection attempt
        // to it fails.
        broken.setURL("jdbc:derby:memory:noSuchDatabase");
        broken.setMaxConn(1);
        // the started pool's first connection fails, so callers are refused at once, without the database
        JDBCConnectionManager.createConnPool(dc, broken, function("BrokenFn", "brokenPool", true));
        assertThrows(JDBCFailFastException.class, () -> JDBCConnectionManager.getConnection("BrokenFn"));
        JDBCConnectionManager.removeConnPool("BrokenFn");
        // without fail-fast mode each caller tries the database and gets its error
        JDBCConnectionManager.createConnPool(dc, broken, function("BrokenFn", "brokenPool", false));
        SQLException plain = assertThrows(SQLException.class, () -> JDBCConnectionManager.getConnection("BrokenFn"));
        // JDBCFailFastException is itself an SQLException, so this type check shows the error came
        // from the database and not from a fail-fast refusal.
        assertFalse(plain instanceof JDBCFailFastException);
        JDBCConnectionManager.removeConnPool("BrokenFn");
    }

    /**
     * Starts a pool on an in-memory Derby database named after the pool, created on first connect.
     * The pool has no minimum, the given maximum and idle timeout, and is bound to function alias
     * fn without fail-fast mode.
     */
    static void createPool(String fn, String pool, int max, int idleTimeout) throws Exception {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCConnPoolConfig pc = admin.createConnPoolConfig();
        pc.setName(pool);
        pc.setURL("jdbc:derby:memory:" + pool + ";create=true");
        pc.setMinConn(0);
        pc.setMaxConn(max);
        pc.setIdleTimeout(idleTimeout);
        JDBCConnectionManager.createConnPool(admin.getDriverConfig(EmbeddedDBCreator.DERBY_DRV_NM), pc, function(fn, pool, false));
    }

    @Test
    void aConnectionClosedUnderThePoolIsGivenBackWhenItsRollbackFails() throws Exception {
        createPool("ClosedFn", "closedPool", 1, 0);
        Connection conn = JDBCConnectionManager.getConnection("ClosedFn");
        // Auto-commit is off, so the caller must roll back before releasing the connection.
        conn.setAutoCommit(false);
        // the database goes away under the pool; the caller's finally rolls back before its release
        conn.unwrap(Connection.class).close();
        // The physical connection under the pool's wrapper is closed, so the rollback through the
        // wrapper fails.
        assertThrows(SQLException.class, conn::rollback);
        // conn is never released here. For this call to get a connection within 1000 ms from a
        // pool of one, the pool must have taken the broken connection back when its rollback
        // failed.
        Connection next = JDBCConnectionManager.getConnection("ClosedFn", 1000);
        assertNotNull(next);
        // VALUES 1 checks that the new connection works; query returns "1".
        assertEquals("1", query(next, "VALUES 1"));
        JDBCConnectionManager.releaseConnection("ClosedFn", next);
        JDBCConnectionManager.removeConnPool("ClosedFn");
    }

    @Test
    void idleConnectionsExpiringInOnePassAreAllRemoved() throws Exception {
        // The pool has a maximum of two, no minimum and an idle timeout of 1, so both connections
        // can become idle together and expire in the same check.
        createPool("IdleFn", "idlePool", 2, 1);
        Connection a = JDBCConnectionManager.getConnection("IdleFn");
        Connection b = JDBCConnectionManager.getConnection("IdleFn");
        JDBCConnectionManager.releaseConnection("IdleFn", a);
        JDBCConnectionManager.releaseConnection("IdleFn", b);
        // The sleep lets both released connections pass the idle timeout before the check runs.
        Thread.sleep(50);
        JDBCConnectionPool pool = (JDBCConnectionPool) JDBCConnectionManager.getConnPool("IdleFn");
        // A single call must drop both connections; a size of 0 shows that the pass did not stop
        // after removing the first.
        pool.checkExpiredConnection();
        assertEquals(0, pool.size());
        JDBCConnectionManager.removeConnPool("IdleFn");
    }

    @Test
    void moreCallersThanThePoolsConnectionsEachWaitForOne() throws Exception {
        // twelve callers at once on the ISInternal pool of ten connections, each asking with no time limit
        ExecutorService callers = Executors.newFixedThreadPool(12);
        // Each caller counts how often getConnection returned null instead of waiting. Twelve
        // callers times 200 rounds makes 2400 requests against ten connections.
        List<Future<Integer>> runs = new ArrayList<>();
        for (int t = 0; t < 12; t++) {
            runs.add(callers.submit(() -> {
                int none = 0;
                for (int i = 0; i < 200; i++) {
                    Connection conn = JDBCConnectionManager.getConnection("ISInternal");
                    if (conn == null) {
                        none++;
                        continue;
                    }
                    query(conn, "VALUES 1");
                    JDBCConnectionManager.releaseConnection("ISInternal", conn);
                }
                return none;
            }));
        }
        int none = 0;
        for (Future<Integer> run : runs) {
            // Each caller has 60 seconds to finish; a caller stuck waiting surfaces as a
            // TimeoutException from get.
            none += run.get(60, TimeUnit.SECONDS);
        }
        callers.shutdown();
        // A total of zero means every request made without a time limit waited until a connection
        // came free.
        assertEquals(0, none);
    }

    @Test
    void embeddedDatabaseIsCreatedAndMigrated() throws Exception {
        Connection conn = JDBCConnectionManager.getConnection("ISInternal");
        try {
            // COMPONENT_EVENT records the level each component's scripts have reached;
            // CrossReference stands at 10 after start.
            assertEquals("10", query(conn, "SELECT COMPONENT_LEVEL FROM COMPONENT_EVENT WHERE COMPONENT_DESC = 'CrossReference'"));
            // the upgrade adds the columns that newer code reads
            assertEquals("REQUIRE_PKCE", query(conn, "SELECT COLUMNNAME FROM SYS.SYSCOLUMNS, SYS.SYSTABLES "
                    + "WHERE TABLEID = REFERENCEID AND TABLENAME = 'IS_OAUTH_CLIENTS' AND COLUMNNAME = 'REQUIRE_PKCE'"));

            // Scripts sit under CDBS.home.path by component and level, so an
            // ISInternal/30/derby.sql file adds a new level above those already run.
            File level30 = new File(System.getProperty("CDBS.home.path"), "ISInternal/30");
            level30.mkdirs();
            Files.write(new File(level30, "derby.sql").toPath(),
                    "CREATE TABLE IS_TEST_MIGRATED (ID INTEGER);\n".getBytes(StandardCharsets.UTF_8));
            // Running the initializer again against the live database picks up the new level.
            // Afterwards the new table exists, and the newest ISInternal row in COMPONENT_EVENT
            // records 30.
            EmbeddedDBCreator.initializeEmbeddedDatabase(null);
            assertEquals("0", query(conn, "SELECT COUNT(*) FROM IS_TEST_MIGRATED"));
            assertEquals("30", query(conn, "SELECT COMPONENT_LEVEL FROM COMPONENT_EVENT WHERE COMPONENT_DESC = 'ISInternal' "
                    + "ORDER BY COMPONENT_EVENT_ID DESC"));
        } finally {
            JDBCConnectionManager.releaseConnection("ISInternal", conn);
        }
    }

    @Test
    void globalVariablesAreKeptSubstitutedAndExported() throws Exception {
        GlobalVariablesManager gv = GlobalVariablesManager.getInstance();
        // The last argument marks a variable secure. Its value is masked on request and kept out
        // of both the saved file and the export.
        gv.addGlobalVariable("host", "db.example", false);
        gv.addGlobalVariable("secret", "s3cr3t", true);
        // Adding an existing name, or a name containing a hyphen, throws GlobalVariablesException.
        assertThrows(GlobalVariablesException.class, () -> gv.addGlobalVariable("host", "x", false));
        assertThrows(GlobalVariablesException.class, () -> gv.addGlobalVariable("a-b", "x", false));

        // ${name} is replaced by the variable's value. With the last argument true, secure values
        // come out as *****, so "${host}:${secret}" gives "db.example:*****".
        assertEquals("db.example:s3cr3t", gv.substituteVariables("${host}:${secret}", null, false));
        assertEquals("db.example:*****", gv.substituteVariables("${host}:${secret}", null, true));
        String saved = new String(Files.readAllBytes(new File(Server.getConfDir(), "globalVariables.cnf").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("db.example"));
        assertFalse(saved.contains("s3cr3t"));

        gv.editGlobalVariable("host", "db2.example", false);
        // A secure variable cannot be edited into a non-secure one.
        assertThrows(GlobalVariablesException.class, () -> gv.editGlobalVariable("secret", "plain", false));
        // With a null target the export comes back as a ByteArrayOutputStream, which the test
        // reads, and it holds no plain secure value.
        ByteArrayOutputStream exported = (ByteArrayOutputStream) gv.exportGlobalVariablesToFile(null);
        assertFalse(exported.toString("UTF-8").contains("s3cr3t"));

        gv.removeGlobalVariable("host");
        // Substituting a variable that no longer exists throws instead of leaving ${host} in the
        // text.
        assertThrows(RuntimeException.class, () -> gv.substituteVariables("${host}", null, false));
        // Importing the export brings host back with its edited value, db2.example.
        gv.importGlobalVariablesFromFile(null, new ByteArrayInputStream(exported.toByteArray()));
        assertEquals("db2.example", gv.getGlobalVariableValue("host").getValue());
    }

    @Test
    void aPackageVariableShadowsTheServerOneInItsPackageOnly() throws Exception {
        GlobalVariablesManager gv = GlobalVariablesManager.getInstance();
        gv.addGlobalVariable("region", "eu", false);
        // The four-argument form adds a variable to the DataTest package under the same name as
        // the server variable region.
        gv.addGlobalVariable("DataTest", "region", "us", false);
        gv.addGlobalVariable("DataTest", "token", "t0ken", true);
        // A lookup in a package tries the package first; the server: prefix asks for the server
        // variable and gives eu.
        assertEquals("us", gv.getGlobalVariableValue("DataTest", "region").getValue());
        assertEquals("eu", gv.getGlobalVariableValue("DataTest", "server:region").getValue());
        assertEquals("eu", gv.getGlobalVariableValue("region").getValue());
        // The package: prefix limits the lookup to the package, so a name defined nowhere throws.
        assertThrows(GlobalVariablesException.class, () -> gv.getGlobalVariableValue("DataTest", "package:nothing"));
        // With a package name, each ${...} resolves through the package first, so region gives us
        // and token gives t0ken.
        assertEquals("us/t0ken", gv.substituteVariables("${region}/${token}", "DataTest", false));
        assertEquals("eu", gv.substituteVariables("${region}", null, false));
        // a Kafka alias of the package takes its servers from the variables
        assertEquals("us.kafka:9092", new KafkaConnectionAlias(IDataMap.of("name", "k",
                "package", "DataTest", "host", "${region}.kafka:9092").getIData()).getConnectionConfig().get("bootstrap.servers"));

        // the package keeps its variables in its own config folder, the secure one as a handle
        File cnf = new File(Server.getResources().getPackageConfigDir("DataTest"), "globalVariables.cnf");
        String saved = new String(Files.readAllBytes(cnf.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("us"));
        assertFalse(saved.contains("t0ken"));

        gv.removeGlobalVariable("DataTest", "region");
        // Once the package variable is gone, the same lookup falls back to the server value eu.
        assertEquals("eu", gv.substituteVariables("${region}", "DataTest", false));
        gv.removeGlobalVariable("DataTest", "token");
        gv.removeGlobalVariable("region");
    }

    @Test
    void userTasksAreKeptInTheDatabaseAndRunAtTheirTime() throws Exception {
        // The task invokes the addGlobalVariable service as Administrator, with key and value as
        // its inputs.
        UserTask once = new UserTask("wm.server.globalvariables:addGlobalVariable", "Administrator",
                IDataMap.of("key", "fromTask", "value", "ran").getIData());
        // setOnce takes an absolute time in milliseconds, here 500 ms from now.
        once.setOnce(System.currentTimeMillis() + 500);
        String id = ScheduleManager.addTask(once);
        Connection conn = JDBCConnectionManager.getConnection("ISInternal");
        try {
            // The task row's state is polled every 200 ms for up to 20 s, until the run marks it
            // expired.
            String sql = "SELECT STATE FROM IS_USER_TASKS WHERE UUID = '" + id + "'";
            long end = System.currentTimeMillis() + 20000;
            while (!"expired".equals(query(conn, sql)) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertEquals("expired", query(conn, sql));
            // no end is saved as NULL, which a TIMESTAMP of MariaDB/MySQL (from 1970-01-01 00:00:01 UTC) takes
            assertNull(query(conn, "SELECT END_AT FROM IS_USER_TASKS WHERE UUID = '" + id + "'"));
            // The task's service run created the variable fromTask with the value ran.
            assertEquals("ran", GlobalVariablesManager.getInstance().getGlobalVariableValue("fromTask").getValue());

            // a repeating task runs at each interval until its end, then expires
            UserTask repeating = new UserTask("wm.server.cache:resetCache", "Administrator", null);
            long start = System.currentTimeMillis() + 300;
            // The task starts in 300 ms, ends 400 ms after its start and repeats every 300 ms, so
            // it runs at start and at start+300 and then expires once its end has passed.
            repeating.setRepeating(start, start + 400, 300, false);
            sql = "SELECT STATE FROM IS_USER_TASKS WHERE UUID = '" + ScheduleManager.addTask(repeating) + "'";
            while (!"expired".equals(query(conn, sql)) && System.currentTimeMillis() < start + 20000) {
                Thread.sleep(50);
            }
            assertEquals("expired", query(conn, sql));
            // Expiry no earlier than start+300 shows that the second run was not skipped.
            assertTrue(System.currentTimeMillis() >= start + 300, "expired before its second run");

            // a complex task runs at the minutes of its mask only
            UserTask complex = new UserTask("wm.server.cache:resetCache", "Administrator", null);
            // The third argument, 1L << 30, sets only bit 30, and the next run is expected to fall
            // at minute 30 of an hour, later than now.
            complex.setComplex(System.currentTimeMillis(), 0, 1L << 30, 0, 0, 0, 0);
            String cid = ScheduleManager.addTask(complex);
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(complex.getNextRun());
            assertEquals(30, next.get(Calendar.MINUTE));
            assertTrue(complex.getNextRun() > System.currentTimeMillis());
            // Cancelling a task deletes its row, so the count is 0.
            ScheduleManager.cancelTask(cid);
            assertEquals("0", query(conn, "SELECT COUNT(*) FROM IS_USER_TASKS WHERE UUID = '" + cid + "'"));
        } finally {
            JDBCConnectionManager.releaseConnection("ISInternal", conn);
        }
    }

    @Test
    void centralDirectoryUsersComeFromTheCentralUsersDatabase() throws Exception {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCConnPoolConfig pc = admin.createConnPoolConfig();
        pc.setName("central");
        pc.setURL("jdbc:derby:memory:central;create=true");
        pc.setUserid("APP");
        pc.setPassword("APP");
        admin.addConnPoolConfig(pc);
        admin.associateConnPool(pc, admin.getDriverConfig(EmbeddedDBCreator.DERBY_DRV_NM));
        JDBCFunctionConfig fc = new JDBCFunctionConfig();
        // The directory manager looks for this function alias; binding it to the central pool and
        // committing lets initialize find the database.
        fc.setName(CDSUserManager.CDS_JDBC_FNALIAS);
        admin.addFunctionConfig(fc);
        admin.associateFunction(fc, pc);
        admin.commit();

        CDSUserManager cds = new CDSUserManager();
        // initialize returns true once it reaches the database, and the inserts below show that
        // the DIR_PRINCIPAL and DIR_MEMBER tables exist after it.
        assertTrue(cds.initialize());
        try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:central", "APP", "APP");
             Statement st = conn.createStatement()) {
            // The stored hash is the hex SHA-256 of the salt followed by the password, here "salt"
            // plus "secret", so signing in with secret matches it.
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest("saltsecret".getBytes(StandardCharsets.UTF_8)));
            st.execute("INSERT INTO DIR_PRINCIPAL (ID, NAME, PRINCIPAL_TYPE, DN, DIRECTORY_ID, PASSWORD_SALT, PASSWORD_HASH) "
                    + "VALUES ('u1', 'alice', 0, 'cn=alice', 'system', 'salt', '" + hash + "')");
            // Membership links the user to the container role.admins, which the tests then find as
            // a ROLE group under its display name.
            st.execute("INSERT INTO DIR_MEMBER (MEMBER_ID, CONTAINER_ID) VALUES ('u1', 'role.admins')");
        }
        try {
            // the server's users are looked up and signed in through the directory
            assertEquals("cn=alice", ((CDSUser) UserManager.getUser("alice")).getDN());
            assertNotNull(UserManager.authenticateUser("alice", "secret"));
            assertThrows(FailedLoginException.class, () -> UserManager.authenticateUser("alice", "wrong"));
            assertEquals("ROLE", ((CDSGroup) cds.getGroup("My webMethods Administrators")).getType());
            assertTrue(cds.hasMember((CDSUser) cds.getUser("alice"),
                    (CDSGroup) cds.getGroup("My webMethods Administrators")));
            // searchUsers finds the user from the upper-case fragment ALI, so the search ignores
            // case.
            assertEquals("alice", CDSUserManager.searchUsers("ALI")[0]);
        } finally {
            // shutdown runs in finally, so the directory manager stops even when an assertion
            // fails.
            cds.shutdown();
        }
    }

    @Test
    void connectorAccountsAreKeptInTheirPackage() throws Exception {
        ConnectorConfigManager connectors = ConnectorConfigManager.instance();
        // The soap connector type is served by SOAPConnectorImpl.
        assertTrue(connectors.getConnector("soap") instanceof SOAPConnectorImpl);
        Map<String, String> props = new HashMap<String, String>();
        props.put("packageName", "DataTest");
        props.put("projectName", "Shop");
        props.put("connectionName", "orders");
        props.put("url", "http://127.0.0.1:9/orders");
        // An http account becomes a namespace node under project.shop.http.connections in the
        // package given by packageName; the project name Shop appears lower-cased in the node
        // name.
        connectors.createAccount("http", props);
        NSName name = NSName.create("project.shop.http.connections:orders");
        NSNode node = Namespace.current().getNode(name);
        assertEquals("DataTest", node.getPackage().getName());
        Map<String, String> update = new HashMap<String, String>();
        // Updates name the account by the node's full name, not by the short connectionName.
        update.put("connectionName", name.getFullName());
        update.put("url", "http://127.0.0.1:9/orders2");
        connectors.updateAccount("http", update);
        assertEquals("http://127.0.0.1:9/orders2", connectors.fetchAccountProperties("http", name.getFullName()).get("url"));
        // An unknown connector type is refused with ConnectorConfigException.
        assertThrows(ConnectorConfigException.class, () -> connectors.createAccount("nosuch", props));
        connectors.deleteAccount("http", name.getFullName());
        // Deleting the account removes its node.
        assertNull(Namespace.current().getNode(name));

        // an FTP account is kept when its user logs in
        try (ServerSocket ftp = StartJobsTest.ftpServer()) {
            Map<String, String> f = new HashMap<String, String>(props);
            f.put("connectionName", "drop");
            f.put("accountName", "drop");
            f.put("host", "127.0.0.1");
            f.put("port", String.valueOf(ftp.getLocalPort()));
            f.put("user", "u");
            f.put("password", "p");
            connectors.createAccount("ftp", f);
            assertEquals(1, connectors.listAccounts("ftp", "DataTest").size());
        }

        // an SMTP account is kept only when its mail host answers
        SMTPServer smtp = SMTPServer.port(0)
                .bindAddress(InetAddress.getLoopbackAddress()).messageHandler((context, from, to, data) -> { }).build();
        // Port 0 lets the system choose a free port, which is read back through getPortAllocated;
        // the handler discards all mail.
        smtp.start();
        try {
            props.put("connectionName", "mail");
            props.put("accountName", "mail");
            props.put("mailhost", "127.0.0.1");
            props.put("mailhostPort", String.valueOf(smtp.getPortAllocated()));
            props.put("from", "is@example.com");
            props.put("authType", "none");
            connectors.createAccount("smtp", props);
            assertEquals(1, connectors.listAccounts("smtp", "DataTest").size());
        } finally {
            smtp.stop();
        }
        // After the mail server stops, a new account on that port fails its connection test and is
        // not kept.
        props.put("connectionName", "mail2");
        ConnectorConfigException down = assertThrows(ConnectorConfigException.class, () -> connectors.createAccount("smtp", props));
        assertTrue(down.getMessage().contains("Account test Failed"));

        // an SFTP account gets a connection alias in its package and is kept when its user signs in
        SshServer sshd = StartedServer.sftpServer(tmp);
        try {
            // With password pw the account's sign-in succeeds, so its node and connection alias
            // are created.
            connectors.createAccount("sftp", sftpAccount("files", sshd.getPort(), "pw"));
            NSName files = NSName.create("project.shop.sftp.connections:files");
            assertNotNull(Namespace.current().getNode(files));
            // The alias key is the node name with dots and the colon turned into underscores:
            // project.shop.sftp.connections:files becomes project_shop_sftp_connections_files.
            assertEquals("bob", new IDataMap(SFTPClientManager.getInstance().getPackageAliases("DataTest").getUserAliases()
                    .get("project_shop_sftp_connections_files").getIData()).getAsString("userName"));
            assertThrows(ConnectorConfigException.class, () -> connectors.createAccount("sftp", sftpAccount("other", sshd.getPort(), "wrong")));
            // A failed sign-in leaves no node behind.
            assertNull(Namespace.current().getNode(NSName.create("project.shop.sftp.connections:other")));
            connectors.deleteAccount("sftp", files.getFullName());
            assertTrue(SFTPClientManager.getInstance().getPackageAliases("DataTest").getUserAliases().isEmpty());
        } finally {
            sshd.stop();
        }
    }

    /**
     * Builds SFTP account properties for project Shop in DataTest, pointing at the local host with
     * a fixed user name and the given connection name, port and password.
     */
    static Map<String, String> sftpAccount(String name, int port, String password) {
        Map<String, String> props = new HashMap<String, String>();
        props.put("packageName", "DataTest");
        props.put("connectorType", "sftp");
        props.put("projectName", "Shop");
        props.put("connectionName", name);
        props.put("sftpServerHost", "127.0.0.1");
        props.put("sftpServerPort", String.valueOf(port));
        props.put("sftpUserName", "bob");
        props.put("password", password);
        return props;
    }

    @Test
    void serviceResultsAreCachedByTheirInputsInTheEhcacheFileAndJsr107Stores() throws Exception {
        // The JSR-107 store needs a provider class and the configuration file written by start()
        // under config/Caching/jsr107.
        Config.setProperty("watt.server.cache.jsr107.className", "org.ehcache.jsr107.EhcacheCachingProvider");
        Config.setProperty("watt.server.cache.jsr107.configFileName", "results.xml");
        // Each store type is tried in turn: after storeType is set, shutting the cache down and
        // refreshing it switches the server to that store.
        for (String store : new String[] {"ehcache", "file", "jsr107"}) {
            Config.setProperty("watt.server.serviceResults.cache.storeType", store);
            ServerCache.shutdown();
            ServerCache.refreshCacheStore();
            assertEquals("jsr107".equals(store), ServerCache.isJSR());
            NSName svc = NSName.create("data.test:cached" + store);
            ServerCache.enableCache(svc, 1);
            assertTrue(ServerCache.isEnabled(svc));
            // Entries are stored under a key together with their inputs, so a get with the same
            // key and a=1 finds b=x, while a=2 finds nothing.
            ServerCache.put(svc, "h1", new Values(new Object[][] {{"a", "1"}}), new Values(new Object[][] {{"b", "x"}}));
            assertEquals("x", ServerCache.get(svc, "h1", new Values(new Object[][] {{"a", "1"}})).getString("b"));
            assertNull(ServerCache.get(svc, "h1", new Values(new Object[][] {{"a", "2"}})));
            assertEquals(1, ServerCache.listCache(svc).size());
            if (!"jsr107".equals(store)) {
                // Only the file store creates the datastore/ServiceCache folder; the check is
                // skipped for jsr107, which runs last.
                assertEquals("file".equals(store), new File(Server.getHomeDir(), "datastore/ServiceCache").isDirectory());
            }

            // Invoking resetCache through the service clears this service's entries.
            invoke("wm.server.cache:resetCache", "serviceName", svc.getFullName());
            assertNull(ServerCache.get(svc, "h1", new Values(new Object[][] {{"a", "1"}})));
            ServerCache.disableCache(svc);
            assertFalse(ServerCache.isEnabled(svc));
        }
    }

    @Test
    void servicesRunOnTheCircuitBreakerPoolAndAFailingCircuitOpens() throws Exception {
        // without the microservices licence the invoke manager sends no service here: the test runs behind that check
        assertFalse(CircuitBreakerManager.getInstance().isMicroservicesLicensed());
        // so the server runs a service of the circuit breaker inline: past its node's timeout, with no circuit
        NSName nap = NSName.create("datatest.slow:nap");
        // Run inline, the service finishes and no circuit statistics are recorded for it.
        invoke(nap.getFullName());
        assertFalse(CircuitBreakerManager.getInstance().getAllStatistics().containsKey(nap.getFullName()));
        // on the circuit breaker's thread, the run past the timeout is a failure of its circuit
        assertTrue(assertThrows(ServiceException.class, () -> CircuitBreakerExecutor.getInstance().invoke(Namespace.getService(nap),
                IDataFactory.create())).getMessage().contains("Timeout"));
        // The timed-out run counts as one error in the circuit's statistics.
        assertEquals(1, CircuitBreakerManager.getInstance().getStatistics(nap.getFullName()).getErrorCount());

        // Called with no inputs, deletePoolAlias fails every time, which makes it a ready-made
        // failing service.
        NSName name = NSName.create("wm.server.jdbcpool:deletePoolAlias");
        BaseService failing = Namespace.getService(name);
        // After these five failures the circuit's state is expected to be open.
        for (int i = 0; i < 5; i++) {
            assertThrows(Exception.class, () -> CircuitBreakerExecutor.getInstance().invoke(failing, IDataFactory.create()));
        }
        IData stats = CircuitBreakerManager.getInstance().getStatistics(name.getFullName()).getAsIData();
        assertEquals("open", IDataUtil.getString(stats.getCursor(), "state"));
        // With the circuit open, the call is refused with a message that mentions open.
        ServiceException refused = assertThrows(ServiceException.class,
                () -> CircuitBreakerExecutor.getInstance().invoke(failing, IDataFactory.create()));
        assertTrue(refused.getMessage().contains("open"));
    }
}
