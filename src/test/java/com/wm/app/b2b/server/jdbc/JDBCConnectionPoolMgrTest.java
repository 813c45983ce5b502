/*
 * Creates pools on an in-memory Derby database and follows one connection through the manager. A
 * pool is found again by driver, URL, user and password, and its connection is borrowed by handle.
 * A JDBCLifecycleListener update hands it back, it is borrowed again, and then it is removed and
 * closed before the pool is dropped. Each step relies on the state the one before it left.
 */
package com.wm.app.b2b.server.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleEvent;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * Handle-based pools: one pool per URL and user, its connections handed out and taken back by
 * handle, and released when the request that held them ends.
 */
class JDBCConnectionPoolMgrTest {

    static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";
    /**
     * The memory: subprotocol keeps the database inside the JVM, and create=true makes it on the
     * first connect.
     */
    static final String URL = "jdbc:derby:memory:legacyPool;create=true";

    static {
        // Derby's log goes to the temporary folder, not the working folder.
        System.setProperty("derby.stream.error.file",
            new java.io.File(System.getProperty("java.io.tmpdir"), "derby-pool-test.log").getPath());
    }

    @Test
    void poolsAreSharedByURLAndUserAndLendConnectionsByHandle() throws Exception {
        JDBCConnectionPoolMgr mgr = JDBCConnectionPoolMgr.create();
        int handle = mgr.createConnectionPool(DRIVER, URL, "app", "app", 1, 2, 60000);
        // The same driver, URL, user and password give back the first handle, even though the
        // maximum differs (3 against 2).
        assertEquals(handle, mgr.createConnectionPool(DRIVER, URL, "app", "app", 1, 3, 60000));
        // A different user makes a second pool, with a minimum of 0 and a maximum of 1.
        assertNotEquals(handle, mgr.createConnectionPool(DRIVER, URL, "other", "app", 0, 1, 60000));

        DBConnection conn = mgr.getConnection(handle);
        try (Statement st = conn.getConnection().createStatement(); ResultSet rs = st.executeQuery("VALUES 1")) {
            assertTrue(rs.next());
        }
        Values report = new Values();
        mgr.getConnectionInfo(report);
        Values[] pools = (Values[]) report.get("$dbConnections");
        assertTrue(pools.length >= 2);

        // the end of the request that held it hands the connection back to the pool
        new JDBCLifecycleListener(conn).update(new LifecycleEvent(1, "request ended"));
        DBConnection again = mgr.getConnection(handle);
        // The listener's update put the connection back, so the pool lends that same one again.
        assertEquals(conn, again);
        mgr.removeConnection(handle, again);
        assertTrue(again.isClosed());

        // A handle of -5 names no pool.
        assertThrows(DBConnectionException.class, () -> mgr.getConnection(-5));
        mgr.removeConnPool(handle);
        // Once the pool is removed, looking up the same four values gives -1.
        assertEquals(-1, mgr.getConnPoolHandle(DRIVER, URL, "app", "app"));
    }
}
