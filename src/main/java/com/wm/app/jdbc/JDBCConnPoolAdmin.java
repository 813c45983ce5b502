/*
 * Keeps the server's driver, connection pool and function configurations in three tables keyed by
 * alias, together with a rollback point. Each changing method calls change() first, which copies
 * the three tables once, on the first change after a commit or rollback. associateConnPool and
 * associateFunction alter the configuration objects themselves, so they also record each object's
 * alias from before its first association. commit() drops the copy and the recorded aliases, and
 * rollback() puts both back. The copies are shallow, so edits made directly on a stored
 * configuration object are not undone.
 */
package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds the driver, pool and function configurations of the server by alias. Every change is
 * pending until commit(); rollback() restores the configurations of the last commit.
 */
public class JDBCConnPoolAdmin implements IJDBCConnPoolAdmin
{
    /**
     * Only handed out by getConfDir; nothing here reads or writes files in it.
     */
    private File _confDir;

    /**
     * Null until setPasswordManager is called; pool configurations created before then get null.
     */
    private PasswordManager _pwdMgr = null;

    /**
     * The three tables are replaced by the copies in _committed on rollback, so their identity
     * changes; Hashtable guards each single call on them.
     */
    private Hashtable<String, IJDBCDriverConfig> _drivers = new Hashtable<String, IJDBCDriverConfig>();

    private Hashtable<String, IJDBCConnPoolConfig> _pools = new Hashtable<String, IJDBCConnPoolConfig>();

    private Hashtable<String, IJDBCFunctionConfig> _functions = new Hashtable<String, IJDBCFunctionConfig>();

    /** The tables as of the last commit, kept while changes are pending; null when none are. */
    private Hashtable[] _committed = null;

    /** The driver aliases of pools and the pool aliases of functions as of the last commit, for those associated since. */
    private final Map<IJDBCConnPoolConfig, String> _committedDriverAliases = new IdentityHashMap<IJDBCConnPoolConfig, String>();

    /**
     * Identity keys give each configuration instance its own entry even when two compare equal,
     * and a change to its fields cannot move its entry.
     */
    private final Map<IJDBCFunctionConfig, String> _committedPoolAliases = new IdentityHashMap<IJDBCFunctionConfig, String>();

    public JDBCConnPoolAdmin(File confDir)
    {
        _confDir = confDir;
    }

    public File getConfDir()
    {
        return _confDir;
    }

    public void setPasswordManager(PasswordManager pwMgr)
    {
        _pwdMgr = pwMgr;
    }

    public PasswordManager getPasswordManager()
    {
        return _pwdMgr;
    }

    public IJDBCDriverConfig getDriverConfig(String alias) throws SQLException
    {
        return _drivers.get(alias);
    }

    public IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException
    {
        return _pools.get(alias);
    }

    public IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException
    {
        return _functions.get(alias);
    }

    /**
     * A copy of the current values in the table's iteration order, which follows no alias order.
     */
    public IJDBCDriverConfig[] getAllDriverConfig() throws SQLException
    {
        return _drivers.values().toArray(new IJDBCDriverConfig[0]);
    }

    public IJDBCConnPoolConfig[] getAllConnPoolConfig() throws SQLException
    {
        return _pools.values().toArray(new IJDBCConnPoolConfig[0]);
    }

    public IJDBCFunctionConfig[] getAllFunctionConfig() throws SQLException
    {
        return _functions.values().toArray(new IJDBCFunctionConfig[0]);
    }

    public String[] getAllFunctionAliases()
    {
        return _functions.keySet().toArray(new String[0]);
    }

    /**
     * A new pool configuration that keeps its password with this admin's password manager.
     */
    public IJDBCConnPoolConfig createConnPoolConfig()
    {
        JDBCConnPoolConfig pc = new JDBCConnPoolConfig();
        // The pool gets the manager set at this moment; a later setPasswordManager does not reach
        // it.
        pc.setPasswordManager(_pwdMgr);
        return pc;
    }

