/*
 * Wraps one physical connection for a JDBCConnectionPool. The constructor opens it through
 * DriverManager with the pool's URL, credentials, auto-commit mode and isolation level. The pool
 * then toggles setInUse and setAvail; setAvail restarts the idle clock that isExpired reads for
 * the sweepers. Statements are cached by handle, and they survive across checkouts until
 * removeCacheStatement or close. Apart from close and rollback, every Connection method passes
 * straight to the physical connection.
 */
package com.wm.app.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * One physical database connection held by a {@link JDBCConnectionPool}. It keeps its state in
 * the pool (available, in use, dirty), the time it was last returned, the caller that holds it
 * and its cached statements; every JDBC call goes to the physical connection.
 */
public class JDBCConnection implements Connection
{
    /**
     * The physical connection; every JDBC method below ends up here.
     */
    private Connection _conn;

    /**
     * The owning pool supplies the connection settings and the statement-cache switch, and
     * receives this connection back when a rollback finds it closed.
     */
    private JDBCConnectionPool _pool;

    private boolean _avail = false;

    /**
     * Set only by setDirtyConnection and never cleared in this class.
     */
    private boolean _dirty = false;

    /**
     * Starts at creation and is refreshed only by setAvail, not by setInUse, so idle time counts
     * from the last return to the pool.
     */
    private long _lastUsed = System.currentTimeMillis();

    /**
     * Never thrown: its stack trace records where the current holder took the connection, and its
     * message names the holder's thread. It is null while the connection is available.
     */
    private Exception _caller = null;

    /**
     * Statements are keyed by the caller's handle. Because setAvail does not clear this table, a
     * statement outlives the checkout that cached it.
     */
    private Hashtable<String, Statement> _stmtCache = new Hashtable<String, Statement>();

    /**
     * Opens a physical connection with the pool's URL, user and password, and applies the
     * function's auto-commit mode and isolation level.
     */
    public JDBCConnection(JDBCConnectionPool pool) throws SQLException
    {
        _pool = pool;
        Properties props = new Properties();
        // User and password are passed only when the pool has them; otherwise the driver relies on
        // the URL alone.
        if (pool.getUserid() != null)
            props.put("user", pool.getUserid());
        if (pool.getPassword() != null)
            props.put("password", pool.getPassword());
        _conn = DriverManager.getConnection(pool.getUrl(), props);
        // Auto-commit is changed only when the driver's default differs from the function's
        // setting.
        if (_conn.getAutoCommit() != pool.isAutoCommit())
            _conn.setAutoCommit(pool.isAutoCommit());
        // Without an isolation level set for the function, the driver's default stays in force.
        if (pool.isIsolationLevelSet())
            _conn.setTransactionIsolation(pool.getIsolationLevel());
        // A new connection starts available, with no caller and with its idle clock at the time of
        // creation.
        _avail = true;
    }

    public boolean isAvail()
    {
        return _avail;
    }

    public void setAvail()
    {
        // Clearing the caller and restarting the clock both mark the return to the pool.
        _avail = true;
        _caller = null;
        _lastUsed = System.currentTimeMillis();
    }

    public void setInUse()
    {
        _avail = false;
        // Built here so that its stack trace shows where the connection was taken.
        _caller = new Exception("Connection obtained by " + Thread.currentThread().getName());
    }

    public boolean isDirty()
    {
        return _dirty;
    }

    public void setDirtyConnection()
    {
        _dirty = true;
    }

    public Exception getCaller()
    {
        return _caller;
    }

    public void clearCaller()
    {
        _caller = null;
    }

    /**
     * An available connection expires when it has been idle longer than idleTimeout
     * milliseconds; one in use never expires.
     */
    public boolean isExpired(int idleTimeout)
    {
        // A timeout of zero or less turns expiry off. For example, a connection returned 45000 ms
        // ago with an idleTimeout of 30000 is expired, but the same connection in use is not.
        return _avail && idleTimeout > 0 && System.currentTimeMillis() - _lastUsed > idleTimeout;
    }

    public void addCacheStatement(String handle, Statement stmt)
    {
        // With caching off, or with a null handle or statement, nothing is stored. A second
        // statement under the same handle replaces the first, and the first is not closed here.
        if (_pool.isStmtCacheEnabled() && handle != null && stmt != null)
            _stmtCache.put(handle, stmt);
    }

