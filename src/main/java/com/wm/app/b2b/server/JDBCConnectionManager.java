package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.jdbc.JDBCConnPoolAdmin;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnPoolMgr;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This class manages the JDBC connection objects.
 *
 * @see com.wm.jdbc.IJDBCConnPoolMgr
 */
public class JDBCConnectionManager
{
	
	private static final String SYSTEM_DIR = "System";
	private static final String CONN_POOL_DIR = "JDBCConnectionServices";

	/**
	 * JDBC Connection Pool Manager interface
	 */
	private static IJDBCConnPoolMgr _jdbcPoolMgr = null;

	/** JDBC Connection Pool Administration interface */
	private static IJDBCConnPoolAdmin _jdbcPoolAdmin = null;
	
	/** Base JNDI Context name for JDBCConnDataSource **/
	public final static String JDBC_JNDI_CONTEXT = "java:webmethods/jdbc";


	/**
	 * Get an instance of IJDBCConnPoolMgr.
	 * @return A instance of IJDBCConnPoolMgr if it is available, otherwise null is returned.
	 */
	public static IJDBCConnPoolMgr getConnPoolMgr() { return _jdbcPoolMgr; }

	/**
	 * Get an instance of IJDBCConnPoolAdmin.
	 * @return A instance of IJDBCConnPoolAdmin if it is available, otherwise null is returned.
	 */
	public static IJDBCConnPoolAdmin getConnPoolAdmin() { return _jdbcPoolAdmin; }


    /**
     * Get a specific instance of JDBC connection pool.
     *
     * @param	fnAlias	A String object for the identification of the target
     * 					<code>IJDBCConnPool</code> instance.
     * @return			Returns a reference to the <code>IJDBCConnPool</code> instance
     * 					specified by the <code>fnAlias</code> argument, or null if
     * 					no connection pool manager is available.
     * @exception	Exception is thrown when a connection pool corresponding to the
     *	          		specified function name does not exist.
     */
	public static IJDBCConnPool getConnPool (String fnAlias) throws Exception
	{
	    // Returns null when init() has not run or close() has cleared the manager. Callers must
	    // handle null as well as the exception.
	    if (_jdbcPoolMgr == null)
        {
	        return null;
        }
		return _jdbcPoolMgr.getConnPool (fnAlias);
	}


	/**
	 * Get a connection object from indicated JDBC connection pool.
	 *
	 * @param	fnAlias		A String object for the identification of the target
	 *			    		<code>IJDBCConnPool</code> instance.
	 * @return				Returns a connection patterned after the
	 *						<code>java.sql.connection</code> interface.
	 * @exception	SQLException	Signals a SQL access exception.
	 */
	public static java.sql.Connection getConnection (String fnAlias) throws SQLException
	{
        // Returns null instead of throwing when no manager is available.
        if (_jdbcPoolMgr == null)
        {
            return null;
        }
		return _jdbcPoolMgr.getConnection (fnAlias);
	}


	/**
	 * Get a connection object from indicated JDBC connection pool.
	 *
	 * @param	fnAlias			A String object for the identification of the target
	 * 							<code>IJDBCConnPool</code> instance.
	 * @param	maxWaitTime		The waiting period to get an available
	 *	         				connection within the connection pool.
	 * @exception	SQLException	Signals a SQL access exception.
	 */
	public static java.sql.Connection getConnection (String fnAlias, int maxWaitTime ) throws SQLException
	{
        if (_jdbcPoolMgr == null)
        {
            return null;
        }
		return _jdbcPoolMgr.getConnection (fnAlias, maxWaitTime);
	}


	/**
	 * Release a connection back to the JDBC connection pool.
	 *
	 * @param fnAlias	A String object for the identification of the target
	 *			    	<code>IJDBCConnPool</code> instance.
	 * @exception SQLException is thrown when this method cannot find a connection pool
	 *	          related to a connection passed through this method.
	 *	          This may occur when the specified <code>fnAlias</code> is wrong.
	 */
	public static void releaseConnection (String fnAlias, java.sql.Connection conn) throws SQLException
	{
        // With no manager, the call does nothing and the connection is not closed here.
        if (_jdbcPoolMgr != null)
        {
            _jdbcPoolMgr.releaseConnection (fnAlias, conn);
        }
	}


	/**
	 * Remove a connection from the JDBC connection pool.
	 *
	 * @param fnAlias	A String object for the identification of the target
	 *			    	<code>IJDBCConnPool</code> instance.
	 * @exception SQLException is thrown when this method cannot find a connection pool
	 *	          related to a connection passed through this method.
	 *	          This may occur when the specified <code>fnAlias</code> is wrong.
	 */
    public static void removeConnection (String fnAlias, java.sql.Connection conn) throws SQLException
    {
        // With no manager, the call does nothing.
        if (_jdbcPoolMgr != null)
        {
            _jdbcPoolMgr.removeConnection (fnAlias, conn);
        }
    }


	/**
	 * Cache a statement with a specific connection in the indicated JDBC connection pools.
	 *
	 * @param	fnAlias		A String object for the identification of the target
	 * 		    				<code>IJDBCConnPool</code> instance.
	 * @param	handle		A String object for the identification of the cached <code>java.sql.Statement</code> instance.
	 * @param	conn		A connection passed through this method.
	 * @param	stmt		A statement to be cached in the connection pool.
	 * @throws	SQLException	is thrown when this method cannot find a connection pool related to a connection passed through this method,
	 *							or when some connection pool is inactive.
	 *							This may occur when the specified <code>fnAlias</code> is wrong.
	 */
	public static void addCacheStatement(String fnAlias, String handle, java.sql.Connection conn, java.sql.Statement stmt)
	throws SQLException
	{
		// With no manager, the statement is not cached and no error is raised.
		if (_jdbcPoolMgr != null)
		{
			_jdbcPoolMgr.addCacheStatement(fnAlias, handle, conn, stmt);
		}
	}


