/*
 * Reads, inserts and deletes rows of the in-doubt resolver message-history table WM_IDR_MSG_HST,
 * where each row is keyed by trigger name and UUID and holds a processing state and an expiration
 * time. A single shared instance is handed out by getInstance. Each data method borrows a pooled
 * connection under the DocumentHistory alias, gets a cached prepared statement through
 * getPreparedStatement and runs it. On success the connection is released back to the pool; on
 * most failures it is removed from the pool instead. SQL text is looked up by handle name in a
 * static table, and the column limits that gate inserts can be overridden from server properties
 * when the class loads. Expired-row deletion is serialized through a static lock and can use a
 * batched stored procedure for some databases.
 */
package com.wm.app.b2b.server.indoubtresolver.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationsUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

/**
 * This class directly handles database functionality for the in-doubt
 * resolver message history table.
 */
public class MessageHistoryJDBCHandler {
    private static final boolean _debug = false;
    
    /**
     * Alias naming both the connection pool and the function configuration this handler uses;
     * every connection, release, removal and statement-cache call passes it.
     */
    public static final String IDR_ALIAS            = "DocumentHistory";
    public static final String IDR_TABLE_NAME       = "WM_IDR_MSG_HST";
    public static final String COLUMN_TRIGGERNAME   = "TRIGGERNAME";
    public static final String COLUMN_UUID          = "UUID";
    public static final String COLUMN_P_STATE       = "P_STATE";
    public static final String COLUMN_EXPIRATION_TIME = "EXP_TIME";
    /**
     * Property keys read once in the static block below; a value that does not parse as an integer
     * leaves the default size in force.
     */
    public static final String WATT_KEY_TRIGGER_COLUMN_SIZE = "watt.server.indoubtresolver.triggerColumnSize";
    public static final String WATT_KEY_UUID_COLUMN_SIZE = "watt.server.indoubtresolver.uuidColumnSize";
    public static final int DEFAULT_TRIGGER_COLUMN_SIZE = 36;
    /**
     * Mutable so the static block can replace it from WATT_KEY_TRIGGER_COLUMN_SIZE; insertUUID and
     * deleteUUID reject trigger names longer than this.
     */
    public static int TRIGGER_COLUMN_SIZE = DEFAULT_TRIGGER_COLUMN_SIZE;
    /**
     * Maximum UUID length accepted by insertUUID, defaulting to 96 and overridable from
     * WATT_KEY_UUID_COLUMN_SIZE.
     */
    public static int UUID_COLUMN_SIZE = 96;
    /**
     * Fixed limits checked by insertUUID: the processing state may be at most one character and
     * the expiration time at most 19, which is enough for any non-negative long written in
     * decimal, such as 9223372036854775807.
     */
    public static final int PSTATE_COLUMN_SIZE = 1;
    public static final int EXPTIME_COLUMN_SIZE = 19;
    
    /**
     * Handle names double as keys into handleCache and into the connection manager's statement
     * cache, so each must map to exactly one SQL string below.
     */
    private static final String FIND_UUID_HANDLE               = "IDRFindUUIDHandle";
    private static final String INSERT_UUID_HANDLE             = "IDRInsertUUIDHandle";
    private static final String DELETE_WITH_UUID_HANDLE        = "IDRDeleteUUIDHandle";
    private static final String DELETE_WITH_TRIGGER_NAME_HANDLE = "IDRDeleteTriggerHandle";
    private static final String DELETE_EXPIRED_UUIDS_HANDLE    = "IDRDeleteExpiredHandle";
    
    /**
     * Server property giving the row limit passed to the purge stored procedure;
     * deleteExpUUIDLimit holds the value read on the most recent deleteExpiredUUID call.
     */
    private static final String DELETE_EXP_UUID_LIMIT_PROPERTY = "watt.server.trigger.delete.expired.uuid.limit";
    private int deleteExpUUIDLimit;
    
    /**
     * Selects all four columns for one trigger-name and UUID pair; getUUID reads them back by
     * column name.
     */
    private static final String QUERY_FIND_UUID =
        "select TRIGGERNAME, UUID, P_STATE, EXP_TIME from "+IDR_TABLE_NAME+" where "+COLUMN_TRIGGERNAME+" = ? and "+COLUMN_UUID+" = ? ";
    
