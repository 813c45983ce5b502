/*
 * Creates and maintains the embedded Derby database that the server's JDBC functions use.
 * createEmbeddedPool looks for an existing pool whose driver class is the embedded Derby driver,
 * or builds and saves a new one. It then binds the named function to that pool and starts the pool
 * through JDBCConnectionManager. initializeEmbeddedDatabase and handleIntegrationWithCDC first
 * make sure CDBS.home.path names a script directory, then run performMigration, which creates or
 * migrates three components in a fixed order through the Client API. upgradeDerbyDatabase borrows
 * a connection for the ISInternal function and adds two OAuth columns when the Derby catalog shows
 * they are absent.
 */
package com.wm.app.b2b.server.jdbc;

import com.talrero.dcc.app.Client;
import com.talrero.dcc.app.Environment;
import com.talrero.dcc.comp.ActionType;
import com.talrero.dcc.comp.Component;
import com.talrero.dcc.comp.ComponentVersion;
import com.talrero.dcc.comp.ComponentVersions;
import com.talrero.dcc.comp.InstalledComponent;
import com.talrero.dcc.db.Credentials;
import com.talrero.dcc.db.DBMS;
import com.talrero.dcc.db.Derby;
import com.talrero.dcc.log.Logs;
import com.talrero.dcc.sql.ScriptSubstitutions;
import com.talrero.dcc.version.DCCVersion;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.incava.ijdk.collect.Array;

public class EmbeddedDBCreator
{
    /**
     * The create=true attribute makes Derby create the database named embedded on the first
     * connect if it does not exist yet.
     */
    public static final String DERBY_URL = "jdbc:derby:embedded;create=true";
    /**
     * Base name for a newly built pool; when the vault is enabled, the name goes through
     * toVaultSecretKey first (see poolName below).
     */
    public static final String DERBY_POOL = "Embedded Database Pool";
    public static final String DERBY_DRV_NM = "Embedded Database Driver";
    /**
     * Compared with each pool's driver class to decide whether an embedded pool already exists.
     */
    public static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver"; 
    private static final String DERBY_DATABASE_TYPE = "Derby";
    public static final String DERBY_USERNAME = "APP";
    public static final String DERBY_PASSWORD = "APP";

    private static final String JDBC_FN_NAME = "ISInternal"; 
    
    private static boolean loggerInitialized = false;

    static
    {
        // Runs once, when the class is loaded, so logging is set up before any static method here
        // is called.
        initLogger();
    }
    
    public static void initLogger()
    {
    	// Logs.init runs on every call, before the flag is checked; the flag is set only by the
    	// first call.
    	Logs.init(null);
    	if (loggerInitialized)
            return;

        loggerInitialized = true;
    }
    