	/**
	 * Get the cached <code>java.sql.Statement</code> object specified by the statement handle
	 * from the indicated JDBC connection pool.
	 *
	 * @param	fnAlias		A String object for the identification of the target
 	 * 					 		<code>IJDBCConnPool</code> instance.
	 * @param	handle		A String object for the identification of the cached <code>java.sql.Statement</code> instance.
	 * @param	conn		A connection whose cached statements come from.
	 * @throws	SQLException is thrown when this method cannot find a connection pool related to a connection passed through this method,
	 *							or when some connection pool is inactive.
	 *							This may occur when the specified <code>fnAlias</code> is wrong.
	 */
	public static java.sql.Statement getCacheStatement(String fnAlias, String handle, java.sql.Connection conn)
	throws SQLException
	{
	    // With no manager, this returns null as if nothing were cached.
	    if (_jdbcPoolMgr == null)
        {
            return null;
        }
		return _jdbcPoolMgr.getCacheStatement(fnAlias, handle, conn);
	}


	/**
	 * Remove the cached <code>java.sql.Statement</code> object specified by the statement handle
	 * from the indicated JDBC connection pool.
	 *
	 * @param	fnAlias		A String object for the identification of the target
 	 * 							<code>IJDBCConnPool</code> instance.
	 * @param	handle		A String object for the identification of the cached <code>java.sql.Statement</code> instance.
	 * @param	conn		A connection whose cached statements come from.
	 * @throws	SQLException is thrown when this method cannot find a connection pool related to a connection passed through this method,
	 *							or when some connection pool is inactive.
	 *							This may occur when the specified <code>fnAlias</code> is wrong.
	 */
	public static void removeCacheStatement(String fnAlias, String handle, java.sql.Connection conn)
	throws SQLException
	{
        if (_jdbcPoolMgr != null)
        {
            _jdbcPoolMgr.removeCacheStatement (fnAlias, handle, conn);
        }
	}


	/**
	 * Close all JDBC connection pools and kill all connections which belong to
	 * the JDBC connection pools. When this method is submitted, all connections
	 * are gracefully closed.
	 * @exception SQLException is thrown when the JDBC connection pools cannot be closed. 
	 */
	public static void close () throws SQLException
	{
		// This expects init() to have built the manager.
		_jdbcPoolMgr.close ();
		// Clearing the field turns the other wrappers into no-ops and lets init() build a new
		// manager.
		_jdbcPoolMgr = null;
	}


	/**
	 * Remove the specified JDBC connection pool object from the JDBC connection
	 * pool manager object. If all related connections exist in the JDBC connection
	 * pool, those will be gracefully closed.
	 *
	 * @param fnAlias	A String object for the identification of the target
	 * 					<code>IJDBCConnPool</code> instance.
	 * @exception SQLException is thrown when this method cannot find a connection pool
	 *	          related to a specified <code>fnAlias</code>. This may occur
	 *	          when the specified <code>fnAlias</code> is wrong.
	 */
	public static void removeConnPool (String fnAlias) throws SQLException
	{
		// A missing manager is a silent no-op here, not an error.
		if (_jdbcPoolMgr == null) return;
		_jdbcPoolMgr.removeConnPool (fnAlias);
	}


	/**
	 * Reinit the all JDBC connection pool objects from the JDBC connection
	 * pool manager object. If all related connections exist in the JDBC connection
	 * pool, those will be gracefully closed.
	 * @exception SQLException is thrown when this method cannot reinit the pools. 
	 */
	public static void reinitAllPools () throws SQLException
	{
		if (_jdbcPoolMgr != null) 
            _jdbcPoolMgr.reinitAllPools ();
	}


	/**
	 * Reinit the specified JDBC connection pool object from the JDBC connection
	 * pool manager object. If all related connections exist in the JDBC connection
	 * pool, those will be gracefully closed.
	 *
	 * @param fnAlias	A String object for the identification of the target
	 * 					<code>IJDBCConnPool</code> instance.
	 * @exception SQLException is thrown when this method cannot reinit the pool. 
	 */
	public static void reinitPool (String fnAlias) throws SQLException
	{
		if (_jdbcPoolMgr != null) 
            _jdbcPoolMgr.reinitPool (fnAlias);
	}


	/**
	 * Create a JDBC connection pool object from the JDBC connection pool manager
	 * object.
	 *
	 * @param      dc JDBC driver configuration information. It is an
	 * 				{@link IJDBCDriverConfig IJDBCDriverConfig} instance which
	 * 				contains the configuration information for a JDBC driver
	 * 				object.
	 * @param      pc JDBC connection pool configuration information.
	 * 				It is an {@link IJDBCConnPoolConfig IJDBCConnPoolConfig }
	 * 				instance which contains the configuration information for a
	 * 				JDBC connection pool object.
	 * @param      fnc JDBC function configuration information. It is an
	 * 				{@link IJDBCFunctionConfig IJDBCFunctionConfig} instance which
	 * 				contains the configuration information for a function.
	 * @exception SQLException is thrown when this method cannot create a
	 *	          connection pool. This may occur when the specified configuration
	 *	          argument has incomplete or incorrect segments.
	 */
	public static void createConnPool (IJDBCDriverConfig dc, IJDBCConnPoolConfig pc, IJDBCFunctionConfig fnc) throws SQLException
	{
		// false creates a regular pool; testConnPool passes true for a test pool.
		if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.createConnPool (dc, pc, fnc, false);
	}