    /**
     * Positional insert with no column list, so the four parameters must follow the table's column
     * order; insertUUID binds trigger name, UUID, processing state and expiration time in that
     * order.
     */
    private static final String INSERT_UUID =
        "insert into "+IDR_TABLE_NAME+" values (?, ?, ?, ?)";
    
    private static final String DELETE_WITH_UUID = 
        "delete from "+IDR_TABLE_NAME+" where "+COLUMN_TRIGGERNAME+" = ? and "+COLUMN_UUID+" = ? ";
    
    /**
     * Used by deleteUUID when no UUID is given, removing every row for the trigger.
     */
    private static final String DELETE_WITH_TRIGGER_NAME =
        "delete from "+IDR_TABLE_NAME+" where "+COLUMN_TRIGGERNAME+" = ? ";
    
    /**
     * Removes every row whose expiration time is at or before the bound value; deleteExpiredUUID
     * binds the current time as a decimal string.
     */
    private static final String DELETE_EXPIRED_UUIDS =
        "delete from "+IDR_TABLE_NAME+" where "+COLUMN_EXPIRATION_TIME+" <=  ?";
    
	// Lock used to synchronize deletions from WM_IDR_MSG_HST
	private static final Object _deleteLock = new Object();
        
    /**
     * Created eagerly with a null connection when the class loads, so getInstance returns this
     * object and its connection argument takes effect only while the field is null.
     */
    private static MessageHistoryJDBCHandler _instance = new MessageHistoryJDBCHandler(null);
    
    /**
     * Maps each handle name to its SQL text; filled once by the static block and afterwards only
     * read by getPreparedStatement when no statement is cached yet for a connection.
     */
    private static Hashtable handleCache = new Hashtable(6);
    static {
        handleCache.put(FIND_UUID_HANDLE,                QUERY_FIND_UUID);
        handleCache.put(INSERT_UUID_HANDLE,              INSERT_UUID);
        handleCache.put(DELETE_WITH_UUID_HANDLE,         DELETE_WITH_UUID);
        handleCache.put(DELETE_WITH_TRIGGER_NAME_HANDLE, DELETE_WITH_TRIGGER_NAME);
        handleCache.put(DELETE_EXPIRED_UUIDS_HANDLE,     DELETE_EXPIRED_UUIDS);
    }
    
    /**
     * Connection passed to the constructor; the data methods below take their own pooled
     * connection on every call rather than reading this field.
     */
    private Connection con;

    private static ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");

    // column sizes may be overridden by server properties
    static {
        try {
            // Reads the trigger-size property with 36 supplied as text for the fallback; if the
            // value cannot be parsed, for example "abc", parseInt throws and the catch restores
            // 36.
            String limit = Config.getProperty(String.valueOf(DEFAULT_TRIGGER_COLUMN_SIZE), WATT_KEY_TRIGGER_COLUMN_SIZE);
            TRIGGER_COLUMN_SIZE = Integer.parseInt(limit);
        } catch(Throwable t) {
            TRIGGER_COLUMN_SIZE = DEFAULT_TRIGGER_COLUMN_SIZE;
        }
        try {
            // Same pattern for the UUID size, with 96 both as the textual fallback and as the
            // value restored on any error.
            String limit = Config.getProperty("96", WATT_KEY_UUID_COLUMN_SIZE);
            UUID_COLUMN_SIZE = Integer.parseInt(limit);
        } catch(Throwable t) {
            UUID_COLUMN_SIZE = 96;
        }
    }
    
   /**
    * Returns the singleton instance of the class, creating it with the given
    * connection if no instance exists yet.
    */
    public static MessageHistoryJDBCHandler getInstance(Connection connection)  {
        if(_instance == null) {
            _instance = new MessageHistoryJDBCHandler(connection);
        }
        return _instance;
    }
    