    public void addDriverConfig(IJDBCDriverConfig dc) throws SQLException
    {
        // The alias is checked before change(), so a rejected configuration leaves no rollback
        // point behind.
        checkName(dc.getName(), "driver");
        change();
        // An existing configuration with the same alias is replaced; rollback() brings back the
        // one from the last commit.
        _drivers.put(dc.getName(), dc);
    }

    public void addConnPoolConfig(IJDBCConnPoolConfig pc) throws SQLException
    {
        checkName(pc.getName(), "connection pool");
        change();
        _pools.put(pc.getName(), pc);
    }

    public void addFunctionConfig(IJDBCFunctionConfig fc) throws SQLException
    {
        checkName(fc.getName(), "function");
        change();
        _functions.put(fc.getName(), fc);
    }

    public void updateFunctionConfig(IJDBCFunctionConfig fc) throws SQLException
    {
        // Updating is adding: the configuration replaces whatever is stored under its alias.
        addFunctionConfig(fc);
    }

    public void removeDriverConfig(String alias) throws SQLException
    {
        // Removing an alias that is not stored still opens a rollback point.
        change();
        _drivers.remove(alias);
    }

    public void removeConnPoolConfig(String alias) throws SQLException
    {
        change();
        _pools.remove(alias);
    }

    public synchronized void associateConnPool(IJDBCConnPoolConfig pc, IJDBCDriverConfig dc) throws SQLException
    {
        change();
        // Only the first association since the commit records the old alias: a pool with driver
        // "a" that is moved to "b" and then to "c" is set back to "a" by rollback().
        if (!_committedDriverAliases.containsKey(pc))
            _committedDriverAliases.put(pc, pc.getDriverAlias());
        pc.setDriverAlias(dc.getName());
    }

    public synchronized void associateFunction(IJDBCFunctionConfig fc, IJDBCConnPoolConfig pc) throws SQLException
    {
        change();
        if (!_committedPoolAliases.containsKey(fc))
            _committedPoolAliases.put(fc, fc.getConnPoolAlias());
        fc.setConnPoolAlias(pc.getName());
    }

    public synchronized void commit() throws SQLException
    {
        // Makes the current tables and aliases the new rollback point; the next change copies them
        // again.
        _committed = null;
        _committedDriverAliases.clear();
        _committedPoolAliases.clear();
    }

    @SuppressWarnings("unchecked")
    public synchronized void rollback() throws SQLException
    {
        // Without a pending change there is no copy, and nothing is restored.
        if (_committed != null)
        {
            _drivers = _committed[0];
            _pools = _committed[1];
            _functions = _committed[2];
            _committed = null;
            // The recorded objects get their old aliases back even when they are no longer stored
            // in the tables.
            for (Map.Entry<IJDBCConnPoolConfig, String> e : _committedDriverAliases.entrySet())
                e.getKey().setDriverAlias(e.getValue());
            for (Map.Entry<IJDBCFunctionConfig, String> e : _committedPoolAliases.entrySet())
                e.getKey().setConnPoolAlias(e.getValue());
            _committedDriverAliases.clear();
            _committedPoolAliases.clear();
        }
    }

    private void checkName(String name, String what) throws SQLException
    {
        if (name == null || name.length() == 0)
            throw new SQLException("The " + what + " configuration has no alias.");
    }

    /** Keeps the tables as of the last commit before the first pending change. */
    private synchronized void change()
    {
        // Only the first change takes the copy: after adding pool X and then removing driver D,
        // rollback() restores the tables as they were before X was added.
        if (_committed == null)
            _committed = new Hashtable[] { new Hashtable<String, IJDBCDriverConfig>(_drivers),
                    new Hashtable<String, IJDBCConnPoolConfig>(_pools), new Hashtable<String, IJDBCFunctionConfig>(_functions) };
    }
}