	/**
	 * Create a JDBC connection pool object from the JDBC connection pool manager
	 * object for testing.
	 *
	 * @param      dc JDBC driver configuration information. It is an
	 * 				{@link IJDBCDriverConfig IJDBCDriverConfig} instance which
	 * 				contains the configuration information for a JDBC driver
	 * 				object.
	 * @param      pc JDBC connection pool configuration information.
	 * 				It is an {@link IJDBCConnPoolConfig IJDBCConnPoolConfig }
	 * 				instance which contains the configuration information for a
	 * 				JDBC connection pool object.
	 * @param      fnc JDBC function configuration information. It is an
	 * 				{@link IJDBCFunctionConfig IJDBCFunctionConfig} instance which
	 * 				contains the configuration information for a function.
	 * @exception SQLException is thrown when this method cannot create a
	 *	          connection pool. This may occur when the specified configuration
	 *	          argument has incomplete or incorrect segments.
	 */
	public static void testConnPool (IJDBCDriverConfig dc, IJDBCConnPoolConfig pc, IJDBCFunctionConfig fnc) throws SQLException
	{
		// Same as createConnPool, but with the test flag set to true.
		if (_jdbcPoolMgr != null)
            _jdbcPoolMgr.createConnPool (dc, pc, fnc, true);
	}
	
	
    /**
     * Initialize the JDBCConnection Manager, which will create the connection
     * pools that have been defined in the config/jdbc directories.
     */
	public static void init() throws Exception {
		boolean createdDerbyTables = false;
		boolean embeddedInitialized = false;
        try {	
        	
        	// Prepare the JDBC pool aliases for this IS instance
        	JDBCOfflineConnectionMgr.createJDBCPoolAliasForISInstance(Server.getHomeDir().getAbsolutePath());
        	// init JNDIContextHelper if we never did it
    	    if (_jdbcPoolMgr == null) {
    	    	JNDIContextHelper.init();
    		    _jdbcPoolAdmin = new JDBCConnPoolAdmin(Server.getConfDir());
    			// Try to connect to the local passwordManager for JDBC Connection Pools Accessing
    			try {
    				// A missing or failing password manager does not stop startup. Pools are then
    				// administered without one, and only a debug entry records it.
    				PasswordManager _pwdMgr = OutboundPasswordManager.getPasswordManager();
    				if (_pwdMgr != null) {
    				    _jdbcPoolAdmin.setPasswordManager(_pwdMgr);
    					JournalLogger.logDebug(52, 96);
    				} else {
    					JournalLogger.logDebug(53, 96);
    				}
    			} catch (Exception ex) {
    				JournalLogger.logDebug(53, 96);
    			}
    		    _jdbcPoolMgr = new JDBCConnPoolMgr();
    		    int timeout = 30; // default to 30 seconds
    		    
    	        try {
    		        // A missing, empty or non-numeric value keeps the 30 second default, because
    		        // the NumberFormatException is swallowed.
    		        String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
    		        if (sTimeout != null && sTimeout.length() > 0) {
    		            timeout = Integer.parseInt(sTimeout);
    		        }
    	        } catch (NumberFormatException xc) { }
    	        
    	        // DriverManager's login timeout is JVM-wide, so this also affects any other code
    	        // that opens connections through DriverManager.
    	        DriverManager.setLoginTimeout(timeout);
    	    }
            
            IJDBCFunctionConfig[] funccfgs = initJDBCConnConfig(_jdbcPoolAdmin);
            
            boolean isSafeBoot = Server.isSafeBoot();
            
            for (int i = 0; i < funccfgs.length; i++) {
                boolean funcRc = false;
                String poolalias = funccfgs[i].getConnPoolAlias();

                // If we are starting safe then don't attempt to create a
                // connection pool
                if (isSafeBoot) {
                    // In safe boot the alias is cleared so the else branch runs. That branch sets
                    // funcRc to true and skips the embedded setup, so no critical entry is logged
                    // for any function.
                    poolalias = null;
                }
                
                IJDBCConnPoolConfig pconfig = null;
                if(poolalias != null && poolalias.length() > 0) {
                	try {
                	    pconfig = _jdbcPoolAdmin.getConnPoolConfig(poolalias);
                	} catch (Exception ex) {
                	    // A function whose pool config cannot be found keeps running without a
                	    // pool alias. funcRc stays false, so it is logged as critical below.
                	    funccfgs[i].setConnPoolAlias(null);
                	    pconfig = null;
                	}
                	if (pconfig != null) {
                		String driveralias = pconfig.getDriverAlias();
                		if(driveralias != null && driveralias.length() > 0) {
                			IJDBCDriverConfig dconfig = null;
                			try {
                			    dconfig = _jdbcPoolAdmin.getDriverConfig(driveralias);
                			} catch (Exception ex) {
                			    // The driver alias is cleared on the pool config when its driver
                			    // is unknown, and no pool is created for this function.
                			    pconfig.setDriverAlias(null);
                			    dconfig = null;
                			}
                			if (dconfig != null) {
                				// Initialize the embedded database once for the ISInternal, Xref or ISDashboardStats
                				// function configs that use the embedded Derby driver
                				if ((!isSafeBoot && "ISInternal".equals(funccfgs[i].getName())  || "Xref".equals(funccfgs[i].getName()) || "ISDashboardStats".equals(funccfgs[i].getName()))
                			        && "org.apache.derby.jdbc.EmbeddedDriver".equals(dconfig.getDriverClass())
                			        && !embeddedInitialized )  {
                				    // embeddedInitialized guards only this branch. The else branch
                				    // uses its own createdDerbyTables flag, so the embedded
                				    // database can be initialized once from each branch.
                				    EmbeddedDBCreator.initializeEmbeddedDatabase(null);
                					embeddedInitialized = true;
               					}                			    
                			
                    			try {
                                    _jdbcPoolMgr.createConnPool(dconfig, pconfig, 
                					                            funccfgs[i], false);
                					// funcRc becomes true only when the pool is actually created.
                					// Creation errors are swallowed here and surface only through
                					// the critical entry below.
                					funcRc = true;
                    			} catch (Exception ex) {}
                			}
                		}
                	}
                } else {
                	// This is an entry that might exist but not have a connection pool
                	// defined.
                    // Only If we are NOT starting safe and the function config is for ISInternal,
                    // Xref or ISDashboardStats, create the embedded pool
                	funcRc = true;
                	// Functions with no pool alias count as successful. Only the three internal
                	// function names get an embedded pool, and only outside safe boot.
                	if (!isSafeBoot && ("ISInternal".equals(funccfgs[i].getName()) || "Xref".equals(funccfgs[i].getName()) || "ISDashboardStats".equals(funccfgs[i].getName()))) {
						if ( !createdDerbyTables ) {
							EmbeddedDBCreator.initializeEmbeddedDatabase(null);
							// Only this branch sets createdDerbyTables, so the distributed locking
							// tables are created only when an embedded pool was built here.
							createdDerbyTables = true;
						}
						JournalLogger.logDebug(2, 96,
							funccfgs[i].getName());
						EmbeddedDBCreator.createEmbeddedPool(funccfgs[i].getName());
                	}
                }

                if (!funcRc) {
                    JournalLogger.logCritical(1, 96,
                                              funccfgs[i].getName());
                }
            }
            
            // Commit the admin changes made while creating pools before the manager starts.
            _jdbcPoolAdmin.commit();
            
            /* We need to start the all the JDBC connpools before we perform
             * Derby database upgrade 
             */
            _jdbcPoolMgr.start ();
            
            //  Upgrade the derby jdbc connection pools associated with the  ISInternal, Xref and ISDashboardStats function aliases.
        	EmbeddedDBCreator.upgradeDerbyDatabase();
        		    	
            //Bind to JNDI Tree after upgrading
            for (int i = 0; i < funccfgs.length; i++) {
            	// Binding happens after the upgrade so that a lookup through JNDI never reaches a
            	// pool whose database is not yet upgraded. Functions without a live pool are not
            	// bound.
            	String aliasNm = funccfgs[i].getName();
            	IJDBCConnPool pool = getConnPool(aliasNm);
                if (pool != null) {
                	JDBCConnDataSource ds = new JDBCConnDataSource(aliasNm);                
                    bindToJNDIContext(aliasNm, ds);
                    JournalLogger.logDebugPlus(6, 9999,
                    		96, funccfgs[i].getName());
                }
            }
            
            // Once JNDI is bound will create the Distributed Lock Tables...
            if ( createdDerbyTables ) {
            	// These tables are created only after the JNDI bindings exist.
            	DataStore.createDistributedLockingTables();
            }
        } catch (Exception ex) {
            // On any failure, uncommitted admin changes are rolled back. The manager is still
            // started, so pools created before the failure remain usable, and the method returns
            // without the info entry below.
            JournalLogger.logCritical(5, 
                                      96, 
                                      ex.getLocalizedMessage());
            // Rollback partial changes to the pools
            try {
            	if (_jdbcPoolAdmin != null)
            		_jdbcPoolAdmin.rollback();
            } catch (Exception flushEx) {
                // Ignore
            }

            if (_jdbcPoolMgr != null) {
                _jdbcPoolMgr.start();
                if (_jdbcPoolAdmin != null) {
                    // Every function alias left without a live pool after the failure is logged as
                    // critical, one entry per alias.
                    String allnames[] = _jdbcPoolAdmin.getAllFunctionAliases();
                    for (int i=0; i<allnames.length; i++) {
                        if (_jdbcPoolMgr.getConnPool(allnames[i]) == null) {
                            JournalLogger.logCritical(1, 96,
                                                      allnames[i]);
                        }
                    }
                    _jdbcPoolAdmin.commit();
                }
            }
            else {
            	// No manager could be built, so every function is reported as failed under the
            	// single name "All".
            	JournalLogger.logCritical(1, 96,
                            "All");
            }
            return;
        }
        JournalLogger.logInfo(24, 25);
	}
	

