/*
 * Stores OAuth client secrets in the server password manager and lists the secret values kept in
 * the OAuth clients table as masked template entries. process hands each property to the inherited
 * dynamicVariablesEncryptor under a handle prefixed with "oauth.". getTemplateProperties reads the
 * table through the "ISInternal" JDBC pool. Each connection it takes from getConnection is given
 * back with releaseConnection in a finally block.
 */
package com.talrero.is.dynamicvariables.processors;

import com.talrero.is.dynamicvariables.DynamicVariablesException;
import com.talrero.is.dynamicvariables.DynamicVariablesLogger;
import com.talrero.is.resources.OAuthErrorBundle;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;

public class OAuthDynamicVariablesProcessor extends AbstractDynamicVariablesProcessor {

	private static final String JDBC_FN_NAME = "ISInternal";
	
	/**
	 * getConnection and releaseConnection share JDBC_FN_NAME, so every connection is returned to
	 * the same pool it came from.
	 */
	static Connection getConnection() throws SQLException {
        return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
    }

    static void releaseConnection( Connection conn ) throws SQLException {
        JDBCConnectionManager.releaseConnection( JDBC_FN_NAME, conn );
    }
	
	@Override
	public String getType() {
		// not needed by this processor
		return null;
	}

	@Override
	public void process(Properties p) throws DynamicVariablesException {
		try {
			String handleKey;
			// stringPropertyNames covers only entries whose key and value are both Strings,
			// including those from the defaults of p.
			Set<String> keys = p.stringPropertyNames();
			if (keys != null) {
				for (String key : keys) {
					// For example, key "client1" with value "s3" is stored under handle
					// "oauth.client1".
					handleKey = "oauth." + key;
					String value = p.getProperty(key);
					dynamicVariablesEncryptor.updatePasswordInPassMan(handleKey,value);
				}
			}
		} catch (Exception e) {
			// Any failure stops the loop, and entries stored before it are not undone here.
			throw new DynamicVariablesException(e);
		}
	}

	@Override
	public Properties getTemplateProperties() {
		Properties templateProperties = new Properties();
		try {
			// Errors are logged rather than thrown, so the caller gets whatever rows were read
			// before the failure, possibly none.
			getClientSecrets(templateProperties);
		} catch (Exception e) {
			DynamicVariablesLogger.logError(9999, e);
		}
		return templateProperties;
	}

	private static void getClientSecrets(Properties templateProperties) throws Exception {
		Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
        	conn = getConnection();
            // A null connection becomes a ServiceException carrying a localized message looked up
            // by its bundle key.
            if ( conn == null )
            {
                String msg = new OAuthErrorBundle().getString( "ISS.0010.9014" );
                throw new ServiceException(msg);
            }
            
            String sql = "SELECT CLIENT_SECRET FROM IS_OAUTH_CLIENTS WHERE CLIENT_SECRET IS NOT NULL AND CLIENT_SECRET LIKE ?";
            stmt = conn.prepareStatement( sql );
            // The pattern matches only values that begin with "oauth".
            stmt.setString(1, "oauth%");
            rs = stmt.executeQuery();
            while ( rs.next() ) {
            	// The secret value itself becomes the key and the masked text the value, so
            	// duplicate values collapse into one entry.
            	templateProperties.put(rs.getString(1),"*****");
            }
		} finally {
            // The statement is closed before the connection goes back to the pool.
            closeStatement(stmt);
            releaseConnection( conn );
        }
	}
	
	/**
	 * Tolerates null and swallows SQLException, so cleanup in a finally block cannot replace the
	 * exception already in flight.
	 */
	private static void closeStatement( Statement stmt )
    {
        if ( stmt == null )
            return;

        try
        {
            if ( !stmt.isClosed() )
                stmt.close();
        }
        catch ( SQLException ex )
        {
            // Ignore
        }
    }

}