    public Statement getCacheStatement(String handle)
    {
        // Reads the cache even when caching is off; a miss gives null.
        return handle == null ? null : _stmtCache.get(handle);
    }

    public void removeCacheStatement(String handle) throws SQLException
    {
        // The removed statement is closed; an unknown handle does nothing.
        Statement stmt = handle == null ? null : _stmtCache.remove(handle);
        if (stmt != null)
            stmt.close();
    }

    /**
     * Closes the cached statements and the physical connection.
     */
    public void close() throws SQLException
    {
        for (Statement stmt : _stmtCache.values())
        {
            // Errors from closing single statements are ignored so that the physical connection is
            // still closed.
            try { stmt.close(); } catch (SQLException e) { }
        }
        _stmtCache.clear();
        // Marked unavailable first, so isExpired is false from here on.
        _avail = false;
        // The pool is not told of the close here.
        _conn.close();
    }

    public boolean isClosed() throws SQLException
    {
        return _conn.isClosed();
    }

    public boolean getAutoCommit() throws SQLException
    {
        return _conn.getAutoCommit();
    }

    public Statement createStatement() throws SQLException
    {
        // Statements made through this and the other create or prepare calls are never cached
        // automatically; only addCacheStatement puts them in the cache.
        return _conn.createStatement();
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return _conn.prepareStatement(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return _conn.prepareCall(sql);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return _conn.nativeSQL(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // The change reaches the physical connection and outlasts the checkout, because nothing
        // here resets the pool's mode when the connection is returned.
        _conn.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException
    {
        _conn.commit();
    }

    public void rollback() throws SQLException
    {
        try
        {
            // Only this rollback checks for a closed connection; commit and rollback(Savepoint)
            // pass their errors on with no such check.
            _conn.rollback();
        }
        catch (SQLException e)
        {
            // a connection closed under the pool (the database went away) leaves the pool here:
            // the caller's release after a failed rollback is skipped
            if (_conn.isClosed())
                _pool.removeConnection(this);
            // The original exception is rethrown whether or not the connection left the pool.
            throw e;
        }
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return _conn.getMetaData();
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        _conn.setReadOnly(readOnly);
    }

    public boolean isReadOnly() throws SQLException
    {
        return _conn.isReadOnly();
    }

    public void setCatalog(String catalog) throws SQLException
    {
        _conn.setCatalog(catalog);
    }

    public String getCatalog() throws SQLException
    {
        return _conn.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        // Like setAutoCommit, the level stays on the physical connection after it returns to the
        // pool.
        _conn.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException
    {
        return _conn.getTransactionIsolation();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return _conn.getWarnings();
    }

    public void clearWarnings() throws SQLException
    {
        _conn.clearWarnings();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return _conn.createStatement(resultSetType, resultSetConcurrency);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return _conn.prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return _conn.prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException
    {
        return _conn.getTypeMap();
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException
    {
        _conn.setTypeMap(map);
    }

    public void setHoldability(int holdability) throws SQLException
    {
        _conn.setHoldability(holdability);
    }

    public int getHoldability() throws SQLException
    {
        return _conn.getHoldability();
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return _conn.setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        return _conn.setSavepoint(name);
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        // No closed-connection check here, unlike rollback().
        _conn.rollback(savepoint);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        _conn.releaseSavepoint(savepoint);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return _conn.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return _conn.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return _conn.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return _conn.prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return _conn.prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return _conn.prepareStatement(sql, columnNames);
    }

    public Clob createClob() throws SQLException
    {
        return _conn.createClob();
    }

    public Blob createBlob() throws SQLException
    {
        return _conn.createBlob();
    }

    public NClob createNClob() throws SQLException
    {
        return _conn.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return _conn.createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        // The timeout is in seconds, as java.sql.Connection defines it.
        return _conn.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        _conn.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        _conn.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException
    {
        return _conn.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException
    {
        return _conn.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return _conn.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return _conn.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException
    {
        _conn.setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
        return _conn.getSchema();
    }

    public void abort(Executor executor) throws SQLException
    {
        // Unlike close(), this leaves the statement cache and the available flag as they are.
        _conn.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        _conn.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
        return _conn.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Both calls are answered by the driver's connection, not by this wrapper.
        return _conn.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return _conn.isWrapperFor(iface);
    }
}
