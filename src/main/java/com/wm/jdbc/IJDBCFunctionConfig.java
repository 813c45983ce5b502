/*
 * Declares a function's name, description and pool alias, plus its fail-fast flag. Autocommit,
 * statement caching and isolation level have getters only, and the whole set is loaded from and
 * saved to IData.
 */
package com.wm.jdbc;

import com.wm.data.IData;

/**
 * Configuration of a JDBC function: a named use of the database (ISInternal, Xref, ...) and the
 * alias of the connection pool serving it.
 */
public interface IJDBCFunctionConfig
{
    public String getName();

    public void setName(String name);

    public String getDescription();

    public void setDescription(String desc);

    public String getConnPoolAlias();

    public void setConnPoolAlias(String alias);

    public boolean isFailFastModeEnabled();

    public void setFailFastMode(boolean state);

    public boolean isAutoCommit();

    public boolean isStmtCacheEnabled();

    public int getIsolationLevel();

    public void setFromData(IData data);

    public IData getAsData();
}