    public static Hashtable<String,String> getJNDIEnvironment() {
        return JNDIContextHelper.getJNDIEnvironment();
    }
	
	public static Context getJNDIContext() {
	   return JNDIContextHelper.getJNDIContext();   
	}
	
	/**
	 * Create the Datasource name using a Base JNDI context name, plus common name and alias
	 */
	public static String composeDataSourceName(String poolAlias) {
		// For example, pool alias "ISInternal" gives "java:webmethods/jdbc/ISInternal".
		StringBuffer sb = new StringBuffer(JDBC_JNDI_CONTEXT);
		sb.append('/').append(poolAlias);
		return sb.toString();
	}

	/**
	 * Get the connection pool Alias from uri part of JNDI "/" (forward slash) delimited context name 
	 * from the instance of JDBC connection pool.
	 *
	 * @param  uri Uniform Resource Identifier - This may have "/" (forward slash) delimited context\path . 
	 * Suffix is the Alias Name. See com.wm.jdbc.IJDBCFunctionConfig#setConnPoolAlias(String ) for Alias Naming Rules
	 * @return 	connection pool alias name
	 */	
	public static String getFunctionalAliasName(String uri)
	{
		if ( uri != null && uri.startsWith(JDBC_JNDI_CONTEXT) ) {
			// The +1 skips the slash after the base context, so "java:webmethods/jdbc/ISInternal"
			// yields "ISInternal". Any other uri, including null, is returned as given.
			return uri.substring(JDBC_JNDI_CONTEXT.length() + 1);
		}
		return uri;
	}

	
	/**
	 * Loads drivers, then pools, then functions, and commits after each stage. Pools look up
	 * drivers and functions look up pools, so this order must be kept.
	 */
	private static IJDBCFunctionConfig[]
		initJDBCConnConfig(IJDBCConnPoolAdmin admin)
		throws SQLException, IOException
	{
		IDataXMLCoder        coder;
		IData                data;
		IJDBCFunctionConfig  function;
		IJDBCConnPoolConfig  poolcfg;
		IJDBCConnPoolConfig  pool;            // an instance of JDBC connection pool configuration
		IJDBCDriverConfig    driver;          // an instance of JDBC driver configuration
		IJDBCDriverConfig    dvrcfg;
		String               falias;          // a function alias
		String               dvralias;        // a driver alias
		// These directories are resolved against the server home directory and created if absent.
		// An empty directory yields no configs rather than an error.
		String               path = "./config/jdbc/driver";
		File                 f[];
		File                 sdir;
		path =  path.replace('/', File.separatorChar);
		sdir = new File (Server.getHomeDir(), path);
		if (!sdir.exists())  sdir.mkdirs ();
		f = sdir.listFiles();
		if (f != null)
		{
			for (int i=0; i<f.length; i++)
			{
				// This matches ".xml" anywhere in the file name, not only as the extension.
				if (f[i].getName().indexOf (".xml") >= 0)
				{
					coder = new IDataXMLCoder ();
					data = coder.readFromFile (f[i]);
					driver   = new JDBCDriverConfig ();
					driver.setFromData (data);
					try {
						// A bad driver file is logged and skipped, so one bad file does not stop
						// the others loading.
						admin.addDriverConfig (driver);
					} catch (Exception ex) {
						JournalLogger.logCritical(5, 
		                        				  96, 
		                        				  ex.getLocalizedMessage());
					}
				}
			}
		}
		admin.commit ();
		//-------------- Get all connection pools.
		path = "./config/jdbc/pool"; 
		path =  path.replace('/', File.separatorChar);
		sdir = new File (Server.getHomeDir(), path);
		if (!sdir.exists())  sdir.mkdirs ();
		f = sdir.listFiles();
		PasswordManager _pwdMgr = admin.getPasswordManager();
		if (f != null)
		{
			for (int i=0; i<f.length; i++)
			{
				if (f[i].getName().indexOf (".xml") >= 0)
				{
					coder = new IDataXMLCoder ();
					data = coder.readFromFile (f[i]);
					
					// encode the pool aliasname and pswdHandle
					IDataCursor cursor = data.getCursor();
					// The raw alias is kept so a later rename can be detected by comparing it with
					// the name the config ends up with.
					String originalName = IDataUtil.getString(cursor, "alias");
					String originalPswdHandle = IDataUtil.getString(cursor, "pswdHandle");
					
					if (originalName != null) {
						String sanitizedName = EncUtil.sanitizePoolNameIfNeeded(originalName);
						if (!originalName.equals(sanitizedName)) {
							IDataUtil.put(cursor, "alias", sanitizedName);
						}
					}
					// An empty password handle is left as it is. Only a non-empty handle is
					// sanitized.
					if (originalPswdHandle != null && !originalPswdHandle.isEmpty()) {
						String sanitizedHandle = EncUtil.sanitizePoolNameIfNeeded(originalPswdHandle);
						if (!originalPswdHandle.equals(sanitizedHandle)) {
							IDataUtil.put(cursor, "pswdHandle", sanitizedHandle);
						}
					}
					
					cursor.destroy();
				
					pool = new JDBCConnPoolConfig ();
					dvrcfg = null;
					// The password manager is set before the data is applied. Keep this order when
					// changing how the config is built.
					pool.setPasswordManager(_pwdMgr);
					pool.setFromData (data);
					
					// if the pool name changed, move the pool config to a file under the new name
					String poolName = pool.getName();
					if (originalName != null && poolName != null && !originalName.equals(poolName)) {
						try {
							File poolDir = Server.getResources().getJdbcPoolDir();
							File oldFile = f[i];
							// The config moves to a file named after the sanitized pool name in
							// the pool directory. The new file is written before the old one is
							// deleted, so a failed delete leaves two files rather than none.
							File newFile = new File(poolDir, poolName + ".xml");
							if (!oldFile.equals(newFile)) {
								IDataXMLCoder xmlCoder = new IDataXMLCoder();
	
								xmlCoder.writeToFile(newFile, pool.getAsData());
								// The rename is logged only when the old file was actually
								// removed. Write errors are logged and do not stop loading.
								if (oldFile.delete()) {
									JournalLogger.log(
											46,
											96,
											3,
											new Object[] { originalName, poolName });
								}
							}
						} catch (Exception e) {
							JournalLogger.log(
									47,
									96,
									1,
									new Object[] { originalName, e.getMessage() });
						}
					}
					
					dvralias = pool.getDriverAlias ();
					if (dvralias != null && dvralias.length() > 0)
					{
						try   {dvrcfg = admin.getDriverConfig (dvralias);}
						catch (Exception ex) {
							// A pool whose driver is unknown is still added with its driver alias
							// cleared. It is then left without a driver association.
							pool.setDriverAlias (null);
							dvrcfg = null;
						}
					}
					try {
						admin.addConnPoolConfig (pool);
						if (dvrcfg != null)
							admin.associateConnPool (pool, dvrcfg);
					} catch (Exception ex) {
						JournalLogger.logCritical(5, 
	                        				  96, 
	                        				  ex.getLocalizedMessage());
					}
				}
			}
		}
		admin.commit ();
		//----------------- Get all functions.
		path = "./config/jdbc/function";
		path = path.replace('/', File.separatorChar);
		sdir = new File (Server.getHomeDir(), path);
		if (!sdir.exists())  sdir.mkdirs ();
		f = sdir.listFiles();
		if (f != null)
		{
			for (int i=0; i<f.length; i++)
			{
				if (f[i].getName().indexOf (".xml") >= 0)
				{
					coder = new IDataXMLCoder ();
					data = coder.readFromFile (f[i]);
					function = new JDBCFunctionConfig ();
					poolcfg = null;
					function.setFromData (data);
					falias = function.getConnPoolAlias ();
					if (falias != null && falias.length()>0) {
						dvralias = null;

						// With the vault enabled, the function's pool alias is looked up only in
						// its sanitized form. A match is also written back into the function file.
						if (OutboundPasswordAdministrator.isVaultEnabled()) {
						    // With the vault enabled, look up the pool under its sanitized alias

							String sanitizedPoolAlias = EncUtil.sanitizePoolNameIfNeeded(falias);
						    try {
						        poolcfg = admin.getConnPoolConfig(sanitizedPoolAlias);
						        if (poolcfg != null) {
						        	// setting alias with sanitized pool alias
           		                    function.setConnPoolAlias(sanitizedPoolAlias);
           		                    IDataXMLCoder xmlCoder = new IDataXMLCoder ();
           		                    xmlCoder.writeToFile(f[i], function.getAsData());
           		                    //log information
           		                    JournalLogger.log(45, 96,
						                3,
						                new Object[]{function.getName(), falias, sanitizedPoolAlias});
						        	dvralias = poolcfg.getDriverAlias ();
			   	                 	// The result is not kept; the call only confirms that the
			   	                 	// driver exists. It throws on a missing driver, which clears
			   	                 	// the alias in the catch below.
			   	                 	admin.getDriverConfig (dvralias);

		                        } else {
		                        	JournalLogger.log(49, 96,
						                2,
						                new Object[]{function.getName(), sanitizedPoolAlias});
			   				     	// The sanitized alias has no pool, so the function is loaded
			   				     	// without one.
			   				     	function.setConnPoolAlias(null);
			   				     	poolcfg = null;
		                        }
							}
							catch (Exception ex) {
		                       	JournalLogger.log(50, 96,
						                1,
						                new Object[]{function.getName(), falias, ex.getMessage()});
		                       	
		                       // keep going! we don't need to destroy the system because of bad config files
			   				     function.setConnPoolAlias(null);
		   				    	 poolcfg = null;
							}
						}
						else {
						
							try {
								poolcfg = admin.getConnPoolConfig (falias);
								dvralias = poolcfg.getDriverAlias ();
								// The lookup serves as a check. A missing pool or driver throws
								// and leads to the fallback below.
								admin.getDriverConfig (dvralias);
							} catch (Exception ex) {
								JournalLogger.log(51, 96,
									2,
									new Object[]{function.getName(), falias, ex.getMessage()});
							
	                            // Check if fallback to old naming convention is possible or not
								if (!OutboundPasswordAdministrator.isVaultEnabled() && falias.contains("-") && !falias.contains(" ")){
								        String potentialRestoredName = falias.replace("-", " ");
								        try {
								            poolcfg = admin.getConnPoolConfig(potentialRestoredName);
								            if (poolcfg != null) {
										        function.setConnPoolAlias(potentialRestoredName);
		   		   	                	        IDataXMLCoder xmlCoder = new IDataXMLCoder ();
		   		   	                	        // A successful fallback rewrites the function file,
		   		   	                	        // so the next startup finds the pool directly.
		   		   	                	        xmlCoder.writeToFile(f[i], function.getAsData());
		   		   	                	        //log information
		   		   	                	        JournalLogger.log(48, 96,
									 	                3,
									                       new Object[]{function.getName(), falias, potentialRestoredName});
						        		        dvralias = poolcfg.getDriverAlias ();
   			   	                 		        admin.getDriverConfig (dvralias);
						            } else {
						    	        function.setConnPoolAlias(null);
						    	        poolcfg = null;
   			   				        }
			   				    } catch (Exception ex2) {
			   				    	// keep going! we don't need to destroy the system because of bad function files
									function.setConnPoolAlias(null);
				   				    poolcfg = null;
			   				    }
								} else {
									// keep going! we don't need to destroy the system because of bad function files
									function.setConnPoolAlias(null);
									poolcfg = null;
								}
							}
						}
				    }
					try {
						// The function is registered even when its pool alias was cleared. It is
						// associated with a pool only when one was resolved.
						admin.addFunctionConfig (function);
						if (poolcfg != null)
							admin.associateFunction (function, poolcfg);
					} catch (Exception ex) {
						JournalLogger.logCritical(5, 
	                        				  96, 
	                        				  ex.getLocalizedMessage());
					}
				}
			}
		}
		// The array is read before the final commit. The caller uses it to create one pool per
		// function.
		IJDBCFunctionConfig[]  functions = admin.getAllFunctionConfig ();
		admin.commit ();
		return functions;
	}