    /**
     * Requires funcAlias to name an existing function config, otherwise it throws
     * IllegalArgumentException before anything changes. It reuses or creates the Derby pool, then
     * binds the function to it only when the function has no pool or a pool under a different
     * name. When the function is already bound to poolName, the method does nothing after the pool
     * step.
     */
    public static final void createEmbeddedPool(String funcAlias) throws SQLException, IOException
    {
    	IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        // Pool configs are written under config/jdbc/pool and function configs under
        // config/jdbc/function, each as <name>.xml.
        File rootDir = new File(Server.getHomeDir(), "config");
        rootDir = new File(rootDir, "jdbc");
        IJDBCFunctionConfig funcCfg = admin.getFunctionConfig(funcAlias);

        if (funcCfg == null)
            throw new IllegalArgumentException("Invalid functional alias: " + funcAlias);

        // This name is used both for a new pool and for the check against the function's current
        // pool alias.
        String poolName = OutboundPasswordAdministrator.isVaultEnabled() ? 
        		OutboundPasswordAdministrator.toVaultSecretKey(DERBY_POOL) : DERBY_POOL;
        boolean needNewDerbyPool = true;

        IJDBCConnPoolConfig[] poolCfgs = admin.getAllConnPoolConfig();
        IJDBCDriverConfig drvCfg = null;
        IJDBCConnPoolConfig poolCfg = null;

        // The first pool whose driver class is the Derby driver is reused, whatever its name.
        // Pools with a blank driver alias are skipped. A driver alias without a driver config
        // aborts the whole call, even if a later pool would have matched.
        for (IJDBCConnPoolConfig poolconfig : poolCfgs)
        {
            String drvAlias = poolconfig.getDriverAlias();

            if (drvAlias == null || drvAlias.trim().length() == 0)
                continue;

            drvCfg = admin.getDriverConfig(drvAlias);
            
            if (drvCfg == null)
                throw new IllegalStateException("Driver " + drvAlias + " in pool " + poolconfig.getName() + " has no configuration.");

            if (DERBY_DRIVER.equals(drvCfg.getDriverClass()))
            {
                needNewDerbyPool = false;
                poolCfg = poolconfig;
                break;
            }
        }

        if (needNewDerbyPool)
        {
            // New pool: idle timeout 1*60*1000 = 60000, no minimum connections, at most 10. The
            // pool logs in with the Derby user and password constants.
            poolCfg = admin.createConnPoolConfig();
            poolCfg.setName(poolName);
            poolCfg.setURL(DERBY_URL);
            poolCfg.setIdleTimeout(1 * 60 * 1000);
            poolCfg.setMinConn(0);
            poolCfg.setMaxConn(10);
            poolCfg.setUserid(DERBY_USERNAME);
            poolCfg.setPassword(DERBY_PASSWORD);

            // The driver must already be registered under DERBY_DRV_NM. This replaces whatever
            // drvCfg the loop left, so the new pool never keeps another pool's driver.
            drvCfg = admin.getDriverConfig(DERBY_DRV_NM);
            if (drvCfg == null)
                throw new IllegalStateException("Driver config is missing: " + DERBY_DRV_NM);

            // The pool is added and tied to its driver and committed before its XML file is
            // written.
            admin.addConnPoolConfig(poolCfg);
            admin.associateConnPool(poolCfg, drvCfg);
            admin.commit();

           saveXML(new File(rootDir, "pool"), poolCfg.getName(), poolCfg.getAsData());
        }

        // An unbound function is tied to the chosen pool, saved, committed, and then the live pool
        // is created.
        if (funcCfg.getConnPoolAlias() == null || funcCfg.getConnPoolAlias().length() == 0)
        {
            admin.updateFunctionConfig(funcCfg);
            admin.associateFunction(funcCfg, poolCfg);

            saveXML(new File(rootDir, "function"), funcCfg.getName(), funcCfg.getAsData());

            admin.commit();

            JDBCConnectionManager.createConnPool(drvCfg, poolCfg, funcCfg);
        }
        else
        {
            String existingPoolAlias = funcCfg.getConnPoolAlias();

            // The comparison uses poolName, not the reused pool's own name, so a function bound to
            // a reused Derby pool under another name is bound to it again here.
            if (existingPoolAlias != null && !existingPoolAlias.equals(poolName))
            {
                admin.updateFunctionConfig(funcCfg);
                admin.associateFunction(funcCfg, poolCfg);

                saveXML(new File(rootDir, "function"), funcCfg.getName(),
                        funcCfg.getAsData());

                admin.commit();

                // The journal entry records the function name, the alias it had, and the new pool
                // name.
                JournalLogger.log(45,
                        96,
                        3,
                        new Object[] { funcCfg.getName(), existingPoolAlias,
                                poolName});

                JDBCConnectionManager.createConnPool(drvCfg, poolCfg, funcCfg);
            }
        } 
    }

    /**
     * Writes data as <name>.xml inside rootDir; any IOException goes back to the caller.
     */
    private static void saveXML(File rootDir, String name, IData data) throws IOException
    {
        IDataXMLCoder coder = new IDataXMLCoder();

        coder.writeToFile(new File(rootDir, name + ".xml"), data);
    }

