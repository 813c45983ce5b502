/*
 * Maps each JDBC function alias to its own JDBCConnectionPool. The connection and statement calls
 * all go through pool(), which throws for an unknown alias, while getConnPool returns null
 * instead. createConnPool replaces a function's pool and starts it only once start() has run.
 * start() opens every pool and launches two daemon Sweeper threads. close() removes every pool,
 * clears _started so both sweepers leave their loops, and interrupts them.
 */
package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one {@link JDBCConnectionPool} per JDBC function. Pools are created stopped and handed
 * out from start() on. Two background threads keep the pools: one moves idle-expired
 * connections out and refills the pools to their minimum, the other closes the moved ones.
 */
public class JDBCConnPoolMgr implements IJDBCConnPoolMgr
{
    /**
     * 30 seconds between sweeps; a sweeper still sleeping when close runs is woken by the
     * interrupt rather than by this wait.
     */
    private static final long SWEEP_INTERVAL = 30000;

    /**
     * A concurrent map, so the sweepers and start() can walk it while pools are added or removed;
     * it refuses null keys, hence the null alias checks.
     */
    private ConcurrentHashMap<String, JDBCConnectionPool> _pools = new ConcurrentHashMap<String, JDBCConnectionPool>();

    /**
     * Volatile so that the sweeper threads see close() clear it without taking the lock.
     */
    private volatile boolean _started = false;

    private Sweeper _timeoutMgr = null;

    private Sweeper _expiredCloseMgr = null;

    public IJDBCConnPool getConnPool(String fnAlias)
    {
        // A null alias gives null here instead of the NullPointerException ConcurrentHashMap.get
        // would throw.
        return fnAlias == null ? null : _pools.get(fnAlias);
    }

    private JDBCConnectionPool pool(String fnAlias) throws SQLException
    {
        JDBCConnectionPool pool = fnAlias == null ? null : _pools.get(fnAlias);
        if (pool == null)
            throw new SQLException("No connection pool is available for the JDBC function " + fnAlias);
        return pool;
    }

    public Connection getConnection(String fnAlias) throws SQLException
    {
        return pool(fnAlias).getConnection();
    }

    public Connection getConnection(String fnAlias, int maxWaitTime) throws SQLException
    {
        return pool(fnAlias).getConnection(maxWaitTime);
    }

    public void releaseConnection(String fnAlias, Connection conn) throws SQLException
    {
        pool(fnAlias).releaseConnection(conn);
    }

    public void removeConnection(String fnAlias, Connection conn) throws SQLException
    {
        pool(fnAlias).removeConnection(conn);
    }

    public void addCacheStatement(String fnAlias, String handle, Connection conn, Statement stmt) throws SQLException
    {
        pool(fnAlias).addCacheStatement(handle, conn, stmt);
    }

    public Statement getCacheStatement(String fnAlias, String handle, Connection conn) throws SQLException
    {
        return pool(fnAlias).getCacheStatement(handle, conn);
    }

    public void removeCacheStatement(String fnAlias, String handle, Connection conn) throws SQLException
    {
        pool(fnAlias).removeCacheStatement(handle, conn);
    }

    /**
     * Creates the pool of a function. A test pool opens one connection, is closed again and is
     * not kept. Otherwise the pool replaces the function's former pool and is started at once
     * when the manager already runs.
     */
    public void createConnPool(IJDBCDriverConfig dc, IJDBCConnPoolConfig pc, IJDBCFunctionConfig fnc, boolean test) throws SQLException
    {
        // The configs must be this package's implementations; any other IJDBC type throws
        // ClassCastException.
        JDBCConnectionPool pool = new JDBCConnectionPool((JDBCDriverConfig) dc, (JDBCConnPoolConfig) pc,
                (JDBCFunctionConfig) fnc, this);
        if (test)
        {
            // A test pool is started without setDBVendor and never enters the map, so its failure
            // does not touch a function's working pool.
            pool.start();
            try
            {
                Connection conn = pool.getConnection();
                pool.releaseConnection(conn);
            }
            finally
            {
                // The pool is closed in finally even when no connection could be opened; the
                // exception still reaches the caller.
                pool.close(false, true);
            }
            return;
        }
        // Between this removal and the put, lookups for the alias fail with SQLException.
        removeConnPool(fnc.getName());
        _pools.put(fnc.getName(), pool);
        // Before start() the new pool stays stopped; start() opens it together with the others.
        if (_started)
            startPool(pool);
    }