	/**
	 * Retrieve JDBC function configuration from all of JDBC function configuration
	 * files. Each file contain only one JDBC 
	 * function configuration. To get only an JDBC function based on the
	 * specified alias, call the method {@link #getJDBCFunctionConfigFromFile (String) getJDBCFunctionConfigFromFile} instead.
	 *
	 * @return An array of {@link IJDBCFunctionConfig IJDBCFunctionConfig} which 
	 * 		contains the configuration information for JDBC functions from all of 
	 * 		JDBC function configuration files.
	 * @exception SQLException is thrown when this method could not access JDBC 
	 * 			function configuration files.
	 * @exception IOException is thrown when this method could not access JDBC 
	 * 			function configuration files.
	 */
	public static IJDBCFunctionConfig[]
		getAllJDBCFunctionConfigFromFile ()
		throws SQLException, IOException
	{
		IDataXMLCoder        coder;
		IData                data;
		IJDBCFunctionConfig  function;
		IJDBCConnPoolConfig  poolcfg;
		String               path = "./config/jdbc/function";
		File                 f[];
		File                 sdir;
		path = path.replace('/', File.separatorChar);
		// This path is relative to the process working directory, not the server home directory
		// used by init().
		sdir = new File (path);
		if (!sdir.exists())  sdir.mkdirs ();
		// Only files with the xml extension are read. Each file yields one function config, in
		// listing order.
		f = sdir.listFiles(new OnlyExt("xml"));
		IJDBCFunctionConfig[]  functions = new IJDBCFunctionConfig[f.length];
		if (f != null)
		{
			for (int i=0; i<f.length; i++)
			{
				coder = new IDataXMLCoder ();
				data = coder.readFromFile (f[i]);
				function = new JDBCFunctionConfig ();
				poolcfg = null;
				function.setFromData (data);
				function.getConnPoolAlias ();
				functions[i] = function;
			}
		}
		return functions;
	}