    private static void setCDCHomeDirectory()
    {
        // Let's make sure that we know where the CDC scripts are located
        String cdcScriptsPath = System.getProperty( "CDBS.home.path");
        // Only fills the property when it is unset, so a value set at startup wins;
        // processComponent reads it as the install directory.
        if (cdcScriptsPath == null)
        {
            // let's set it to the common dir
            File f = Server.getResources().getCommonDbDir();
            System.setProperty("CDBS.home.path", f.getAbsolutePath());
        }
    	
    }
    public static final void initializeEmbeddedDatabase(String serverDir) throws Exception
    {
    	setCDCHomeDirectory();
        // Failures in the migration are printed and journaled, not thrown, so the caller goes on.
        // setCDCHomeDirectory runs outside the try, so its errors still propagate.
        try
        {
        	performMigration(false); 
        }
        catch (Exception e)
        {
           e.printStackTrace();
           JournalLogger.logError(4, 96,
        		    e.getLocalizedMessage());

        }
     }
    

    /**
     * Unlike initializeEmbeddedDatabase, exceptions from the migration reach the caller. Failures
     * inside client.process are still caught in processComponent.
     */
    public static void  handleIntegrationWithCDC() throws Exception {
    	setCDCHomeDirectory();
    	performMigration(true);
    }

    /**
     * Chooses an action for one component: CREATE when none is installed, MIGRATE when installed
     * and client.canUpdate agrees, and no action otherwise. Lookup errors propagate. Only failures
     * of the processing step are caught and logged.
     */
    private static void processComponent(String componentName) throws Exception 
    {
    	Client client = new Client();
    	DBMS db = new Derby(DERBY_URL, new Credentials(DERBY_USERNAME, DERBY_PASSWORD), null);
    	String installDir = System.getProperty( "CDBS.home.path");
    	Environment environment =  new Environment(installDir);
    	// Find installed component
    	InstalledComponent ic = client.getInstalledComponent(environment, db, componentName);
    	ActionType actionType = null;
    	if(ic == null)
    	{
    		actionType = ActionType.CREATE;
    	}
    	else
    	{
    		//Find latest version of component
    		Component component = environment.findComponent(null, componentName);
    		ComponentVersions versions = component.getVersions();
    		DCCVersion currentVersion = component.toVersion(ic.getVersion());
    		// The last entry of the sorted versions is reported as the latest. Like
    		// currentVersion, it only feeds the debug message and does not affect the chosen
    		// action.
    		ComponentVersion latest = (ComponentVersion) ((Array)(Object)versions.sorted()).last();
    		boolean update = client.canUpdate(environment, db, ic);
    		String debugMsg = componentName + "- Current Version:" + currentVersion
    				+ ", Latest Version:" + latest 
    				+ " Migrate:" + update
    				+ "\n Versions Path:" + versions;
    		JournalLogger.logDebugPlus(9999, 96, debugMsg);

    		if(update)
    		{
	    		actionType = ActionType.MIGRATE;
    		}
    	}
    		
    	try
    	{
    		if(actionType != null)
    		{
    			String debugMsg = "Performing Embedded Derby "
    					+ actionType + " for " + componentName;
    			JournalLogger.logDebug(9999, 96, debugMsg);
    			// Always targets DCCVersion.LATEST with an empty set of script substitutions.
    			client.process(environment, db, componentName, DCCVersion.LATEST , actionType,
    					new ScriptSubstitutions()	);
    		}
    	}
    	catch(Exception ex)
    	{
            ex.printStackTrace();
            JournalLogger.logError(4, 96,
            	    ex.getLocalizedMessage());
    	}

    }

    /**
     * ISInternal is processed before CrossReference, then the core audit tables. inOffline is not used.
     */
    public static void performMigration(boolean inOffline) throws Exception
    {
    	// Each call finishes before the next starts. A failure in client.process is logged, and
    	// the later components still run.
    	processComponent(JDBC_FN_NAME);
    	processComponent("CrossReference");
    	processComponent("ISCoreAudit");
    }

