/*
 * Holds a JDBC driver alias's three settings, moves them to and from IData under the keys alias,
 * description and jdbcDriver, and loads the named driver class. setFromData replaces all three
 * fields from one IData and getAsData builds a new IData from them, so the two round-trip;
 * loadDriver reads only the driver class.
 */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCDriverConfig;

import java.sql.SQLException;

/**
 * A JDBC driver alias, saved as config/jdbc/driver/&lt;alias&gt;.xml with the keys alias,
 * description and jdbcDriver.
 */
public class JDBCDriverConfig implements IJDBCDriverConfig
{
    private static final String ALIAS       = "alias";
    private static final String DESCRIPTION = "description";
    private static final String JDBCDRIVER  = "jdbcDriver";

    private String _alias = null;
    private String _description = null;
    private String _driverClass = null;

    public String getName()
    {
        return _alias;
    }

    public void setName(String name)
    {
        _alias = name;
    }

    public String getDriverClass()
    {
        return _driverClass;
    }

    public void setDriverClass(String driverClass)
    {
        _driverClass = driverClass;
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String desc)
    {
        _description = desc;
    }

    /**
     * Loads the driver class so that it registers itself with DriverManager.
     */
    public void loadDriver() throws SQLException
    {
        try
        {
            // Initialising the class (second argument true) runs its static initialiser, where a
            // JDBC driver registers itself with DriverManager. The thread's context class loader
            // is preferred, so drivers visible only to the calling code still load; without one,
            // this class's own loader is used.
            Class.forName(_driverClass, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : JDBCDriverConfig.class.getClassLoader());
        }
        catch (Throwable t)
        {
            // Every failure, including a missing class, a null class name or an error thrown while
            // initialising, becomes an SQLException with the original as its cause.
            throw new SQLException("Unable to load JDBC driver " + _driverClass + ": " + t, t);
        }
    }

    public void setFromData(IData data)
    {
        IDataCursor cursor = data.getCursor();
        // An absent key gives null, so a partial IData clears the fields it lacks.
        _alias = IDataUtil.getString(cursor, ALIAS);
        _description = IDataUtil.getString(cursor, DESCRIPTION);
        _driverClass = IDataUtil.getString(cursor, JDBCDRIVER);
        cursor.destroy();
    }

    public IData getAsData()
    {
        IData data = JDBCBasicData.create();
        IDataCursor cursor = data.getCursor();
        // Each insertAfter moves the cursor onto the new pair, so the pairs come out in the order
        // alias, description, jdbcDriver.
        cursor.insertAfter(ALIAS, _alias);
        cursor.insertAfter(DESCRIPTION, _description);
        cursor.insertAfter(JDBCDRIVER, _driverClass);
        cursor.destroy();
        return data;
    }
}
