/*
 * Holds a JDBC function's alias, description, pool alias and fail-fast flag and moves them to and
 * from IData; auto-commit, statement caching and isolation level are fixed, not stored.
 * setFromData and getAsData use the same four keys, and getAsData writes the flag as a Boolean, so
 * its output reads back unchanged.
 */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCFunctionConfig;

/**
 * A JDBC function (ISInternal, Xref, ...), saved as config/jdbc/function/&lt;alias&gt;.xml with
 * the keys alias, description, connPoolAlias and failFastMode.
 */
public class JDBCFunctionConfig implements IJDBCFunctionConfig
{
    private static final String ALIAS         = "alias";
    private static final String DESCRIPTION   = "description";
    private static final String CONNPOOLALIAS = "connPoolAlias";
    private static final String FAILFASTMODE  = "failFastMode";

    private String _alias = null;
    private String _description = null;
    private String _connPoolAlias = null;
    private boolean _failFastMode = false;

    public String getName()
    {
        return _alias;
    }

    public void setName(String name)
    {
        _alias = name;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String desc)
    {
        _description = desc;
    }

    public String getConnPoolAlias()
    {
        return _connPoolAlias;
    }

    public void setConnPoolAlias(String alias)
    {
        _connPoolAlias = alias;
    }

    public boolean isFailFastModeEnabled()
    {
        return _failFastMode;
    }

    public void setFailFastMode(boolean state)
    {
        _failFastMode = state;
    }

    /**
     * Always true; there is no field or key behind it, and the same holds for statement caching.
     */
    public boolean isAutoCommit()
    {
        return true;
    }

    public boolean isStmtCacheEnabled()
    {
        return true;
    }

    /** -1: the driver's default isolation level is kept. */
    public int getIsolationLevel()
    {
        return -1;
    }

    public void setFromData(IData data)
    {
        IDataCursor cursor = data.getCursor();
        _alias = IDataUtil.getString(cursor, ALIAS);
        _description = IDataUtil.getString(cursor, DESCRIPTION);
        _connPoolAlias = IDataUtil.getString(cursor, CONNPOOLALIAS);
        // The flag is read as a raw value: Boolean.TRUE or text equal to "true" ignoring case
        // gives true; a missing key, "yes", or text with surrounding spaces such as " true" gives
        // false, as no trimming is done.
        Object ff = IDataUtil.get(cursor, FAILFASTMODE);
        _failFastMode = ff != null && Boolean.parseBoolean(ff.toString());
        cursor.destroy();
    }

    public IData getAsData()
    {
        IData data = JDBCBasicData.create();
        IDataCursor cursor = data.getCursor();
        cursor.insertAfter(ALIAS, _alias);
        cursor.insertAfter(DESCRIPTION, _description);
        cursor.insertAfter(CONNPOOLALIAS, _connPoolAlias);
        cursor.insertAfter(FAILFASTMODE, Boolean.valueOf(_failFastMode));
        cursor.destroy();
        return data;
    }
}