    /**
     * Acts only when the ISInternal pool reports vendor 0. Errors are journaled and not thrown.
     * The finally block closes the statement and releases the connection on every path, including
     * the early return for a null connection.
     */
    public static void upgradeDerbyDatabase()
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            IJDBCConnPool pool = JDBCConnectionManager.getConnPool(JDBC_FN_NAME);
            if (pool.getDBVendor() == 0)
            {
                JournalLogger.logDebugPlus(2, 9999, 96,
                        "Checking embedded database for objects that may need to be created.");

                // need to ensure any new objects are created in the Derby database
                conn = getConnection();
                if (conn == null)
                {
                    return;
                }
                stmt = conn.createStatement();
                // Runs in this order on the same statement; if the first throws, the second is
                // skipped.
                addOAuthClientsRequirePKCE(stmt, rs);
                addOAuthScopeURLTemplates(stmt, rs);
            }
        }
        catch (Exception ex)
        {
            JournalLogger.logError(4, 96,
            	    ex.getLocalizedMessage());
            return;
        }
        finally
        {
        	closeResultSet(rs);
            closeStatement(stmt);
            releaseConnection(conn);
        }
    }
    
    /**
     * Looks in the Derby system catalog for the column by joining systables and syscolumns on the
     * table id. If no row comes back, the column is added as SMALLINT. Running it again finds the
     * column and changes nothing.
     */
    private static void addOAuthClientsRequirePKCE(Statement stmt, ResultSet rs) throws SQLException
    {
        stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns "
                + "WHERE TABLENAME='IS_OAUTH_CLIENTS' AND COLUMNNAME='REQUIRE_PKCE' AND TABLEID=REFERENCEID");
        rs = stmt.getResultSet();
        
        if (!rs.next())
        {        
            JournalLogger.logInfo(3, 96, "IS_OAUTH_CLIENTS.REQUIRE_PKCE");
            
            stmt.execute("ALTER TABLE IS_OAUTH_CLIENTS ADD COLUMN REQUIRE_PKCE SMALLINT");
        }
       rs.close();
    }        

    /**
     * Same check and add as for REQUIRE_PKCE, using a BLOB column. A SQLException is logged to the
     * server log and rethrown, so upgradeDerbyDatabase journals it as well.
     */
    private static void addOAuthScopeURLTemplates(Statement stmt, ResultSet rs) throws SQLException
    {
        try
        {
           stmt.execute("SELECT COLUMNNAME FROM sys.systables, sys.syscolumns "
                    + "WHERE TABLENAME='IS_OAUTH_SCOPE' AND COLUMNNAME='SCOPE_URL_TEMPLATES' AND TABLEID=REFERENCEID");
            rs = stmt.getResultSet();
            
            if (!rs.next())
            {        
                JournalLogger.logInfo(3, 96, "IS_OAUTH_SCOPE.SCOPE_URL_TEMPLATES");
                stmt.execute("ALTER TABLE IS_OAUTH_SCOPE ADD SCOPE_URL_TEMPLATES BLOB");
            }
            rs.close();
        }
        catch(SQLException sqle)
        {
            Server.logError(sqle);
            throw sqle;
        }
   } 

    /** Obtain a connection from the connection pool */
    private static Connection getConnection() throws SQLException 
    {
        // The connection comes from the pool bound to the ISInternal function.
        return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
    }
    
    /** Release a database connection */
    private static void releaseConnection(Connection conn)
    {
        try
        {
            // A null connection is ignored. Release failures are journaled rather than thrown, so
            // cleanup in a finally block cannot replace an earlier error.
            if (conn != null)
            {
                JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
            }
        }
        catch (SQLException e)
        {
            JournalLogger.logError(4, 96,
        		    e.getLocalizedMessage());
        }
        
    }
    
    /** Close a result set */
    private static void closeResultSet(ResultSet rs)
    {
        if (rs == null)
        {
            return;
        }

        try
        {
            rs.close();
        }
        catch(SQLException sqle)
        {
            Server.logError(sqle);
        }
    }
    
    
    /** Close a statement */
    private static void closeStatement(Statement stmt)
    {
        if (stmt == null)
        {
            return;
        }
        
        try
        {
            if (!stmt.isClosed())
            {
                stmt.close();
            }
        }
        catch(SQLException sqle)
        {
            
        }
    }

}