	/**
	 * Retrieve JDBC function configuration from a JDBC function configuration
	 * file based on the input function alias. 
	 *
	 * @param functionAlias String object, the alias of a JDBC function retrieved.
	 * 
	 * @return a single function configuration matching the Alias
	 * @exception SQLException is thrown when this method could not access JDBC 
	 * 			function configuration files.
	 * @exception IOException is thrown when this method could not access JDBC 
	 * 			function configuration files.
	 */
	public static IJDBCFunctionConfig
		getJDBCFunctionConfigFromFile (String functionAlias)
		throws SQLException, IOException
	{
		IDataXMLCoder        coder;
		IData                data;
		IJDBCFunctionConfig  function;
		String               path = "./config/jdbc/function";
		File                 f;
		path = path.replace('/', File.separatorChar);
		// The file name is the function alias plus ".xml", relative to the working directory.
		f = new File (path, functionAlias + ".xml");
		function = null;
		if (f != null)
		{
			coder = new IDataXMLCoder ();
			data = coder.readFromFile (f);
			function = new JDBCFunctionConfig ();
			function.setFromData (data);
		}
		return function;
	}

	/**
	 * Retrieve JDBC connection pool configuration from a JDBC connection pool
	 * configuration file based on the input pool alias. 
	 *
	 * @param poolAlias String object, the alias of a JDBC connection pool retrieved.
	 * 
	 * @return a single connection pool configuration matching the Alias
	 * @exception SQLException is thrown when this method could not access JDBC 
	 * 			connection pool configuration files.
	 * @exception IOException is thrown when this method could not access JDBC 
	 * 			connection pool configuration files.
	 */
	public static IJDBCConnPoolConfig
		getJDBCConnPoolConfigFromFile (String poolAlias)
		throws SQLException, IOException
	{
		IDataXMLCoder        coder;
		IData                data;
		// This needs init() to have created the pool admin first.
		PasswordManager _pwdMgr = _jdbcPoolAdmin.getPasswordManager();
		String               sanitizedAlias = EncUtil.sanitizePoolNameIfNeeded(poolAlias);
		IJDBCConnPoolConfig  connpool;
		String               path = "./config/jdbc/pool";
		File                 f;
		path = path.replace('/', File.separatorChar);
		// The sanitized alias is tried first. The raw alias is used only when no sanitized file
		// exists.
		f = new File (path, sanitizedAlias + ".xml");
		// fall back to a pool file stored under the unsanitized alias
		if (!f.exists()) {
			f =  new File (path, poolAlias + ".xml");
		}
		connpool = null;
		if (f != null)
		{
			coder = new IDataXMLCoder ();
			data = coder.readFromFile (f);
			
			// encode the pool aliasname and pswdHandle
			IDataCursor cursor = data.getCursor();
			// Same sanitize-and-rename steps as the startup pool loading, so a pool read here ends
			// up in the same file a restart would produce.
			String originalName = IDataUtil.getString(cursor, "alias");
			String originalPswdHandle = IDataUtil.getString(cursor, "pswdHandle");

			if (originalName != null) {
				String sanitizedName = EncUtil.sanitizePoolNameIfNeeded(originalName);
				if (!originalName.equals(sanitizedName)) {
					IDataUtil.put(cursor, "alias", sanitizedName);
				}
			}
			if (originalPswdHandle != null && !originalPswdHandle.isEmpty()) {
				String sanitizedHandle = EncUtil.sanitizePoolNameIfNeeded(originalPswdHandle);
				if (!originalPswdHandle.equals(sanitizedHandle)) {
					IDataUtil.put(cursor, "pswdHandle", sanitizedHandle);
				}
			}
			
			cursor.destroy();
			
			connpool = new JDBCConnPoolConfig ();
			connpool.setPasswordManager(_pwdMgr);
			connpool.setFromData (data);
			
			// if the pool name changed, move the pool config to a file under the new name
			String poolName = connpool.getName();
			if (originalName != null && poolName != null && !originalName.equals(poolName)) {
				try {
					File poolDir = Server.getResources().getJdbcPoolDir();
					File oldFile = f;
					File newFile = new File(poolDir, poolName + ".xml");
					if (!oldFile.equals(newFile)) {
						IDataXMLCoder xmlCoder = new IDataXMLCoder();

						// The new file is written before the old one is deleted. The rename is
						// logged only when the delete succeeds.
						xmlCoder.writeToFile(newFile, connpool.getAsData());
						if (oldFile.delete()) {
							JournalLogger.log(
									46,
									96,
									3,
									new Object[] { originalName, poolName });
						}
					}
				} catch (Exception e) {
					JournalLogger.log(
							47,
							96,
							1,
							new Object[] { originalName, e.getMessage() });
				}
			}
		}
		return connpool;
	}