    /**
     * Takes the pool out of the manager and closes it; the pool's own close() calls back here
     * and then finds nothing left to do.
     */
    public void removeConnPool(String fnAlias) throws SQLException
    {
        JDBCConnectionPool pool = fnAlias == null ? null : _pools.remove(fnAlias);
        if (pool != null)
            pool.close();
    }

    public void reinitPool(String fnAlias) throws SQLException
    {
        pool(fnAlias).reinitPool();
    }

    public void reinitAllPools() throws SQLException
    {
        // The first failing pool stops the loop, so later pools are not reinitialised.
        for (JDBCConnectionPool pool : _pools.values())
            pool.reinitPool();
    }

    public synchronized void start()
    {
        // Set before the pools start and the sweepers are checked, because both sweeper checks and
        // the sweeper loops require it.
        _started = true;
        for (JDBCConnectionPool pool : _pools.values())
            startPool(pool);
        checkTimeoutMgr();
        checkExpiredConnectionCloseMgr();
    }

    /** Opens the gate of the pool and learns its database vendor from a first connection. */
    private void startPool(JDBCConnectionPool pool)
    {
        pool.start();
        try
        {
            // A failed vendor lookup is only logged; the pool stays started and usable.
            pool.setDBVendor();
        }
        catch (Exception e)
        {
            JournalLogger.logWarning(20, 96, new Object[] { pool.getFunctionName(), JDBCConnectionPool.stackTraceToString(e) });
        }
    }

    public synchronized void close() throws SQLException
    {
        // The key set of a ConcurrentHashMap allows removal while it is being walked.
        for (String fnAlias : _pools.keySet())
            removeConnPool(fnAlias);
        // Cleared after the pools are removed; a sweeper in the middle of a pass finishes that
        // pass before it sees the flag.
        _started = false;
        if (_timeoutMgr != null)
            _timeoutMgr.interrupt();
        if (_expiredCloseMgr != null)
            _expiredCloseMgr.interrupt();
        _timeoutMgr = null;
        _expiredCloseMgr = null;
    }

    /** Makes sure the thread that finds idle-expired connections runs. */
    public synchronized void checkTimeoutMgr()
    {
        // A dead thread is replaced and a live one left alone, so repeated calls start at most one
        // sweeper.
        if (_started && (_timeoutMgr == null || !_timeoutMgr.isAlive()))
        {
            _timeoutMgr = new Sweeper("JDBC Connection Timeout Manager", false);
            _timeoutMgr.start();
        }
    }

    /** Makes sure the thread that closes expired connections runs. */
    public synchronized void checkExpiredConnectionCloseMgr()
    {
        if (_started && (_expiredCloseMgr == null || !_expiredCloseMgr.isAlive()))
        {
            _expiredCloseMgr = new Sweeper("JDBC Expired Connection Close Manager", true);
            _expiredCloseMgr.start();
        }
    }

    /**
     * Daemon thread that wakes every SWEEP_INTERVAL and walks every pool in the map, stopped or
     * started. It runs while the manager's _started flag is true and ends when interrupted.
     */
    class Sweeper extends Thread
    {
        /**
         * True means close the connections already moved out; false means find idle-expired ones
         * and refill the pools.
         */
        private boolean _close;

        Sweeper(String name, boolean close)
        {
            super(name);
            _close = close;
            setDaemon(true);
        }

        public void run()
        {
            while (_started)
            {
                try
                {
                    Thread.sleep(SWEEP_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    // An interrupt from close() ends the thread at once.
                    return;
                }
                for (JDBCConnectionPool pool : _pools.values())
                {
                    if (_close)
                        pool.closeExpiredConnection();
                    else
                        pool.checkExpiredConnection();
                }
            }
        }
    }
}
