package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBConnectionException;
import com.wm.app.b2b.server.DBConnectionFactoryIf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A pool of database connections known by an int handle, for one URL and user. Connections
 * come from DriverManager (after loading the driver class) or from a connection factory. An
 * idle connection older than the expire time (milliseconds) is closed when the pool is next
 * used.
 */
public class JDBCConnectionPool
{
    private static final AtomicInteger nextHandle = new AtomicInteger(1);

    private final int handle = nextHandle.getAndIncrement();
    private final String jdbcDriver;
    private final String dbURL;
    private final Properties props;
    private final DBConnectionFactoryIf factory;
    private final Object factoryArgs;
    private int minConns;
    private int maxConns;
    private int expireTime;

    private final List<DBConnection> all = new ArrayList<DBConnection>();
    private final LinkedList<DBConnection> idle = new LinkedList<DBConnection>();
    private final List<Long> idleSince = new LinkedList<Long>();

    public JDBCConnectionPool(String jdbcDriver, String dbURL, String userid, String password, int minconns,
            int maxconns, int expiretime) throws DBConnectionException
    {
        this(jdbcDriver, null, null, dbURL, credentials(userid, password), minconns, maxconns, expiretime);
    }

    public JDBCConnectionPool(String jdbcDriver, String dbURL, Properties props, int minconns, int maxconns,
            int expiretime) throws DBConnectionException
    {
        this(jdbcDriver, null, null, dbURL, props, minconns, maxconns, expiretime);
    }

    public JDBCConnectionPool(DBConnectionFactoryIf connFactory, Object args, String dbURL, String userid,
            String password, int minconns, int maxconns, int expiretime) throws DBConnectionException
    {
        this(null, connFactory, args, dbURL, credentials(userid, password), minconns, maxconns, expiretime);
    }

    public JDBCConnectionPool(DBConnectionFactoryIf connFactory, Object args, String dbURL, Properties props,
            int minconns, int maxconns, int expiretime) throws DBConnectionException
    {
        this(null, connFactory, args, dbURL, props, minconns, maxconns, expiretime);
    }

    private JDBCConnectionPool(String jdbcDriver, DBConnectionFactoryIf factory, Object args, String dbURL,
            Properties props, int minconns, int maxconns, int expiretime) throws DBConnectionException
    {
        this.jdbcDriver = jdbcDriver;
        this.factory = factory;
        this.factoryArgs = args;
        this.dbURL = dbURL;
        this.props = props;
        this.minConns = minconns;
        this.maxConns = maxconns;
        this.expireTime = expiretime;
        if (jdbcDriver != null)
        {
            try
            {
                Class.forName(jdbcDriver);
            }
            catch (ClassNotFoundException e)
            {
                throw new DBConnectionException("Unable to load JDBC driver " + jdbcDriver, e);
            }
        }
        synchronized (this)
        {
            while (all.size() < minConns)
                release(open());
        }
    }

    private static Properties credentials(String userid, String password)
    {
        Properties props = new Properties();
        if (userid != null)
            props.put("user", userid);
        if (password != null)
            props.put("password", password);
        return props;
    }

    private DBConnection open() throws DBConnectionException
    {
        try
        {
            Connection conn = factory != null ? factory.createConnection(factoryArgs, dbURL, props)
                    : DriverManager.getConnection(dbURL, props);
            DBConnection dbc = new DBConnection(conn, this);
            all.add(dbc);
            return dbc;
        }
        catch (SQLException e)
        {
            throw new DBConnectionException(e.getMessage(), e);
        }
    }

    private void release(DBConnection dbc)
    {
        idle.addLast(dbc);
        idleSince.add(System.currentTimeMillis());
    }

    /** Closes the idle connections that have waited longer than the expire time. */
    private void closeExpired()
    {
        long now = System.currentTimeMillis();
        while (!idle.isEmpty() && expireTime > 0 && now - idleSince.get(0) > expireTime && all.size() > minConns)
        {
            DBConnection dbc = idle.removeFirst();
            idleSince.remove(0);
            discard(dbc);
        }
    }

    private void discard(DBConnection dbc)
    {
        all.remove(dbc);
        try
        {
            dbc.close();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * An idle connection, or a new one while the pool is below its maximum; otherwise waits
     * for a release.
     */
    public synchronized DBConnection getConnection() throws DBConnectionException
    {
        closeExpired();
        while (true)
        {
            while (!idle.isEmpty())
            {
                DBConnection dbc = idle.removeLast();
                idleSince.remove(idleSince.size() - 1);
                if (!dbc.isClosed())
                    return dbc;
                all.remove(dbc);
            }
            if (all.size() < maxConns)
                return open();
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new DBConnectionException("Interrupted while waiting for a connection", e);
            }
        }
    }

    /** Takes a connection back; remove (or a closed connection) drops it from the pool. */
    public synchronized void releaseConnection(DBConnection dbc, boolean remove)
    {
        if (!all.contains(dbc) || idle.contains(dbc))
            return;
        if (remove || dbc.isClosed() || all.size() > maxConns)
            discard(dbc);
        else
            release(dbc);
        notifyAll();
    }

    /** Closes the idle connections; those in use close when they come back. */
    public synchronized void close()
    {
        while (!idle.isEmpty())
        {
            idleSince.remove(0);
            discard(idle.removeFirst());
        }
        maxConns = 0;
        minConns = 0;
    }

    public int getHandle()
    {
        return handle;
    }

    public String getDBUrl()
    {
        return dbURL;
    }

    public String getUsername()
    {
        return props == null ? null : props.getProperty("user");
    }

    public String getPassword()
    {
        return props == null ? null : props.getProperty("password");
    }

    public String getJDBCDriver()
    {
        return jdbcDriver;
    }

    public synchronized int size()
    {
        return all.size();
    }

    public synchronized int availConns()
    {
        return idle.size();
    }

    public int getMinConnections()
    {
        return minConns;
    }

    public void setMinConnections(int min)
    {
        minConns = min;
    }

    public int getMaxConnections()
    {
        return maxConns;
    }

    public void setMaxConnections(int max)
    {
        maxConns = max;
    }

    public int getExpireTime()
    {
        return expireTime;
    }

    public void setExpireTime(int expire)
    {
        expireTime = expire;
    }
}