	/**
	 * Retrieve JDBC driver configuration from a JDBC driver configuration file
	 * based on the input driver alias. 
	 *
	 * @param driverAlias String object, the alias of a JDBC driver retrieved.
	 * 
	 * @return a single JDBC driver matching the Alias
	 * @exception SQLException is thrown when this method could not access JDBC drive
	 * 			configuration files.
	 * @exception IOException is thrown when this method could not access JDBC driver
	 * 			configuration files.
	 */
	public static IJDBCDriverConfig
		getJDBCDriverConfigFromFile (String driverAlias)
		throws SQLException, IOException
	{
		IDataXMLCoder        coder;
		IData                data;
		IJDBCDriverConfig    driver;          // an instance of JDBC driver configuration
		String               path = "./config/jdbc/driver";
		File                 f;
		path =  path.replace('/', File.separatorChar);
		// The file name is the driver alias plus ".xml", relative to the working directory.
		f = new File (path, driverAlias + ".xml");
		driver = null;
		if (f != null)
		{
			coder = new IDataXMLCoder ();
			data = coder.readFromFile (f);
			driver   = new JDBCDriverConfig ();
			driver.setFromData (data);
		}
		return driver;
	}

    /**
     * Bind the JDBC DataSource to the JNDI tree.
     */
    public static  void bindToJNDIContext (String alias, JDBCConnDataSource ds) throws NamingException {              
        // This reads a JVM system property, not the server Config used in init(), and defaults to
        // 60 seconds rather than 30. Setting the key in only one place leaves the two timeouts
        // different.
        int seconds = java.lang.Integer.getInteger("watt.server.jdbc.loginTimeout", 60);
        
        try {
            ds.setLoginTimeout(seconds);
        }
        catch(SQLException sqle) {
            // The SQL failure is rethrown as a NamingException carrying the original message and
            // stack, to fit this method's throws clause.
            NamingException ne = new NamingException("java.lang.SQLException: " + sqle.getLocalizedMessage());
            ne.setStackTrace(sqle.getStackTrace());
            throw ne;
        }
        
        // The data source is bound under the "jdbc" subcontext by the helper.
        JNDIContextHelper.bindToJNDIContext(alias, ds, "jdbc");
    }

