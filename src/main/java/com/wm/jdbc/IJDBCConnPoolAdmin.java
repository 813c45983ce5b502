/*
 * Declares the store of driver, pool and function configurations. It offers lookups by alias,
 * getAll arrays, add, update and remove calls, and two associate calls that link the
 * configurations. A PasswordManager can be set and read back for the configurations it serves.
 */
package com.wm.jdbc;

import com.wm.passman.PasswordManager;

import java.sql.SQLException;

/**
 * Keeps the driver, pool and function configurations and their associations. Changes are made
 * final by commit() and undone by rollback().
 */
public interface IJDBCConnPoolAdmin
{
    public void setPasswordManager(PasswordManager pwMgr);

    public PasswordManager getPasswordManager();

    public IJDBCDriverConfig getDriverConfig(String alias) throws SQLException;

    public IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException;

    public IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException;

    public IJDBCDriverConfig[] getAllDriverConfig() throws SQLException;

    public IJDBCConnPoolConfig[] getAllConnPoolConfig() throws SQLException;

    public IJDBCFunctionConfig[] getAllFunctionConfig() throws SQLException;

    public String[] getAllFunctionAliases() throws SQLException;

    public IJDBCConnPoolConfig createConnPoolConfig();

    public void addDriverConfig(IJDBCDriverConfig dc) throws SQLException;

    public void addConnPoolConfig(IJDBCConnPoolConfig pc) throws SQLException;

    public void addFunctionConfig(IJDBCFunctionConfig fc) throws SQLException;

    public void updateFunctionConfig(IJDBCFunctionConfig fc) throws SQLException;

    public void removeDriverConfig(String alias) throws SQLException;

    public void removeConnPoolConfig(String alias) throws SQLException;

    /**
     * Together with associateFunction this builds the chain function to pool to driver, matching
     * the three configurations IJDBCConnPoolMgr.createConnPool takes.
     */
    public void associateConnPool(IJDBCConnPoolConfig pc, IJDBCDriverConfig dc) throws SQLException;

    public void associateFunction(IJDBCFunctionConfig fc, IJDBCConnPoolConfig pc) throws SQLException;

    /**
     * Both commit and rollback may fail with SQLException, so a caller cannot assume a change was
     * saved or dropped until the call returns.
     */
    public void commit() throws SQLException;

    public void rollback() throws SQLException;
}
