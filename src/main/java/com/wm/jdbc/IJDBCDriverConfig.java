/*
 * Declares a driver alias's name, driver class and description with getters and setters, an IData
 * round trip, and loadDriver, which may throw SQLException.
 */
package com.wm.jdbc;

import com.wm.data.IData;

import java.sql.SQLException;

/**
 * Configuration of a JDBC driver alias: its driver class and description.
 */
public interface IJDBCDriverConfig
{
    public String getName();

    public void setName(String name);

    public String getDriverClass();

    public void setDriverClass(String driverClass);

    public String getDescription();

    public void setDescription(String desc);

    public void loadDriver() throws SQLException;

    public void setFromData(IData data);

    public IData getAsData();
}