    /**
     * Only inspects the pool setup and never throws. It looks for a function configuration named
     * DocumentHistory; if that configuration names a connection-pool alias, it checks that a pool
     * exists for the alias and logs NO_JDBC_POOL when none does.
     */
    private MessageHistoryJDBCHandler(Connection connection)  {
        this.con = connection;

        try{

            //only need to validate if the default trigger history value is using JDBCAdapter
            IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
            if(admin != null) {
                IJDBCFunctionConfig[] configs = admin.getAllFunctionConfig();
                if(configs!=null)
                {
                    // Records whether the DocumentHistory configuration was seen; every exit from
                    // this block, including the early returns, leaves the object already built
                    // with its connection set.
                    boolean bFound = false;
                    for (int i = 0; i < configs.length; i++) {
                        if(IDR_ALIAS.equals( configs[i].getName() ) ) {
                            bFound = true;
                            // A null or empty pool alias means there is no pool to check for this
                            // configuration.
                            if(configs[i].getConnPoolAlias() != null  && configs[i].getConnPoolAlias().length() > 0 ) {
                                IJDBCConnPool pool = JDBCConnectionManager.getConnPool(IDR_ALIAS);
                                if(pool == null)   {
                                    JournalLogger.logError(15, 
                                            128,
                                            Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.NO_JDBC_POOL)
                                                                            );
                                    // Returning here only ends the scan; the logged error is the
                                    // only signal of a missing pool.
                                    return;
                                }
                            }
                            break;
                        }
                    }
                    
                    if( !bFound ) {
                        return;
                    }
                } // end of configs != null
            }
        } catch(Exception sqle) {
            // Any failure while inspecting the pool administration is logged and swallowed, so
            // construction still completes.
            JournalLogger.logError(15, 128, sqle.getMessage());
        }
    }
    
    /**
     * This method calls the JDBCConnectionManager to get a connection.
     * 
     * @throws ConnectionException
     * @throws SQLException
     */
    public Connection getConnection() throws ConnectionException, SQLException {
        Connection conn = null;
        // Borrows a pooled connection for the DocumentHistory alias. SQL errors are logged with
        // their code and state and then rethrown unchanged. Any other failure is logged and turned
        // into a ConnectionException carrying NO_CONNECTION.
        try { 
            conn = JDBCConnectionManager.getConnection(IDR_ALIAS);
        } catch(SQLException sqle) {
            JournalLogger.logError(1, 128, getFullMessage(sqle));
            throw sqle;
        } catch(Exception ex) {
            JournalLogger.logError(2, 128, ex.getLocalizedMessage(),
                                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.GETTING_CONNECTION));
            throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
        }
        return conn;
    }
    
    /**
     * This method closes the result set and returns the connection back into the pool.
     * 
     * @throws InDoubtException 
     */
    public void releaseConnection(ResultSet rset, Connection conn) throws InDoubtException  {
        // The result set is closed before the connection returns to the pool; if closing it
        // throws, the release call is not reached and the error surfaces as an InDoubtException
        // with the formatted SQL message.
        try {
            if(null != rset) {
                rset.close();
            }
            JDBCConnectionManager.releaseConnection(IDR_ALIAS, conn);    
        } catch(SQLException sqle) {
            JournalLogger.logError(3, 128, getFullMessage(sqle),
                                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.REMOVING_CONNECTION));
            throw new InDoubtException(getFullMessage(sqle));
        } 
    }
    
    /**
     * This method closes the result set and removes the connection
     * from the pool, ignoring any errors.
     */
    public void removeConnection(ResultSet rset, Connection conn) {
        // Used on failure paths. Errors from closing the result set and from removing the
        // connection are both swallowed, so the caller's original exception is what propagates. A
        // null connection, as after a failed getConnection, is skipped.
        try {
            if(null != rset) {
                try {
                    rset.close();
                }
                catch (Exception e) {
                    // ignore
                }
            }
            
            if(null != conn) {
                JDBCConnectionManager.removeConnection(IDR_ALIAS, conn);
            }
        } catch(SQLException e) {
            // ignore
        } 
    }
    
    /**
     * This method returns the prepared statement that has either been 
     * dynamically created or returned from the JDBCConnectionManager.
     * 
     * @throws InDoubtException
     */
    public PreparedStatement getPreparedStatement(String handle, Connection conn)  throws InDoubtException 
    {
        PreparedStatement pstmt = null;
        try  {
            // Statements are cached per alias, handle and connection, so a pooled connection that
            // is reused later gets the same prepared statement back. On a miss, the SQL for the
            // handle is prepared on this connection and registered for next time.
            pstmt = (PreparedStatement)JDBCConnectionManager.getCacheStatement(IDR_ALIAS, handle, conn);
            if(null == pstmt){
                pstmt = conn.prepareStatement((String)handleCache.get(handle));
                JDBCConnectionManager.addCacheStatement(IDR_ALIAS, handle, conn, pstmt);
            }
        } catch(SQLException sqle) {
            // Only the SQL message is kept; the vendor code and SQLState are not carried into the
            // InDoubtException.
            throw new InDoubtException(sqle.getMessage());
        }
        return pstmt;
    }

    /**
     * Performs any shutdown actions that need to take place for this class.
     * @throws InDoubtException
     */
    public void shutdown() throws InDoubtException {
      // placeholder - no action necessary at this time
    }
    
    /**
     * Returns the matching rows as a list of four-element lists in the order trigger name, UUID,
     * processing state, expiration time, all as strings. When nothing matches it returns null
     * rather than an empty list.
     */
    public ArrayList getUUID ( String triggerName, String UUID )   throws SQLException, InDoubtException  {
        Connection conn = null;
        ResultSet rset = null;
        ArrayList uuids =  null;
        
        List uuidRow = null;
        try  {
            conn = getConnection();
            // Guards against the connection manager handing back null instead of throwing.
            if(conn == null)   {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            
            PreparedStatement stmtFindUUIDQuery = getPreparedStatement(FIND_UUID_HANDLE, conn);
            stmtFindUUIDQuery.setString(1, triggerName);
            stmtFindUUIDQuery.setString(2, UUID);
            rset = stmtFindUUIDQuery.executeQuery();
            
            if (rset.next()) {
                // The list is created only after the first row is found, which is why a query with
                // no rows returns null.
                uuids = new ArrayList(2);
                do{
                    uuidRow = new ArrayList(4);
                    uuidRow.add(rset.getString("TRIGGERNAME"));
                    uuidRow.add(rset.getString("UUID"));
                    uuidRow.add(rset.getString("P_STATE"));
                    uuidRow.add(rset.getString("EXP_TIME"));
                    uuids.add(uuidRow);
                } while (rset.next());
            }
        
            // On success the connection goes back to the pool. On the failure paths below it is
            // removed from the pool instead, and SQL errors are logged only at debug level before
            // being rethrown as is.
            releaseConnection(rset, conn);
            return uuids;
        } 
        catch(SQLException sqle) {
            removeConnection(rset, conn);
            JournalLogger.logDebugPlus(2, 3, 128, 
                                        getFullMessage(sqle),
                                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.QUERYING_UUIDS)
                                                                  );
            throw sqle;
        } catch(Exception e ) {
            removeConnection(rset, conn);
            JournalLogger.logError(2, 128, e.toString(),
                                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.QUERYING_UUIDS)
                                                                      );
            throw new InDoubtException(e);
        }
    }
    
    /**
     * Inserts one history row and returns the driver's update count. Arguments are checked before
     * any connection is taken, so a bad value costs no pool access. For example, with the default
     * limit of 36, a 40-character trigger name or a two-character processing state is rejected
     * with INVALID_ARGUEMENT naming the offending parameter.
     */
    public int insertUUID ( String triggerName, String UUID, String processingState, String expirationTime) throws SQLException, InDoubtException, ConnectionException {
        Connection conn = null;
        ResultSet rset = null;
        ArrayList uuids =  null;
        int rows = 0;
        
        if (triggerName == null || triggerName.length() > TRIGGER_COLUMN_SIZE)  {
          throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "triggerName");
        }
        if (UUID == null || UUID.length() > UUID_COLUMN_SIZE)  {
            throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "UUID");
        }
        if (processingState == null || processingState.length() > PSTATE_COLUMN_SIZE) {
            throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "processingState");
        }
        if (expirationTime == null || expirationTime.length() > EXPTIME_COLUMN_SIZE) {
            throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "expirationTime");
        }
        
        try {
            conn = getConnection();
            if(conn == null) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            PreparedStatement stmtInsertUUID = getPreparedStatement(INSERT_UUID_HANDLE, conn);
            stmtInsertUUID.setString(1, triggerName);
            stmtInsertUUID.setString(2, UUID);
            stmtInsertUUID.setString(3, processingState);
            stmtInsertUUID.setString(4, expirationTime);

            rows = stmtInsertUUID.executeUpdate();

            releaseConnection(rset, conn);
            return rows;
        } catch(SQLException sqle) {

            // Unlike the other failure paths, an SQL error here returns the connection to the pool
            // rather than removing it; the exception is then logged at debug level and rethrown.
            if(null != conn) {
                releaseConnection(rset, conn);
            }
            
            JournalLogger.logDebugPlus(2, 3, 
                128, getFullMessage(sqle),
                Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.INSERTING_UUIDS));

            throw sqle;
        } catch(ConnectionException ce) {
            // A connection failure is rethrown unchanged, instead of being wrapped in
            // InDoubtException as other non-SQL errors are.
            removeConnection(rset, conn);
            throw ce;
        } catch(Exception e ) {
            removeConnection(rset, conn);
            JournalLogger.logError(2, 128, e.toString(),
                                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.INSERTING_UUIDS) );
            throw new InDoubtException(e);
        }
    }
    
    /**
     * Deletes history rows for a trigger and returns the number removed. Only the trigger name is
     * validated up front. A null or empty UUID switches to the statement that deletes every row
     * for the trigger, while a non-empty UUID deletes only rows matching that pair.
     */
    public int deleteUUID ( String triggerName, String UUID )  throws SQLException, InDoubtException  {
        Connection conn = null;
        ResultSet rset = null;
        ArrayList uuids =  null;
        int rows = 0;
        if (triggerName == null || triggerName.length() > TRIGGER_COLUMN_SIZE)  {
            throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, "triggerName");
        }
        
        try { 
            conn = getConnection();
            if(conn == null) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            PreparedStatement stmtInsertUUID = null;
            // For example, deleteUUID("t1", "") removes all rows for t1, whereas deleteUUID("t1",
            // "u9") removes only the rows matching both values.
            if (UUID == null || UUID.length() <= 0)                           {
                stmtInsertUUID = getPreparedStatement(DELETE_WITH_TRIGGER_NAME_HANDLE, conn);
                stmtInsertUUID.setString(1, triggerName);
            } else {
                stmtInsertUUID = getPreparedStatement(DELETE_WITH_UUID_HANDLE, conn);
                stmtInsertUUID.setString(1, triggerName);
                stmtInsertUUID.setString(2, UUID);
            }
            rows = stmtInsertUUID.executeUpdate();

            releaseConnection(rset, conn);
            return rows;
        } 
        catch (SQLException sqle) {
            // SQL errors remove the connection from the pool and are rethrown after a debug log;
            // other errors are logged and wrapped in InDoubtException.
            removeConnection(rset, conn);
            JournalLogger.logDebugPlus(2, 3, 128, getFullMessage(sqle),
                                        Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.DELETING_UUIDS));
            throw sqle;
        } 
        catch (Exception e ) {
            removeConnection(rset, conn);
            JournalLogger.logError(2, 128, e.toString(),
                                   Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.DELETING_UUIDS));
            throw new InDoubtException(e);
        }
    }
    
    //Deletes expired entries, in limited batches through a stored procedure on
    //MySQL and SQL Server when a limit is configured, otherwise in one statement.
    public int deleteExpiredUUID (long currentTime )   throws SQLException, InDoubtException, ConnectionException  {
        Connection conn = null;
        ResultSet rset = null;
        ArrayList uuids =  null;
        int rows = 0;
        
        try {
            conn = getConnection();
            if(conn == null) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            // The limit is reread from server properties on every call, with 0 as the fallback;
            // only a value above 0 tries the batched path.
            deleteExpUUIDLimit = Config.getPositiveIntProperty(0, DELETE_EXP_UUID_LIMIT_PROPERTY);
            PreparedStatement stmtInsertUUID = null;
            //attempt batching logic first. If it fails then execute the current logic
            boolean expiredEntriesRemoved = false;  
            
            //Batching from WM_IDR_MSG_HST depends on the property watt.server.trigger.delete.expired.uuid.limit
            //If this property is not set then default behaviour will be to delete all  the expired entries
            if(deleteExpUUIDLimit > 0) {
                CallableStatement cstmt = null;
                try {
                    // The product name from the driver metadata decides the path. It is lowercased
                    // and checked for "mysql" or "sql server", so a name such as "MySQL" selects
                    // the stored procedure, while any other name, or an empty one, leaves the
                    // single delete statement below to run.
                    String dbName = conn.getMetaData().getDatabaseProductName();
                    JournalLogger.logDebugPlus(2, 13, 
                            128,
                            "currentTime: " + currentTime +", dbName= " + dbName + ", deleteExpUUIDLimit = " + deleteExpUUIDLimit );
                            
                            if(!(ValidationsUtil.isNullOREmpty(dbName)) && StringUtils.containsAny(dbName.toLowerCase(), new CharSequence [] {"mysql","sql server"}) ){
                                JournalLogger.logDebugPlus(2, 13, 
                                        128,
                                        "About to call purge_WM_IDR_MSG_HST with currentTime: " + currentTime
                                        + ", deleteExpUUIDLimit: " + deleteExpUUIDLimit);
                                // The procedure receives the current time as a long and the row
                                // limit as an int; its update count becomes the method's result.
                                cstmt = conn.prepareCall("{call purge_WM_IDR_MSG_HST(?, ?)}");
                                cstmt.setLong(1, currentTime);
                                cstmt.setInt(2, deleteExpUUIDLimit);
                                // The static lock lets only one purge on this server run against
                                // the table at a time, batched or not; the flag is set only if
                                // executeUpdate returns normally.
                                synchronized(_deleteLock) {
                                    rows = cstmt.executeUpdate();
                                    expiredEntriesRemoved = true;
                                }
                            }
                } catch (Exception ex) {
                    // Any failure in the batched attempt, including reading metadata or preparing
                    // the call, is logged and dropped, so the unbatched delete below runs instead.
                    JournalLogger.logError(2, 128, ex.toString()+", this will get retried without using batching logic.",
                                            Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.DELETING_EXPIRED_UUIDS)  );
                    //this would get executed later
                } finally {
                  // Closing the callable statement can itself throw an SQLException, which skips
                  // the fallback and reaches the outer handler that removes the connection.
                  if (cstmt != null){
                      cstmt.close();
                  }
                }
                
            }

            // Reached when the limit is 0, the database name is not matched, or the procedure
            // failed; the cached delete statement then removes all expired rows in one update
            // under the same lock.
            if(!expiredEntriesRemoved)  {  // batching logic was not used or failed
                stmtInsertUUID = getPreparedStatement(DELETE_EXPIRED_UUIDS_HANDLE, conn);
                // The time is bound as a decimal string, matching how insertUUID receives
                // expiration times as strings of up to 19 characters; a currentTime of 12345 is
                // bound as "12345".
                stmtInsertUUID.setString(1, String.valueOf(currentTime));
                synchronized(_deleteLock) {
                    rows = stmtInsertUUID.executeUpdate();
                } 
            }

            // Success releases the connection to the pool; rset is still null here and is passed
            // only to fit the shared release signature.
            releaseConnection(rset, conn);
            return rows;
        } 
        catch(SQLException sqle) {
            // Any SQL error, including one from the fallback delete, removes the connection and is
            // rethrown after a debug log; other exceptions are wrapped in InDoubtException.
            removeConnection(rset, conn);

            JournalLogger.logDebugPlus(2, 3, 
                128, getFullMessage(sqle),
                Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.DELETING_EXPIRED_UUIDS));

            throw sqle;
        } 
        catch (Exception e ) {
            removeConnection(rset, conn);
            JournalLogger.logError(2, 128, e.toString(),
                                Util.getStringFromBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle", InDoubtExceptionBundle.DELETING_EXPIRED_UUIDS)   );
            throw new InDoubtException(e);
        }
    }
    
 
    /**
     * Builds one log line from bundle labels and the exception: the ERROR_MESSAGE label, the SQL
     * message, the ERROR_CODE label, the vendor error code, the ERROR_STATE label and the
     * SQLState, joined with no separators added. The bundle is looked up again on every call.
     */
    private String getFullMessage(SQLException sqle)
    {
        StringBuffer message = new StringBuffer();
        ResourceBundle mbundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle"); 
        message.append(mbundle.getString(InDoubtExceptionBundle.ERROR_MESSAGE)); 
        message.append(sqle.getMessage()); 
        message.append(mbundle.getString(InDoubtExceptionBundle.ERROR_CODE));
        message.append(sqle.getErrorCode());
        message.append(mbundle.getString(InDoubtExceptionBundle.ERROR_STATE)+ sqle.getSQLState());
        return message.toString(); 
    }
    
    /**
     * Returns the message, the vendor code as text and the SQLState as a three-element array in
     * that order.
     */
    private Object[] getFullErrorMessage(SQLException sqle){
        return new Object[] { sqle.getMessage(), String.valueOf(sqle.getErrorCode()), sqle.getSQLState() };
    }
}
