/*
 * A single-method hook that a pool calls to open each physical connection, given the URL and
 * properties; an SQLException propagates to the pool.
 */
package com.wm.app.b2b.server;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens the physical connections of a handle-based pool in place of DriverManager; args are the
 * factory's own arguments given when the pool was created.
 */
public interface DBConnectionFactoryIf
{
    public Connection createConnection(Object args, String dbURL, Properties props) throws SQLException;
}
