// Stands in for the maker's database component configurator (DCC): a database to configure.
package com.talrero.dcc.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A database reached by JDBC URL; its type names the folder of the component scripts.
 */
public abstract class DBMS
{
    private final String url;
    private final Credentials credentials;
    private final Properties properties;

    protected DBMS(String url, Credentials credentials, Properties properties)
    {
        this.url = url;
        this.credentials = credentials;
        this.properties = properties;
    }

    /** The folder name of this database type's scripts, e.g. "derby". */
    public abstract String getType();

    public Connection connect() throws SQLException
    {
        Properties props = new Properties();
        if (properties != null)
            props.putAll(properties);
        if (credentials != null)
        {
            props.put("user", credentials.getUser());
            props.put("password", credentials.getPassword());
        }
        return DriverManager.getConnection(url, props);
    }

    public String getUrl()
    {
        return url;
    }
}
