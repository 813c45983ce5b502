/*
 * Keeps one process-wide registry of JDBCConnectionPool objects, keyed by the integer handle each
 * pool reports. create() builds that single manager lazily under _syncObj. Each
 * createConnectionPool overload looks for an existing pool by URL, user, password and driver. It
 * either registers a new pool or updates the minimum, maximum and expire settings of the match,
 * and returns the handle either way. Callers pass that handle to getConnection, releaseConnection,
 * removeConnection and removeConnPool, where an unknown handle raises DBConnectionException.
 * getConnectionInfo writes a summary of every registered pool into a Values report.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.app.b2b.server.DBConnectionFactoryIf;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class JDBCConnectionPoolMgr
{
    /**
     * Holds the single manager built by create(); it stays null until the first call.
     */
    public static JDBCConnectionPoolMgr _connPoolMgr = null;
    /**
     * Lock object that create() holds while it checks and builds the manager.
     */
    public static Object _syncObj = new Object();

    /**
     * Keys are the int handles, autoboxed to Integer, so get and remove by handle only find
     * entries stored with the same handle value.
     */
    private Hashtable _connPools = new Hashtable(); // key: pool handle,
                                                    // value: JDBCConnectionPool

    private JDBCConnectionPoolMgr()
    {
    }

    /**
     * Every call takes the lock, so concurrent first calls get the same instance.
     */
    public static JDBCConnectionPoolMgr create()
    {
        synchronized (_syncObj)
        {
            if (_connPoolMgr == null)
                _connPoolMgr = new JDBCConnectionPoolMgr();
        }
        return _connPoolMgr;
    }

    /**
     * Synchronized on the manager, so two concurrent calls with the same identity cannot both
     * register a pool. Example: two calls with the same driver, URL, user and password, with
     * maxconns 5 and then 10, return the same handle and leave the pool at 10. Only the size and
     * expire settings change on a repeat.
     */
    public synchronized int createConnectionPool(String jdbcDriver,
            String dbURL, String userid, String pswd, int minconns,
            int maxconns, int expiretime) throws DBConnectionException
    {
        JDBCConnectionPool pool = findConnPool(jdbcDriver, dbURL, userid, pswd);
        if (pool == null) // unknown database connection pool
        {
            // create a database connection pool
            pool = addConnPool(jdbcDriver, dbURL, userid, pswd, minconns,
                    maxconns, expiretime);
        }     
        else  // repeated request, only update connection pool configuration
        {
        	pool.setMaxConnections(maxconns);
        	pool.setMinConnections(minconns);
        	pool.setExpireTime(expiretime);
        	
        }
        return pool.getHandle(); // return the pool handle
    }

    /**
     * User and password come from the "user" and "password" keys. If either is absent,
     * findConnPool cannot match, because it requires non-null values, so every such call registers
     * a new pool.
     */
    public synchronized int createConnectionPool(String jdbcDriver,
            String dbURL, java.util.Properties props, int minconns,
            int maxconns, int expiretime) throws DBConnectionException
    {
        String userid = (String) props.get("user");
        String pswd = (String) props.get("password");
        JDBCConnectionPool pool = findConnPool(jdbcDriver, dbURL, userid, pswd);
        if (pool == null) // unknown database connection pool
        {
            // create a database connection pool
            pool = addConnPool(jdbcDriver, dbURL, props, minconns, maxconns,
                    expiretime);
        }
        else  // repeated request, only update connection pool configuration
        {
        	pool.setMaxConnections(maxconns);
        	pool.setMinConnections(minconns);
        	pool.setExpireTime(expiretime);
        	
        }

        return pool.getHandle(); // return the pool handle
    }

    /**
     * Passes a null driver to the lookup, so it matches only pools that have no JDBC driver. The
     * factory and args are not part of the match, so a second factory with the same URL, user and
     * password gets the first pool back.
     */
    public synchronized int createConnectionPool(
            DBConnectionFactoryIf connFactory, Object args, String dbURL,
            String userid, String pswd, int minconns, int maxconns,
            int expiretime) throws DBConnectionException
    {
        JDBCConnectionPool pool = findConnPool(null, dbURL, userid, pswd);
        if (pool == null) // unknown database connection pool
        {
            // create a database connection pool
            pool = addConnPool(connFactory, args, dbURL, userid, pswd,
                    minconns, maxconns, expiretime);
        }
        else  // repeated request, only update connection pool configuration
        {
        	pool.setMaxConnections(maxconns);
        	pool.setMinConnections(minconns);
        	pool.setExpireTime(expiretime);
        	
        }        
        
        return pool.getHandle(); // return the pool handle

    }

    /**
     * Combines both rules above: credentials come from props, and the lookup matches only
     * driverless pools.
     */
    public synchronized int createConnectionPool(
            DBConnectionFactoryIf connFactory, Object args, String dbURL,
            java.util.Properties props, int minconns, int maxconns,
            int expiretime) throws DBConnectionException
    {
        String userid = (String) props.get("user");
        String pswd = (String) props.get("password");
        JDBCConnectionPool pool = findConnPool(null, dbURL, userid, pswd);
        if (pool == null) // unknown database connection pool
        {
            // create a database connection pool
            pool = addConnPool(connFactory, args, dbURL, props, minconns,
                    maxconns, expiretime);
        }
        else  // repeated request, only update connection pool configuration
        {
        	pool.setMaxConnections(maxconns);
        	pool.setMinConnections(minconns);
        	pool.setExpireTime(expiretime);
        	
        }
               
        return pool.getHandle(); // return the pool handle
    }

    public DBConnection getConnection(int handle) throws DBConnectionException
    {
        // Hashtable.get is synchronized itself, so this lookup needs no extra lock. An
        // unregistered handle fails here before any pool is touched.
        JDBCConnectionPool pool = (JDBCConnectionPool) _connPools.get(handle); // get
                                                                               // pool
                                                                               // with
                                                                               // given
                                                                               // pool
                                                                               // handle
        if (pool == null) // invalid connection pool handle
            throw new DBConnectionException("Invalid Connection pool handle");

        return pool.getConnection();
    }

    /**
     * Checks every registered pool. URL, user and password must be non-null and equal. A pool with
     * no driver matches any requested driver; a pool with a driver matches only that driver.
     * Example: a factory-built pool for URL U, user A, password P is returned for a lookup of
     * driver "x.Driver" with U, A and P. When several pools match, Hashtable order decides which
     * one is returned.
     */
    private JDBCConnectionPool findConnPool(String jdbcDriver, String dbURL,
            String userid, String password)
    {
        JDBCConnectionPool pool = null;
        synchronized (_connPools)
        {
            // access in synchronized context
            Enumeration enumvar = _connPools.elements();
            while (enumvar.hasMoreElements())
            {
                pool = (JDBCConnectionPool) enumvar.nextElement();

                if (dbURL != null && dbURL.equals(pool.getDBUrl()) && 
                    userid != null && userid.equals(pool.getUsername()) && 
                    password != null && password.equals(pool.getPassword()))
                {
                    // a pool without a jdbc driver matches any lookup;
                    // otherwise the jdbc driver has to match as well
                    if (pool.getJDBCDriver() == null || 
                        pool.getJDBCDriver().equals(jdbcDriver))
                    {
                        return pool;
                    }
                }
                // Reset after each failed check, so the method returns null when nothing matches.
                pool = null;
            }
        }

        return pool;
    }

    public int getConnPoolHandle(String jdbcDriver, String dbURL, String userid, String password)
    {
        JDBCConnectionPool pool = findConnPool(jdbcDriver, dbURL, userid, password);
        if (pool != null) // known database connection pool
        {
            return pool.getHandle();
        }
        // -1 means no matching pool; it is not a valid handle.
        return -1;
    }

    public int getConnPoolHandle(String jdbcDriver, String dbURL, Properties props)
    {
        String userid = (String) props.get("user");
        String password = (String) props.get("password");

        JDBCConnectionPool pool = findConnPool(jdbcDriver, dbURL, userid, password);
        if (pool != null) // known database connection pool
        {
            return pool.getHandle();
        }
        return -1;
    }

       
    /**
     * The pool is constructed before the lock is taken. A constructor failure therefore throws
     * before anything is registered. A pool whose handle is already a key replaces the old entry.
     */
    private JDBCConnectionPool addConnPool(String jdbcDriver, String dbURL,
            String userid, String password, int minconns, int maxconns,
            int expiretime) throws DBConnectionException
    {
        JDBCConnectionPool pool = new JDBCConnectionPool(jdbcDriver, dbURL,
                userid, password, minconns, maxconns, expiretime);
        synchronized (_connPools)
        {
            // access in synchronized context
            _connPools.put(pool.getHandle(), pool);
        }

        return pool;
    }

    private JDBCConnectionPool addConnPool(String jdbcDriver, String dbURL,
            java.util.Properties props, int minconns, int maxconns,
            int expiretime) throws DBConnectionException
    {
        JDBCConnectionPool pool = new JDBCConnectionPool(jdbcDriver, dbURL,
                props, minconns, maxconns, expiretime);
        synchronized (_connPools)
        {
            // access in synchronized context
            _connPools.put(pool.getHandle(), pool);
        }

        return pool;
    }

    private JDBCConnectionPool addConnPool(DBConnectionFactoryIf connFactory,
            Object args, String dbURL, String userid, String password,
            int minconns, int maxconns, int expiretime)
            throws DBConnectionException
    {
        JDBCConnectionPool pool = new JDBCConnectionPool(connFactory, args,
                dbURL, userid, password, minconns, maxconns, expiretime);
        synchronized (_connPools)
        {
            // access in synchronized context
            _connPools.put(pool.getHandle(), pool);
        }

        return pool;
    }

    private JDBCConnectionPool addConnPool(DBConnectionFactoryIf connFactory,
            Object args, String dbURL, java.util.Properties props, int minconns,
            int maxconns, int expiretime) throws DBConnectionException
    {
        JDBCConnectionPool pool = new JDBCConnectionPool(connFactory, args,
                dbURL, props, minconns, maxconns, expiretime);
        synchronized (_connPools)
        {
            // access in synchronized context
            _connPools.put(pool.getHandle(), pool);
        }

        return pool;
    }

    /**
     * Closes each pool but removes only those left with no connections after close, so pools still
     * holding connections stay registered. Returns true when the registry was already empty or at
     * least one pool was removed.
     */
    public boolean removeAllConnPool() throws DBConnectionException
    {

        boolean rc = false;

        synchronized (_connPools)
        {
            // access in synchronized context
            if (_connPools.size() == 0)
                return true;

            Enumeration connpools = _connPools.elements();
            while (connpools.hasMoreElements())
            {
                JDBCConnectionPool pool = (JDBCConnectionPool) connpools
                        .nextElement();
                pool.close();
                if (pool.size() == 0) // pool without any database connection
                {
                    // let's remove the database connection pool
                    _connPools.remove(pool.getHandle());
                    rc = true;
                }
            }
        }
        return rc;
    }

    /**
     * Returns true only when the pool emptied on close and was removed. Otherwise it stays
     * registered under the same handle, and a later call can try again.
     */
    public boolean removeConnPool(int handle) throws DBConnectionException
    {
        boolean rc = false;
        JDBCConnectionPool pool = (JDBCConnectionPool) _connPools.get(handle); // get
                                                                               // connection
                                                                               // pool
                                                                               // with
                                                                               // given
                                                                               // pool
                                                                               // handle
        if (pool == null)
            throw new DBConnectionException("Invalid connection pool handle");

        synchronized (_connPools)
        {
            pool.close();

            if (pool.size() == 0) // no more database connection in the
                                  // connection pool
            {
                // let's remove this database connection pool
                _connPools.remove(pool.getHandle());
                rc = true; // no more database connection pool
            }
        }

        return rc;
    }

    /**
     * Hands the connection back for reuse. An unknown handle throws without touching the
     * connection.
     */
    public void releaseConnection(int handle, DBConnection conn)
            throws DBConnectionException
    {
        JDBCConnectionPool pool = (JDBCConnectionPool) _connPools.get(handle); // get
                                                                                // poolwith
                                                                                // given
                                                                                // pool
                                                                                // handle
        if (pool == null)
            throw new DBConnectionException("Invalid connection pool handle");

        pool.releaseConnection(conn, false); // return this database connection
                                             // back to the pool
    }

    /**
     * Same handle check as releaseConnection, but the pool discards the connection instead of
     * keeping it.
     */
    public void removeConnection(int handle, DBConnection conn) throws DBConnectionException
    {
        JDBCConnectionPool pool = (JDBCConnectionPool) _connPools.get(handle); // get
                                                                                // poolwith
                                                                                // given
                                                                                // pool
                                                                                // handle
        if (pool == null)
            throw new DBConnectionException("Invalid connection pool handle");

        pool.releaseConnection(conn, true); // delete this database connection
                                            // from the pool
    }

    /**
     * $dbTotalPools is always written as a string. $dbConnections is written only when at least
     * one pool exists. $dbJDBCDriver is left out for driverless pools. The array is sized and
     * filled under the same lock, so the count and the entries agree.
     */
    public void getConnectionInfo(com.wm.util.Values report)
    {
        synchronized (_connPools)
        {
            // access in synchronized context
            report.put("$dbTotalPools", Integer
                    .toString(_connPools.size()));

            if (_connPools.size() == 0)
                return;

            com.wm.util.Values[] items = new com.wm.util.Values[_connPools
                    .size()];

            int i = 0;

            Enumeration connpools = _connPools.elements();
            while (connpools.hasMoreElements())
            {
                JDBCConnectionPool pool = (JDBCConnectionPool) connpools
                        .nextElement();

                com.wm.util.Values item = new com.wm.util.Values();
                item.put("$dbUrl", pool.getDBUrl());
                item.put("$dbUser", pool.getUsername());

                if (pool.getJDBCDriver() != null)
                    item.put("$dbJDBCDriver", pool.getJDBCDriver());

                item.put("$dbMinConnections", Integer.toString(pool
                        .getMinConnections()));
                item.put("$dbMaxConnections", Integer.toString(pool
                        .getMaxConnections()));
                item.put("$dbExpireTime", Integer.toString(pool
                        .getExpireTime()));
                item.put("$dbCurrentConnections", Integer
                        .toString(pool.size()));
                item.put("$dbAvailConnections", Integer.toString(pool
                        .availConns()));

                items[i++] = item;
            }

            report.put("$dbConnections", items);
        }
    }

}