    /**
     * Put the status and connection counts of the specified connection pool
     * into the pipeline.
     * 
     * @param fnAlias
     *            A String object for the identification of the target
     *            <code>IJDBCConnPool</code> instance.
     * @param waitTime
     *            The waiting period to get a connection from the pool.
     * @param pipeline
     *            The pipeline that receives the pool information.
     * @exception Exception
     *                is thrown when no connection can be obtained from the pool.
     */
    public static void getPoolInfo(String fnAlias, int waitTime, IData pipeline) throws Exception {
        java.sql.Connection conn = null;

        // This needs init() to have created the pool admin first.
        IJDBCConnPoolAdmin jdbcConnPoolAdmin = getConnPoolAdmin();

        String[] functionAliasList = jdbcConnPoolAdmin.getAllFunctionAliases();
        boolean found = false;
        ResourceBundle r = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle"); //$NON-NLS-1$
        // The alias is matched ignoring case, and the registered spelling replaces the caller's,
        // so "isinternal" finds "ISInternal".
        for (String s : functionAliasList) {
            if (fnAlias.equalsIgnoreCase(s)) {
                fnAlias = s;
                found=true;
                break;
            }
        }
            
        IDataCursor ic = pipeline.getCursor();
        // An unknown alias and a known alias without a live pool report "Inactive" with different
        // messages, and neither throws.
        if(!found) {
            ic.insertAfter("status", "Inactive"); //$NON-NLS-1$; //$NON-NLS-2$
            String msg = BundleUtil.getString(r, "96.6");
            ic.insertAfter("message", msg); //$NON-NLS-1$
            ic.destroy();
            return;
        }

        IJDBCConnPool pool = getConnPool(fnAlias);
        if (pool == null) {
            ic.insertAfter("status", "Inactive"); //$NON-NLS-1$; //$NON-NLS-2$
            String msg = BundleUtil.getString(r, "96.7");
            ic.insertAfter("message", msg); //$NON-NLS-1$
            ic.destroy();
            return;
        }
        try {
            // A connection is borrowed only to prove the pool is active. It is always handed back
            // in the finally block.
            conn = pool.getConnection(waitTime);
            ic.insertAfter("status", "Active"); //$NON-NLS-1$; //$NON-NLS-2$
        } catch (Exception e) {
            // On failure the counts are still written before the exception is rethrown, so the
            // caller sees the pool's state.
            ic.insertAfter("status", "Inactive"); //$NON-NLS-1$; //$NON-NLS-2$
            ic.insertAfter("minConnections", String.valueOf(pool.getMinConnections())); //$NON-NLS-1$
            ic.insertAfter("maxConnections", String.valueOf(pool.getMaxConnections())); //$NON-NLS-1$
            ic.insertAfter("totalConnections", String.valueOf(pool.size())); //$NON-NLS-1$
            ic.insertAfter("availableConnections", String.valueOf(pool.avail())); //$NON-NLS-1$
            throw e;
        } finally {
            if (conn != null) {
                pool.releaseConnection(conn);
            }
            ic.destroy();
        }
        ic.insertAfter("minConnections", String.valueOf(pool.getMinConnections())); //$NON-NLS-1$
        ic.insertAfter("maxConnections", String.valueOf(pool.getMaxConnections())); //$NON-NLS-1$
        ic.insertAfter("totalConnections", String.valueOf(pool.size())); //$NON-NLS-1$
        ic.insertAfter("availableConnections", String.valueOf(pool.avail())); //$NON-NLS-1$
    }
}
