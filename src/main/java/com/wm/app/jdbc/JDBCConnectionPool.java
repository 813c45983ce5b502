/*
 * Pools JDBC connections for one function configuration: `_connections` holds every physical
 * connection the pool owns, and `_availableConnections` queues the idle ones. `getConnection`
 * hands out an idle connection or opens a new one up to the maximum, and `releaseConnection` or
 * `removeConnection` takes it back. Callers that find the pool exhausted call `semWait` on
 * `_latch`; releases and removals post it, and an exhausted lookup resets it. The `_state`
 * semaphore gates gets and releases, so neither proceeds until `start()` runs after construction
 * or after `close` has emptied the pool. When opening a connection throws and fail-fast is
 * enabled, every request fails at once until a daemon monitor reaches the database again and
 * reinitializes the pool; meanwhile diagnostic maps record which thread holds which connection.
 */
package com.wm.app.jdbc;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolChangeListener;
import com.wm.util.BasisSQLException;
import com.wm.util.JournalLogger;
import com.wm.util.io.Files;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class JDBCConnectionPool implements IJDBCConnPool, Serializable {

	/**
	 * Owning manager; `getConnection` has it check its timeout and expired-close managers on every
	 * call, and a full close unregisters the pool from it.
	 */
	private JDBCConnPoolMgr _poolMgr = null;

	private JDBCDriverConfig _driverCfg = null;

	private JDBCConnPoolConfig _poolCfg = null;

	private JDBCFunctionConfig _funcCfg = null;

	/**
	 * Every physical connection the pool owns, idle or in use; its size against the configured
	 * maximum decides whether a new one may be opened, and check-then-add steps lock on this list.
	 */
	private CopyOnWriteArrayList<JDBCConnection> _connections = new CopyOnWriteArrayList<JDBCConnection>();

	/**
	 * Idle connections, polled first-in first-out when no auto-commit preference is given.
	 */
	private ConcurrentLinkedQueue<JDBCConnection> _availableConnections = new ConcurrentLinkedQueue<JDBCConnection>();

	/**
	 * Connections taken out by `checkExpiredConnection` for idle timeout, waiting for
	 * `closeExpiredConnection` to close them and drop their metadata.
	 */
	private CopyOnWriteArrayList<JDBCConnection> _expiredConnections = new CopyOnWriteArrayList<JDBCConnection>();

	/**
	 * Wait point for callers when nothing can be handed out: `getConnection` calls `semWait` with
	 * its remaining time, releases and removals call `semPost`, and an exhausted lookup calls
	 * `semReset`.
	 */
	private LatchedSemaphore _latch = new LatchedSemaphore();

	/**
	 * Gate checked by `getConnection` and `releaseConnection` through `checkState`; `stop()`
	 * resets it and `start()` posts it.
	 */
	private LatchedSemaphore _state = new LatchedSemaphore();

	/**
	 * Vendor code set by `setDBVendor` from the product name; -1 means not yet determined or not
	 * recognized.
	 */
	private int _dbVendor = -1;

	/**
	 * Query run by `testConnection`; while null every connection counts as healthy.
	 */
	private String _testConnStatement;

	/**
	 * Whether the low-idle alert is active, so "exceeded" is logged once per episode and "cleared"
	 * once when it ends.
	 */
	private boolean _connThresholdExceeded = false;

	/**
	 * Time in milliseconds when the waiting-thread alert was last logged, or 0 while the waiter
	 * count is below its limit.
	 */
	private long _waitingThreadTimer = 0;

	/**
	 * Minimum gap in milliseconds, five minutes here, between repeated waiting-thread "exceeded"
	 * alerts.
	 */
	private long _duration = 300000;

	/**
	 * Incremented before each wait in `getConnection` and decremented in its finally block.
	 */
	private int _waiters = 0; // used for waiting_thread_exceeded alert

	/**
	 * Daemon thread that probes the database during fail-fast mode; `checkFailFastMonitor`
	 * replaces it when it is dead or shut down.
	 */
	private FailFastModeMonitor _failFastMonitor = null;

	/**
	 * While true, `checkAndReportFailFastMode` makes every connection request fail immediately.
	 */
	private boolean _isInFailFastMode = false;

	/**
	 * Latest database failure text, put into each fail-fast exception; the monitor refreshes it
	 * after every failed probe.
	 */
	private String failFastDbExceptionMsg = null;
	
	/**
	 * True until the first `getConnection` finishes; that first call skips vendor detection and
	 * clears the flag.
	 */
	private boolean getConnforPoolInit=true;

	private static final long serialVersionUID = 1L;

	// IS Change listener
	private static IJDBCConnPoolChangeListener _changeListener = null;
	
	/**
	 * Log tag prefix naming why a connection left the pool; the release variants below mark dirty
	 * and shrink cases.
	 */
	private static final String DIAG_REMOVE = "jdbc_conn_remove: ";
	
	private static final String DIAG_RELEASE_DIRTY = "jdbc_conn_release_dirty: ";
	
	private static final String DIAG_RELEASE_SHRINK = "jdbc_conn_release_shrink: ";
	
	// Map<threadId, Set<connectionName>> to track threads and their connections.
	private static ConcurrentHashMap<Long, Set<String>> connThreadMap = new ConcurrentHashMap<>();
	
	// used to store number of SQL exceptions recieved when obtaining connections
	private int numSqlExceptionsSinceLastSuccess = 0;
	// used to store number of SQL exceptions for login timeout recieved when obtaining connections
	private int numSqlExceptionLoginTimeoutsSinceLastSuccess = 0;
	// connection name to the stack trace of the caller that obtained the connection
	private ConcurrentHashMap<String, String> connStackTraceMap = new ConcurrentHashMap<>();

	/**
	 * Loads the driver, then opens `minConn` connections up front and queues them as idle; the
	 * first failure logs a warning and ends the prefill, so the pool may start smaller. Ending
	 * with `stop()` keeps gets and releases waiting until `start()` is called.
	 */
	public JDBCConnectionPool(JDBCDriverConfig driverCfg, JDBCConnPoolConfig poolCfg, JDBCFunctionConfig funcCfg, JDBCConnPoolMgr poolMgr) throws SQLException {
		JDBCConnection conn = null;
		_poolMgr = poolMgr;
		_driverCfg = driverCfg;
		_poolCfg=poolCfg;
		_funcCfg=funcCfg;
		_driverCfg.loadDriver();	
		// The `CentralUsers` function always runs with the pool threshold alert off and gets no
		// prefilled connections.
		if ("CentralUsers".equals(funcCfg.getName())&&poolCfg.getPoolThreshold()>0) {
			poolCfg.setPoolThreshold(0);
		}
		if (!"CentralUsers".equals(funcCfg.getName())&&poolCfg.getMinConn() > 0) {
			for (int i = 0; i < _poolCfg.getMinConn(); i++) {
				try {
					conn = new JDBCConnection(this);
				} catch (SQLException e) {
					JournalLogger.logWarning(20, 96, new Object[] {funcCfg.getName(),  stackTraceToString(e)});
					break;
				}
				_connections.add(conn);
				Object args[] = { _funcCfg.getName(), _poolCfg.getName(), _connections.size() };
				JournalLogger.logDebugPlus(24, 96, args);
				_availableConnections.add(conn);
				args = new Object[] {_connections.size(), _availableConnections.size(), _funcCfg.getName(),
									_poolCfg.getName(), getMaxConnections(), getMinConnections()};
				JournalLogger.logDebugPlus(23, 96, args);
			}
		}
		stop();
	}

	/**
	 * Waits for the `_state` gate; an exception from the wait is swallowed and the caller simply
	 * proceeds.
	 */
	private void checkState() {
		try {
			_state.semWait();
		} catch (Exception e) {
		}
	}

	public void start() {
		_state.semPost();
	}

	public void stop() {
		_state.semReset();
	}

	public String getPoolName() {
		return _poolCfg.getName();
	}

	public String getUserid() {
		return _poolCfg.getUserid();
	}

	public String getFunctionName() {
		return _funcCfg.getName();
	}

	public boolean isAutoCommit() {
		return _funcCfg.isAutoCommit();
	}

	public boolean isStmtCacheEnabled() {
		return _funcCfg.isStmtCacheEnabled();
	}

	public int getIsolationLevel() {
		return _funcCfg.getIsolationLevel();
	}

	public boolean isIsolationLevelSet() {
		return (_funcCfg.getIsolationLevel() != -1);
	}

	public String getPassword() {
		return _poolCfg.getPassword();
	}

	public int getMaxConnections() {
		return _poolCfg.getMaxConn();
	}

	public void setMaxConnections(int m) {
		_poolCfg.setMaxConn(m);
	}

	public void setMinConnections(int m) {
		_poolCfg.setMinConn(m);
	}

	public int getMinConnections() {
		return _poolCfg.getMinConn();
	}

	public int getIdleTimeout() {
		return _poolCfg.getIdleTimeout();
	}

	public int getPoolThreshold() {
		return _poolCfg.getPoolThreshold();
	}

	public int getWaitingThread() {
		return _poolCfg.getWaitingThread();
	}

	public String getDriverClass() {
		return _driverCfg.getDriverClass();
	}

	public JDBCConnPoolConfig getPoolConfig() {
		return _poolCfg;
	}

	/**
	 * Both URL getters return the same URL with parameters, first creating any directory named by
	 * the spy or snoop log settings.
	 */
	public String getUrlWithParms() {
		checkSpySnoopLogFiles();
		return _poolCfg.getURLWithParams();
	}

	public String getUrl() {
		checkSpySnoopLogFiles();
		return _poolCfg.getURLWithParams();
	}

	public String getReauthenticationUser() {
		return _poolCfg.getReAuthenticationUser();
	}

	private void checkSpySnoopLogFiles() {
		if (_poolCfg.isSpyEnabled()) {
			checkLogFileExists(_poolCfg.getSpyParms(), "log=(file)");
		}
		if (_poolCfg.isSnoopEnabled()) {
			checkLogFileExists(_poolCfg.getSnoopParms(), "ProtocolTraceLocation=");
		}
	}

	/**
	 * Takes the text after `pattern` up to the next `;` and creates the directory part before its
	 * last `/`. For example `"log=(file)logs/spy.log;x"` yields `"logs/spy.log"` and creates
	 * `"logs"`; a value with no `/`, or no pattern at all, creates nothing.
	 */
	private void checkLogFileExists(String parms, String pattern) {
		File f = null;
		String dir = null;
		int idx = parms.indexOf(pattern);
		int len = 0;
		if (idx > -1) {
			parms = parms.substring(idx + pattern.length());
			len = parms.indexOf(";");
			if (len < 0)
				len = parms.length();
			parms = parms.substring(0, len);
			idx = parms.lastIndexOf("/");
			if (idx > -1) {
				dir = parms.substring(0, idx);
				f = new File(dir);
				if (!f.exists())
					f.mkdirs();
			}
		}
	}

	public int size() {
		return _connections.size();
	}

	public int avail() {
		return _availableConnections.size();
	}

	public void setIdleTimeout(int t) {
		_poolCfg.setIdleTimeout(t);
	}

	/**
	 * No-argument form passes time 0, which keeps waiting until a connection is free.
	 */
	public Connection getConnection() throws SQLException {
		return getConnection(0);
	}

	public Connection getConnection(int time) throws SQLException {
		return getConnection(time, null);
	}

	/**
	 * Loops over lookup and wait. Time 0 waits and retries indefinitely; a positive time is a
	 * millisecond budget reduced by each actual wait; a negative time, or a spent budget, ends the
	 * loop with null. For time 5000, a first wait of 2000 ms leaves 3000, a second wait of 3500 ms
	 * sets -1, and the next failed lookup returns null. A non-null `autoCommit` prefers an idle
	 * connection with that setting.
	 */
	public Connection getConnection(int time, Boolean autoCommit) throws SQLException {
		
		Connection conn = null;
		JDBCConnection jdbc = null;
		long start = 0;
		int waitTime = time;
		int waitedTime = time;

		// Already in fail-fast mode, the call fails here before touching the manager or the gate.
		checkAndReportFailFastMode();

		_poolMgr.checkTimeoutMgr();

		_poolMgr.checkExpiredConnectionCloseMgr();

		checkState();
		try {
			for (;;) {
				waitTime = waitedTime;
				try {
					conn = getAvailOpenConnection(autoCommit);
					// Any lookup that does not throw, even one returning null, resets both failure
					// counters shown in the warning text.
					numSqlExceptionLoginTimeoutsSinceLastSuccess = 0;
					numSqlExceptionsSinceLastSuccess = 0;
				} catch (SQLException sqle) {
					String fullMessage="";
					// note: catch exceptions in try/catch so that our log message is always logged 
					try {
						numSqlExceptionsSinceLastSuccess++;
						// Login timeouts are recognized only by this message text and are counted
						// on top of the overall count.
						if(sqle.getLocalizedMessage().contains("Login has timed out")) {
							numSqlExceptionLoginTimeoutsSinceLastSuccess++;
						}
		    		    // Heap figures in bytes are added so the warning shows memory pressure
		    		    // alongside the pool size.
		    		    long heapSize = Runtime.getRuntime().totalMemory();
		    		    long heapFreeSize = Runtime.getRuntime().freeMemory();
		    		    long heapMaxSize = Runtime.getRuntime().maxMemory();
		    		    String jvmMemUsage = "heapsize=" +  heapSize +", heapfreesize=" + heapFreeSize +", heapmaxsize="+ heapMaxSize;
		    		    
						fullMessage="SQLException:"+sqle.getLocalizedMessage()
								+"; pool name: " + _poolCfg.getName() 
								+"; pool size: " + this._connections.size() + " (max " + _poolCfg.getMaxConn() +")"
								+"; current JVM memory usage: " + jvmMemUsage
								+"; count of all SQLExceptions since last successful attempt to retrieve a connection: " 
								+ numSqlExceptionsSinceLastSuccess
								+"; count of SQLExceptions due to login timeout error since last successful attempt to retrieve a connection: " 
								+ numSqlExceptionLoginTimeoutsSinceLastSuccess;
						
					} catch (Exception e) {
						// Building the detailed text can itself throw, for example on a null
						// exception message; this fallback keeps the warning logged.
						fullMessage="SQLException:"+sqle.getLocalizedMessage()
						+"; note: could not gather additional debug due to exception " + e.getMessage();
					}
					Object[] args = { _funcCfg.getName(), _poolCfg.getName(), fullMessage};
					JournalLogger.logWarning(25, 96, args);
					// Only a failure seen while not yet in fail-fast mode switches it on and
					// starts the monitor; later requests are stopped earlier by
					// `checkAndReportFailFastMode`.
					if (!isInFailFastMode() && _funcCfg.isFailFastModeEnabled()) {
						failFastDbExceptionMsg = sqle.getLocalizedMessage();
						args = new Object[] { _funcCfg.getName(), _poolCfg.getName(), failFastDbExceptionMsg };
						JournalLogger.logWarning(26, 96, args);
						setInFailFastMode(true);
						checkFailFastMonitor();
					}
					throw sqle;
				}
				// Null means the pool is at its maximum with nothing idle; an asynchronous thread
				// dump is requested before waiting.
				if (conn == null) {
					try {
						com.wm.app.b2b.server.diagnostic.ThreadDumper.createAsyncTriggerDump(String.format("No available connections in the %s JDBC pool configured for a max of %s connections.", _funcCfg.getName(), _poolCfg.getMaxConn()));
						if (waitTime >= 0) {
							start = System.currentTimeMillis();

							_waiters++;
							_latch.semWait(waitTime);

							waitedTime = (int) (System.currentTimeMillis() - start);

							if (waitTime > 0) {
								if (waitedTime < waitTime)
									waitedTime = waitTime - waitedTime;
								else
									waitedTime = -1;
							} else
								waitedTime = 0;
						} else
							break;
					} catch (InterruptedException e) {
						throw new BasisSQLException(e);
					} finally {
						_waiters--;
					}

				} else
					break;
			}
		} catch (Exception e) {
			// Every exception from the loop, including the rethrown `SQLException`, reaches the
			// caller wrapped in a `BasisSQLException`.
			throw new BasisSQLException(e);
		}

		if (JournalLogger.isLogEnabled(9999, 96, 8)) {
			if (conn instanceof JDBCConnection) {
				jdbc = ((JDBCConnection) conn);
				JournalLogger.log(9999, 96, 8, "Connections are with:" + (jdbc.getCaller() != null ? jdbc.getCaller().getMessage() : "<noCaller>"));
			}
		}

		/* Determine the DB vendor on first use */
		if ((conn != null) && (getDBVendor() == -1) && !getConnforPoolInit) {
			// The two-argument form keeps `conn` for this caller and releases it only if the
			// lookup throws.
			setDBVendor(conn, false);
		}
		
		if(getConnforPoolInit)
		{
			getConnforPoolInit=false;
		}

		// Records the caller stack and the holding thread for this connection; failures there are
		// logged, not thrown.
		createDiagMetadata(conn);
		return conn;
	}

	/**
	 * A dirty connection is closed and dropped, as is any connection while the pool holds more
	 * than its maximum after that maximum was lowered. A connection no longer in `_connections`,
	 * such as one dropped as closed or cleared by `close`, is ignored without posting `_latch`.
	 * `conn` must be a `JDBCConnection` because it is cast.
	 */
	public void releaseConnection(Connection conn) {
		
		removeDiagMetadata(conn);
		checkState();
		if (((JDBCConnection) conn).isDirty()) {
			removeConnection(conn, DIAG_RELEASE_DIRTY);
		} else {
			if (_connections.size() > getMaxConnections()) {
				removeConnection(conn, DIAG_RELEASE_SHRINK);
			} else {
				// Only return the connection if it's still in the pool.
				// It may have been removed in the meantime, e.g. because it was found closed.
				if (_connections.contains(conn)) {
					// Releasing a connection that is already idle does nothing, so a double
					// release cannot queue it twice.
					if (((JDBCConnection)conn).isAvail()) {
						if (JournalLogger.isLogEnabled(9999, 96, 8)) {
							JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_release_already: %s", createCallerLocation()));
						}
						return;
					}
					if (JournalLogger.isLogEnabled(9999, 96, 8)) {
						JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_release_norm: %s", createCallerLocation()));
					}
					try {
						// A failure here is treated as a broken connection: it is removed and
						// `_latch` is still posted so a waiter retries.
						conn.clearWarnings();
					} catch(SQLException e) {
						Object[] args = { _funcCfg.getName(), _poolCfg.getName(), stackTraceToString(e)};
						JournalLogger.logDebugPlus(25, 96, args);
						removeConnection(conn, "jdbc_conn_release_clearWarningsErr: ");
						_latch.semPost();
						return;
					}
					((JDBCConnection) conn).setAvail();
					_availableConnections.add((JDBCConnection) conn);
					// Posting after the add lets a waiter woken here find this connection in the
					// queue.
					_latch.semPost();
					
					Object[] args = { _funcCfg.getName(), _poolCfg.getName(), _connections.size(), _availableConnections.size()};
					JournalLogger.logDebugPlus(30, 96, args);
				} 
			}
		}
	}
	
	/**
	 * Returns a stack trace for the given Throwable as a String.
	 * 
	 * @param t Throwable 
	 * @return String 
	 */
	public static String stackTraceToString(Throwable t) {
		
		// A null `Throwable` gives an empty string.
		StringWriter sw = new StringWriter();
		PrintWriter pw  = new PrintWriter(sw);
		
		if (t != null) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * Releases diagnostic metadata for the given connection and Thread.
	 * <p>
	 * <ul>
	 * 	<li>JDBCConnection.clearCaller() is called
	 * 	<li>connName is removed from the releasing thread's entry in the jdbc_conn_diag tracking Map.
	 * </ul>
	 * 
	 * @param conn Connection 
	 */
	void removeDiagMetadata(Connection conn) {

		// Drops the caller and stack entry for `conn` and removes its name from the current
		// thread's set in `connThreadMap`. Ownership is keyed by thread id, so a connection
		// released on a different thread stays listed under the thread that obtained it. With
		// level-5 debug logging on, it also reports closed connections and other threads still
		// listing the name. Every exception is logged and swallowed, so release and removal paths
		// are never stopped by diagnostics.
		boolean isDebugLog = JournalLogger.isLogEnabled(9999, 96, 5);
		try {
			
			String connName = makeConnectionName(_funcCfg, conn);
			
			if (conn != null) {
				((JDBCConnection) conn).clearCaller();	
			}

			connStackTraceMap.remove(connName);
			
			long tid = Thread.currentThread().getId();
			if (isDebugLog) {
				JournalLogger.log(9999, 96, 5, 
						String.format("jdbc_conn_diag: Thread %s %s is releasing a JDBC connection for %s.", "" + tid, connName, createCallerLocation()));
				
				try {
					if (conn.isClosed()) {
						JournalLogger.log(9999, 96, 5, 
								String.format("jdbc_conn_diag: Thread %s %s released a closed JDBC connection", "" + tid, connName));
					}
				} catch (Exception e) {
					JournalLogger.log(9999, 96, 5, 
							String.format("jdbc_conn_diag: Exception while thread %s %s was checking connection state during release: %s.", "" + tid, connName, e.getMessage()));
				}
				
				long id = 0;
				Iterator<Long> it = connThreadMap.keySet().iterator();
				while (it.hasNext()) {
					id = (long) it.next();
					if (id == tid) {
						continue;
					}
					Set<String> names = connThreadMap.get(id);
					if (names.contains(connName)) {
						JournalLogger.log(9999, 96, 5, 
								String.format("jdbc_conn_diag: Warning: Thread %s is releasing connection %s; however, thread %s also owns the connection.", "" + tid, connName, "" + id));
					}
				}
			}
			
			Set<String> connNames = connThreadMap.get(tid);
			if (connName != null && connNames != null) {
				boolean removed = connNames.remove(connName);
				// The not-owned warning is written only with debug logging on, even though the
				// removal itself happens regardless.
				if (!removed && isDebugLog) {
					JournalLogger.log(9999, 96, 4, 
							String.format("jdbc_conn_diag: Warning: Thread %s is releasing connection %s; however, the thread does not own it.", "" + tid, connName));
				}
			}
		} catch (Exception ex) {
			JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_diag_removeMetadata: %s", stackTraceToString(ex)));
		}
	}
	
	/**
	 * Adds thread diagnostic metadata for the given connection and Thread.
	 * <p>
	 * <ul>
	 * 	<li>The caller is stored.
	 * 	<li>The connection's string representation + the thread id are added to the jdbc_conn_diag tracking Map.
	 * </ul>
	 * 
	 * @param conn Connection 
	 */
	void createDiagMetadata(Connection conn) {
		
		// Stores the caller's stack text under the connection name (`"<noCaller>"` when there is
		// none) and makes sure the current thread has a set in `connThreadMap`.
		boolean isDebugLog = JournalLogger.isLogEnabled(9999, 96, 5);
		try {

			String connName = makeConnectionName(_funcCfg, conn);
			
			Exception e = ((JDBCConnection) conn).getCaller();
			connStackTraceMap.put(connName, (e == null) ? "<noCaller>" : Server.getErrorText(e));
			
			long tid = Thread.currentThread().getId();
			// `putIfAbsent` creates the per-thread set atomically; when the thread already has
			// one, that existing set is used and the new empty one is discarded.
			Set<String> names = ConcurrentHashMap.newKeySet();
			Set<String> connNames = connThreadMap.putIfAbsent(tid, names);
			if (connNames == null) {
				connNames = names;
			}
		
			if (isDebugLog) {

				JournalLogger.log(9999, 96, 5, 
						String.format("jdbc_conn_diag: Thread %s %s is obtaining a JDBC connection for %s.", "" + tid, connName, createCallerLocation()));
				
				try {
					if (conn.isClosed()) {
						JournalLogger.log(9999, 96, 5, 
								String.format("jdbc_conn_diag: Thread %s %s obtained a closed JDBC connection.", "" + tid, connName));
					}
				} catch (Exception e1) {
					JournalLogger.log(9999, 96, 5,
							String.format("jdbc_conn_diag: Exception while thread  %s %s was checking connection state: %s.", "" + tid, connName, e1.getMessage()));
				}
				
				for (long id : connThreadMap.keySet()) {
					if (id == tid) {
						continue;
					}
					names = connThreadMap.get(id);
					if (names.contains(connName)) {
						JournalLogger.log(9999, 96, 5, 
								String.format("jdbc_conn_diag: Warning: Thread %s has obtained connection %s; however, another thread %s already owns the connection.", "" + tid, connName, "" + id));
					}
				}
				
				// The name is added to the thread's set only while level-5 debug logging is on, so
				// ownership tracking and its warnings fill in only at that level; false means this
				// thread already listed the connection.
				boolean added = connNames.add(connName);
				if (!added) {
					JournalLogger.log(9999, 96, 5, 
							String.format("jdbc_conn_diag: Warning: Another thread %s has obtained connection %s; however, this thread already owns the connection.", "" + tid, connName));
				}
			}
			
		} catch (Exception ex) {
			JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_diag_createMetadata: %s", stackTraceToString(ex)));
		}
	}
	
	/**
	 * Prunes entries whose thread `getActiveThreads` no longer finds, but only once the map holds
	 * more than twice as many entries as live threads; with 40 live threads pruning starts at 81
	 * entries. The current thread's entry is always kept. Runs at the start of each
	 * `ConnectionCloser`.
	 */
	private static void validateThreadMetadata() {
		
		try {
			Map<Long, Thread> activeThreads = getActiveThreads();
			long tid = Thread.currentThread().getId();
			int diagCount = connThreadMap.keySet().size();
			if (diagCount > activeThreads.size() * 2) {
				long id = 0;
				Iterator<Long> it = connThreadMap.keySet().iterator();
				while (it.hasNext()) {
					id = (long) it.next();
					if (id == tid) {
						continue;
					}
					Thread t = activeThreads.get(id);
					if (t == null) {
						JournalLogger.log(9999, 96, 5, 
								String.format("jdbc_conn_diag: Thread %s which contains these connection(s) %s is no longer active.", "" + id, connThreadMap.get(id)));
						it.remove();
					}
				}
			}
		} catch (Exception e) {
			JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_diag_validateThreadMetadata: %s", stackTraceToString(e)));
		}
	} 
	
	/**
	 * `Thread.enumerate` covers the current thread's group and its subgroups and drops threads
	 * that do not fit. The array is therefore twice the estimated `activeCount`.
	 */
	private static Map<Long, Thread> getActiveThreads() {
		
		HashMap<Long, Thread> activeThreads = new HashMap<>();

		try {
			int activeCount = Thread.activeCount();
			if (activeCount > 0) {
				Thread[] tArray = new Thread[activeCount * 2];
				int enumCount = Thread.enumerate(tArray);
				Thread t;
				for (int idx = 0; idx < enumCount; idx++) {
					t = tArray[idx];
					if (t == null) {
						return activeThreads;
					}
					activeThreads.put(t.getId(), t);
				}
			}
		} catch (Exception e) {
			JournalLogger.log(9999, 96, 8, String.format("jdbc_conn_diag_getActiveThreads: %s", stackTraceToString(e)));
		}
		return activeThreads;
	}

	public void removeConnection(Connection conn) {
		removeConnection(conn, DIAG_REMOVE);
	}
	
	/**
	 * Tests `conn` first. If the test fails, the whole pool is reinitialized through `reinitPool`,
	 * `_latch` is posted, and this method does not close `conn` itself. Otherwise `conn` leaves
	 * both collections under the `_connections` lock, `_latch` is posted so a waiter can open a
	 * replacement, and `conn` is closed last. Close failures are only logged. With no test
	 * statement, the test always passes.
	 */
	public void removeConnection(Connection conn, String diag) {
		
		removeDiagMetadata(conn);
		boolean connOK = true;
		try {
			connOK = testConnection(conn);
		} catch (Throwable t) {
			connOK = false;
			Object[] args = {_funcCfg.getName(), _poolCfg.getName(), stackTraceToString(t)};
			JournalLogger.logDebugPlus(25, 96, args);
		}
		if (!connOK) {
			if (JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, 
						String.format("(reinitPool) %s : %s", diag, createCallerLocation()));
			}
			try {
				reinitPool();
			} catch (Throwable t) {
				Object[] args = { _funcCfg.getName(), _poolCfg.getName(), t.getLocalizedMessage()};
				JournalLogger.logDebugPlus(25, 96, args);
			}
			_latch.semPost();
			return;
		}
		// A connection absent from `_connections` is logged as orphaned but still closed below.
		if (_connections.contains(conn)) {
			synchronized (_connections) {
				_availableConnections.remove(conn);
				_connections.remove(conn);
			}
		} else {
			if (JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, 
						String.format("(orphaned) %s: %s", diag, createCallerLocation()));
			}
		}
		Object[] args = { _funcCfg.getName(), _poolCfg.getName(), _connections.size(), _availableConnections.size()};
		JournalLogger.logDebugPlus(29, 96, args);
		_latch.semPost();
		try {
			conn.close();
		} catch (Throwable t) {
			Object[] args2 = { _funcCfg.getName(), _poolCfg.getName(), t.getLocalizedMessage()};
			JournalLogger.logDebugPlus(25, 96, args2);
		}
		
	}

	/**
	 * Runs the configured query and ignores its result. No query gives true, a null connection
	 * false, and an `SQLException` false. The statement is closed in every case.
	 */
	public boolean testConnection(Connection conn) {
		if (getTestConnStatement() == null) {
			return true;
		}

		Statement stmt = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				stmt.executeQuery(getTestConnStatement());
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			Object[] args = { _funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
			JournalLogger.logDebugPlus(25, 96, args);
			return false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				Object[] args = { _funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
				JournalLogger.logDebugPlus(25, 96, args);
			}
		}
	}

	/**
	 * Returns the live map itself, so callers see later changes.
	 */
	public Map<String, String> getConnStackTraceMap() {
		return connStackTraceMap;
	}

	/**
	 * Repeats `getAvailConnection` until it gets an open connection or null. Each closed one found
	 * is dropped from `_connections` and its metadata cleared, and `_latch` is posted so waiters
	 * look again. A closed connection is never returned.
	 */
	private Connection getAvailOpenConnection(Boolean autoCommit) throws SQLException {
		Connection conn = null;
		do {
			conn = getAvailConnection(autoCommit);
			if (conn != null && conn.isClosed()) {
				if (_connections.contains(conn)) {
					_connections.remove(conn);
					removeDiagMetadata(conn);
				}
				_latch.semPost();
			} else {
				break;
			}
		} while (true);
		return conn;
	}

	/**
	 * Returns a connection already marked in use. It takes an idle one, opens a new one when none
	 * is idle and the pool is below its maximum, or resets `_latch` and returns null at the
	 * maximum. Fail-fast is rechecked before each open so no connection attempt is made while the
	 * database is considered down. Opening can throw `SQLException`, which `getConnection` counts
	 * and may turn into fail-fast mode.
	 */
	private Connection getAvailConnection(Boolean autoCommit) throws SQLException {

		JDBCConnection entry = null;
		JDBCConnection candidateEntry = null;

		synchronized (_connections) {
			// The alert checks run under the list lock so one thread at a time updates their flag
			// and timer.
			checkConnPoolThreshold();
			checkWaitingThreadThreshold();
		}

		/*
		 * fail quick - both connections queues are empty and all physical
		 * connections have been allocated
		 */
		if (_availableConnections.size() == 0 && _connections.size() >= getMaxConnections()) {
			// Fast path without locking: with maximum 10, ten open and none idle, this returns
			// null immediately.
			_latch.semReset();
			return null;
		}

		checkAndReportFailFastMode();
		
		if (_availableConnections.size() == 0) {
			synchronized (_connections) {

				// Rechecked under the lock because another thread may have opened a connection
				// since the unlocked check.
				if (_connections.size() >= getMaxConnections()) {
					_latch.semReset();
					return null;
				}

				checkAndReportFailFastMode();
				
				entry = new JDBCConnection(this);
				synchronized (_connections) {
					_connections.add(entry);
				}

				Object[] args = { _funcCfg.getName(), _poolCfg.getName(), _connections.size() };
				JournalLogger.logDebugPlus(24, 96, args);
				entry.setInUse();
				return entry;
			}
		}

		// With an auto-commit preference, the list is scanned rather than the queue polled. The
		// first idle connection with the matching setting wins; failing that, the last idle one
		// seen is used. With none idle, `_latch` is reset and null returned without opening a new
		// connection.
		if (autoCommit != null) {
			synchronized (_connections) {
				entry = null;
				for (int i = 0; i < _connections.size(); i++) {
					entry = (JDBCConnection) _connections.get(i);
					if (entry.isAvail()) {
						candidateEntry = entry;
						if (autoCommit == null) {
							break;
						}
						if (entry.getAutoCommit() == autoCommit) {
							break;
						}
						// not matched and not last one, try the next one
						if (i < _connections.size() - 1) {
							continue;
						}
					}
					entry = null;
				}
				if (entry == null && candidateEntry != null) {
					entry = candidateEntry;
				}
				if (entry != null) {
					entry.setInUse();
					// Removed from the idle queue so no other caller can poll the same connection.
					_availableConnections.remove(entry);
				} else {
					_latch.semReset();
					return null;
				}
				Object[] args = { _connections.size(), _availableConnections.size(), _funcCfg.getName(), _poolCfg.getName(), getMaxConnections(), getMinConnections() };
				JournalLogger.logDebugPlus(23, 96, args);
				return entry;
			}
		}

		synchronized (_connections) {
			if (_availableConnections.size() > 0) {
				try {
					// The queue can be emptied between the size check and this `remove` by code
					// not holding this lock, such as `close` clearing it. That case falls back to
					// opening a new connection under the same maximum rule.
					entry = _availableConnections.remove();
					Object[] args = { _connections.size(), _availableConnections.size(), _funcCfg.getName(), _poolCfg.getName(), getMaxConnections(), getMinConnections() };
					JournalLogger.logDebugPlus(23, 96, args);
				} catch (NoSuchElementException noe) {
                    
					checkAndReportFailFastMode();					
					
					synchronized (_connections) {
						if (_connections.size() >= getMaxConnections()) {
							_latch.semReset();
							return null;
						}
						
						checkAndReportFailFastMode();
						
						entry = new JDBCConnection(this);
						_connections.add(entry);

						Object[] args = { _funcCfg.getName(), _poolCfg.getName(), _connections.size() };
						JournalLogger.logDebugPlus(24, 96, args);
						entry.setInUse();

						return entry;
					}
				}
				
				entry.setInUse();
				
				return entry;
			} else {
				checkAndReportFailFastMode();				
				
				// The queue emptied after the earlier check; a new connection is opened if the
				// maximum allows.
				if (_connections.size() >= getMaxConnections()) {
					_latch.semReset();
					return null;
				}

				checkAndReportFailFastMode();
				
				entry = new JDBCConnection(this);
				_connections.add(entry);
				Object[] args = { _funcCfg.getName(), _poolCfg.getName(), _connections.size() };
				JournalLogger.logDebugPlus(24, 96, args);
				entry.setInUse();
				return entry;
			}
		}
	}

	/**
	 * Neither short form runs in test mode, so both reopen the gate after closing.
	 */
	public void close() throws SQLException {
		close(false, false);
	}

	public void close(boolean reinit) throws SQLException {
		close(reinit, false);
	}

	/**
	 * The threshold is a percentage of the maximum, truncated and at least 1: maximum 12 at 20
	 * percent gives 2.4, so 2; maximum 3 at 20 percent gives 0, raised to 1. The alert fires when
	 * the idle count is at or below it; a setting of 0 turns it off.
	 */
	private void checkConnPoolThreshold() {

		int threshold;
		double pct;

		if (getPoolThreshold() == 0) {
			return;
		}

		pct = getPoolThreshold() / 100.0;
		threshold = (int) (getMaxConnections() * pct);
		if (threshold < 1) {
			threshold = 1;
		}

		if (_availableConnections.size() <= threshold) {
			if (_connThresholdExceeded) {
				return;
			}
			_connThresholdExceeded = true;
			Object[] args = { "exceeded", _availableConnections.size(), _funcCfg.getName(), _poolCfg.getName() };
			JournalLogger.logInfo(8, 96, args);
		} else if (_connThresholdExceeded) {
			Object[] args = { "cleared", _availableConnections.size(), _funcCfg.getName(), _poolCfg.getName() };
			JournalLogger.logInfo(8, 96, args);
			_connThresholdExceeded = false;
		}

	}

	/**
	 * When the waiter count reaches the limit, "exceeded" is logged and the timer starts. It
	 * repeats every `_duration` while the condition holds, and "cleared" is logged once the count
	 * drops below. A limit of 0 turns the alert off.
	 */
	private void checkWaitingThreadThreshold() {

		if (getWaitingThread() == 0) {
			return;
		}

		if (_waiters >= getWaitingThread()) {
			if (_waitingThreadTimer == 0) {
				Object[] args = { "exceeded", _waiters, _funcCfg.getName(), _poolCfg.getName() };
				JournalLogger.logInfo(9, 96, args);
				_waitingThreadTimer = System.currentTimeMillis();
			} else // _waitingThreadTimer != 0
			{
				if (System.currentTimeMillis() - _waitingThreadTimer >= _duration) {
					Object[] args = { "exceeded", _waiters, _funcCfg.getName(), _poolCfg.getName() };
					JournalLogger.logInfo(9, 96, args);
					_waitingThreadTimer = System.currentTimeMillis();
				}
			}
		} else // _waiters < getWaitingThread()
		{
			if (_waitingThreadTimer != 0) {
				Object[] args = { "cleared", _waiters, _funcCfg.getName(), _poolCfg.getName() };
				JournalLogger.logInfo(9, 96, args);
				_waitingThreadTimer = 0;
			}
		}

	}

	/**
	 * Closes the gate and hands a snapshot of every connection to a `ConnectionCloser` thread.
	 * Both collections are emptied at once, so the pool is empty immediately while physical closes
	 * run in the background. Unless `test`, a full close also unregisters the pool, a reinit keeps
	 * it registered, and both reopen the gate; with `test` true the gate stays closed.
	 */
	public synchronized void close(boolean reinit, boolean test) throws SQLException {
		stop();

		// Close the connections on a separate thread

		List<JDBCConnection> conns = getConnections();

		ConnectionCloser closer = new ConnectionCloser(conns);
		closer.start();

		_connections.clear();
		_availableConnections.clear();

		if (!test) {
			if (!reinit) {
				_poolMgr.removeConnPool(_funcCfg.getName());
			}
			start();
		}
	}

	/** ******************************************************************* */
	/************** Connection Statement Cache Methods ********************/
	/** ******************************************************************* */
	public synchronized void addCacheStatement(String handle, Connection conn, Statement stmt) throws SQLException {
		((JDBCConnection) conn).addCacheStatement(handle, stmt);
	}

	/**
	 * Statement cache calls are serialized on the pool and delegate to the connection, which must
	 * be a `JDBCConnection`.
	 */
	public synchronized void removeCacheStatement(String handle, Connection conn) throws SQLException {
		((JDBCConnection) conn).removeCacheStatement(handle);
	}

	public synchronized Statement getCacheStatement(String handle, Connection conn) throws SQLException {
		return ((JDBCConnection) conn).getCacheStatement(handle);
	}

	/**
	 * Walks backward over the size taken at the start, so removals in the loop do not shift
	 * entries still to be visited. Each connection idle past the timeout goes through
	 * `removeConnection` and is queued for `closeExpiredConnection`. Connections are then opened
	 * as idle until the count reaches the minimum; the first failure stops the refill and is
	 * logged.
	 */
	public void checkExpiredConnection() {
		int i = 0;
		JDBCConnection entry = null;
		int count = _connections.size();
		int minimumConnCount;
		for (i = count - 1; i >= 0; i--) {
			entry = (JDBCConnection) _connections.get(i);
			if (entry.isExpired(getIdleTimeout())) {
				removeConnection(entry, "jdbc_conn_release_expired conn");
				_expiredConnections.add(entry);
			}
		}
		minimumConnCount = getMinConnections();
		JDBCConnection conn = null;
		try {
			while (_connections.size() < minimumConnCount) {
				conn = new JDBCConnection(this);
				_connections.add(conn);
				_availableConnections.add(conn);
			}
		} catch (SQLException e) {
			JournalLogger.logInfo(20, 96, new Object[] {_funcCfg.getName(),  e.getLocalizedMessage()});
		}
	}

	/**
	 * Handles only the entries present when it starts; entries added meanwhile wait for the next
	 * run.
	 */
	public void closeExpiredConnection() {
		int i = 0;
		JDBCConnection entry = null;
		int count = _expiredConnections.size();
		
		for (i = 0; i < count; i++) {
			// each processed entry is removed, so the next one is always at the head
			entry = (JDBCConnection) _expiredConnections.get(0);
			if (JournalLogger.isLogEnabled(9999, 96, 8)) {
				JournalLogger.log(9999, 96, 8, "Expired Connections:" + (entry.getCaller() != null ? entry.getCaller().getMessage() : "<noCaller>"));
			}
			try {
				entry.close();
			} catch (SQLException e) {
				Object[] args = { _funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage() };
				JournalLogger.logDebugPlus(25, 96, args);
			} finally {
				// Metadata is dropped even when closing fails.
				removeDiagMetadata(entry);
			}
			_expiredConnections.remove(0);
		}
	}

	/**
	 * Reinit is a `close(true)`: all connections are discarded, the pool stays registered with its
	 * manager, and the gate is reopened.
	 */
	public void reinitPool() throws SQLException {

		Object[] args = { _funcCfg.getName(), _poolCfg.getName() };
		JournalLogger.logDebugPlus(28, 96, args);
		close(true);
	}

	public int getDBVendor() {
		return _dbVendor;
	}

	/**
	 * Codes 5 and 6 both read as mysql; -1 and any other code give `"unknown"`.
	 */
	public String getDBVendorString() {
		int db = getDBVendor();
		if (db == 0) {
			return "derby";
		}

		if (db == 1) {
			return "oracle";
		}

		if (db == 2) {
			return "sqlserver";
		}

		if (db == 3) {
			return "db2";
		}
		
		if (db == 4) {
			return "sybase";
		}
		
		if (db == 5 || db == 6) {
			return "mysql";
		}
		
		if (db == 7) {
			return "postgresql";
		}
		
		if (db == 8) {
			return "tibero";
		}
		

		return "unknown";
	}

	/**
	 * Maps the product name to a vendor code, and releases conn back to the pool afterwards
	 * (getConnection keeps its caller's conn unless the lookup fails). Order matters here:
	 * Microsoft names are matched before the plain "SQL SERVER" and "ADAPTIVE SERVER" check,
	 * which then yields 4. MySQL is 6 unless the driver name is
	 * exactly "MySQL Connector Java", which gives 5. An unknown product leaves the code at -1.
	 */
	void setDBVendor(Connection conn) throws SQLException {
		setDBVendor(conn, true);
	}

	/**
	 * The product name is upper-cased, so matching ignores case. `done` is set only after
	 * detection completes, so a lookup that throws still releases `conn` even when `release` is
	 * false. A null `conn` leaves the code unchanged.
	 */
	private void setDBVendor(Connection conn, boolean release) throws SQLException {
		String dbName = "";
		boolean done = false;
		try {
			if (conn != null) {
				dbName = conn.getMetaData().getDatabaseProductName().toUpperCase();
				if (dbName.indexOf("ORACLE") >= 0) {
					_dbVendor = 1;
				} else if (dbName.indexOf("MICROSOFT SQL SERVER") >= 0 || dbName.equalsIgnoreCase("MICROSOFT AZURE SQL DATABASE")) {
					_dbVendor = 2;		
				} else if (dbName.indexOf("SQL SERVER") >= 0 || (dbName.indexOf("ADAPTIVE SERVER") >= 0)) {
					_dbVendor = 4;					
				} else if (dbName.indexOf("DB2") >= 0) {
					_dbVendor = 3;
				} else if (dbName.indexOf("DERBY") >= 0) {
					_dbVendor = 0;
				} else if (dbName.indexOf("POSTGRESQL") >= 0) {
					_dbVendor = 7;
				} else if (dbName.indexOf("MYSQL") >= 0) {
					_dbVendor = 6;
					String driverName = conn.getMetaData().getDriverName();
					if ("MySQL Connector Java".equals(driverName)) {
						_dbVendor = 5;						
					}
				} else if (dbName.indexOf("TIBERO") >= 0) {
					_dbVendor = 8;
				}
			}
			done = true;
		} finally {
			if (conn != null && (release || !done)) {
				releaseConnection(conn);
			}
		}
	}

	/**
	 * Borrows a connection with time 0, which waits until one is free, and always hands it back
	 * after detection.
	 */
	void setDBVendor() throws SQLException {
		setDBVendor(getConnection());
	}

	public String getTestConnStatement() {
		return _testConnStatement;
	}

	public void setTestConnStatement(String _testConnStatement) {
		this._testConnStatement = _testConnStatement;
	}

	/**
	 * Writes to standard output; the tid shown is the thread's `hashCode`, not its id.
	 */
	public static void log(String msg) {

		StringBuilder sb = new StringBuilder();
		sb.append("JDBCPool> ");
		sb.append(new Timestamp(System.currentTimeMillis()).toString());
		sb.append(" (tid=");
		sb.append(Thread.currentThread().hashCode());
		sb.append(") : ");
		sb.append(msg);
		System.out.println(sb.toString());
	}

	/**
	 * Starts a new monitor unless the current one is alive and not shut down.
	 */
	public void checkFailFastMonitor() {

		if (_failFastMonitor != null) {
			if ((_failFastMonitor.isAlive() == true) && (_failFastMonitor._state == true)) {
				return;
			} else {
				// restart monitor
				initFailFastMonitor();
			}
		} else { // init monitor
			initFailFastMonitor();
		}
	}

	/**
	 * Daemon, so the monitor never keeps the JVM running by itself.
	 */
	private synchronized void initFailFastMonitor() {

		_failFastMonitor = new FailFastModeMonitor(this);
		_failFastMonitor.setDaemon(true);
		_failFastMonitor.start();
	}

	/**
	 * Copies the list so callers can iterate while the pool changes.
	 */
	CopyOnWriteArrayList<JDBCConnection> getConnections() {
		CopyOnWriteArrayList<JDBCConnection> list = new CopyOnWriteArrayList<JDBCConnection>(_connections);
		return list;
	}

	/**
	 * Background probe that runs only while the pool is in fail-fast mode and ends the mode once
	 * the database answers again.
	 */
	class FailFastModeMonitor extends Thread {

		private static final int DEFAULT_SWEEPER_INTERVAL = 1000;

		/**
		 * Loop condition; cleared by `shutdown`, on interrupt, after a successful probe, or when
		 * fail-fast mode was turned off elsewhere.
		 */
		private boolean _state = true;

		JDBCConnectionPool _pool = null;

		int _iterationCount = 0;

		public FailFastModeMonitor(JDBCConnectionPool pool) {
			_pool = pool;
			_iterationCount = 0;
			_state = true;
		}

		public void shutdown() {
			_state = false;
		}

		/**
		 * Writes optional thread dumps on entry and exit, with counts from system properties that
		 * default to 0, meaning none. Each sweep, 1000 ms by default, it probes by opening a fresh
		 * connection. Success reinitializes the pool, adds the probe connection, and clears
		 * fail-fast mode; failure records the message and retries. It stops early if the mode was
		 * cleared elsewhere.
		 */
		public void run() {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
			
	         int sweepInterval = Integer.getInteger("watt.server.jdbc.failFast.sweeperInterval", DEFAULT_SWEEPER_INTERVAL);
	         int maxEnterFFDumps = Integer.getInteger("watt.server.jdbc.failFast.enterDumpCount", 0);
	         int maxExitFFDumps = Integer.getInteger("watt.server.jdbc.failFast.exitDumpCount", 0);
	         
	         for (int i=0 ; i<maxEnterFFDumps ; i++) {
	            try {
	               String threadDump = getThreadDump();
	               String fileNm =
	                  "JDBC_FailFastThreadDump_" +
	                  sdf.format(new Date(System.currentTimeMillis())) + "-" + i + ".log";
	               // Dump files go to the working directory, named by timestamp and index, 500 ms
	               // apart; an interrupt stops the series.
	               Files.write(new File(fileNm), threadDump.getBytes("UTF-8"));
	               Thread.sleep(500);
	            } catch (InterruptedException e) {
	               Thread.currentThread().interrupt();
	               break;
	            } catch (Throwable t) {
	               t.printStackTrace();
	            }
	         }
			
			while (_state) {

				try {
					
					if (_pool.isInFailFastMode() == false) {
						Object[] args = { _funcCfg.getName(), _poolCfg.getName() };
						JournalLogger.logWarning(27, 96, args);
						_state = false;
						break;
					}
					
					synchronized (this) {
						try {
							Thread.sleep(sweepInterval);
						} catch (InterruptedException e) {
							_state = false;
							break;
						}
					}
					
					// The probe connection is opened before `reinitPool`, so the old connections
					// are discarded only after the database has answered; the probe is then added
					// to the emptied list.
					_iterationCount++;

					// 1. Try to create a connection
					JDBCConnection entry = new JDBCConnection(_pool);
					
					// 2. Reinitialize the pool
					_pool.reinitPool();					
					
					// 3. Add entry
					_connections.add(entry);

					// Clearing the mode lets `getConnection` through again and notifies the
					// listener.
					_pool.setInFailFastMode(false);

					Object[] args = { _funcCfg.getName(), _poolCfg.getName() };
					JournalLogger.logWarning(27, 96, args);

					_state = false;
					break;

				} catch (Throwable t) {
					// The message comes from the `SQLException` itself or from one found as its
					// cause, so later fail-fast errors show the latest database reason.
					if (t instanceof SQLException) {
						BasisSQLException bse = new BasisSQLException((SQLException) t);
						failFastDbExceptionMsg = bse.getLocalizedMessage();
					} else {
						if (t.getCause() instanceof SQLException) {
							BasisSQLException bse = new BasisSQLException((SQLException) t.getCause());
							failFastDbExceptionMsg = bse.getLocalizedMessage();
						} else {
							failFastDbExceptionMsg = t.getLocalizedMessage();
						}
					}
				}
			} // end while loop
			
	         // Exit dumps are 100 ms apart; an interrupt ends the thread without more dumps.
	         for (int i=0 ; i<maxExitFFDumps ; i++) {
	            try {
	               String threadDump = getThreadDump();
	               String fileNm =
	                  "JDBC_PostFailFastThreadDump_" +
	                  sdf.format(new Date(System.currentTimeMillis())) + "-" + i + ".log";
	               Files.write(new File(fileNm), threadDump.getBytes("UTF-8"));
	               Thread.sleep(100);
	            } catch (InterruptedException e) {
	               return;
	            } catch (Throwable t) {
	               t.printStackTrace();
	            }
	         }
	      }

	      /**
	       * Requests full stack depth for every thread; null entries, for threads that ended after
	       * their ids were read, are skipped.
	       */
	      public String getThreadDump() {
	         StringBuffer output = new StringBuffer();

	         ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
	         
	         ThreadDumper dumper = new ThreadDumper();
	         dumper.init(mxBean);
	         
	         output.append(dumper.getDumpHeader());
	         long[] tIds = mxBean.getAllThreadIds();

	         for (ThreadInfo tInfo : dumper.getThreadInfo(tIds)) {
	            if (tInfo != null) {
	               output.append(dumper.getThreadHeader(tInfo));
	               output.append(dumper.getStackTrace(tInfo));
	            }
	         }
	         
	         return output.toString();
	      }
	}

	/** **************************************************************** */
	/*** Utility method for debugging                                   ****/
	/** **************************************************************** */
	public static String makeConnectionName(JDBCFunctionConfig funcConfig, Connection conn) {

		// Builds `"function-timeoutms-identityHash"`; for function F with network timeout 0 the
		// result is `"F-0ms-"` followed by the identity hash. The timeout is -1 when the driver
		// cannot report it, and a null connection gives null. Because the name embeds the network
		// timeout, a connection whose timeout changes gets a different name at release than at
		// obtain.
		String connName = null;

		if (conn != null) {

			String funcName = (funcConfig == null) ? "" : funcConfig.getName();

			int timeout = -1;
			try {
				timeout = conn.getNetworkTimeout();
			} catch (Exception e) {
			}
			
			connName = String.format("%s-%sms-%s", funcName, timeout, System.identityHashCode(conn));
		}
		return connName;
	}
	
	/**
	 * Read-only view of the live static map, not a snapshot.
	 */
	public static Map<Long, Set<String>> getConnThreadMap() {
		return Collections.unmodifiableMap(connThreadMap);
	}
	
	/**
	 * Formats `ThreadMXBean` data as a text thread dump; `init` must run before `getThreadInfo`.
	 */
	class ThreadDumper
	{

	   protected ThreadMXBean mxBean;

	   public void init(ThreadMXBean mxBean) {

	      this.mxBean = mxBean;

	   }

	   /**
	    * Gets the stack trace part of the thread dump.
	    */
	   public String getStackTrace(ThreadInfo tInfo) {

	      StringBuffer buffer = new StringBuffer();

	      for (StackTraceElement frame : tInfo.getStackTrace()) {
	         buffer.append("\tat ").append(frame.toString()).append('\n');
	      }

	      return buffer.toString();
	   }

	   /**
	    * Gets the thread info for the given thread ids.
	    */
	   public ThreadInfo[] getThreadInfo(long[] tIds) {
	      return mxBean.getThreadInfo(tIds, Integer.MAX_VALUE);
	   }

	   /**
	    * Returns the String output for the header of a thread dump
	    */
	   public String getDumpHeader() {

	      StringBuffer buffer = new StringBuffer();
	      getDumpHeader(buffer);
	      return buffer.toString();
	   }

	   /**
	    * Appends the header of a thread dump to the given buffer
	    */
	   public void getDumpHeader(StringBuffer buffer) {

	      Properties props = System.getProperties();
	      String jvmName = props.getProperty("java.vm.name");
	      String jvmBuildVersion = props.getProperty("java.vm.version");
	      String javaBuildInfo = props.getProperty("java.vm.info");

	      buffer.append("\nIntegration Server thread dump ");

	      // A missing system property prints as `"null"` in the header.
	      buffer.append(jvmName).append(" (").append(jvmBuildVersion).append(' ').append(javaBuildInfo).append("):\n");
	      buffer.append(new Date()).append('\n');
	   }

	   /**
	    * Returns the String output for a single thread
	    */
	   public String getThreadHeader(ThreadInfo tInfo) {

	      StringBuffer buffer = new StringBuffer();

	      // Each thread starts with its quoted name, id and state, plus suspended or native flags
	      // when set.
	      buffer.append("\n\"").append(tInfo.getThreadName()).append("\"");

	      buffer.append(" Id=").append(tInfo.getThreadId());

	      buffer.append(" in ").append(tInfo.getThreadState());
	      if (tInfo.isSuspended()) {
	         buffer.append(" (suspended)");
	      }
	      if (tInfo.isInNative()) {
	         buffer.append(" (running in native)");
	      }
	      buffer.append("\n");
	      return buffer.toString();
	   }
	}

	public boolean isInFailFastMode() {
		return _isInFailFastMode;
	}
	
	/**
	 * Only changes the flag and notifies the listener; the monitor is not started or stopped here
	 * and exits on its own once it sees false.
	 */
	public void setInFailFastMode(boolean state) {
		_isInFailFastMode = state;
	    if (_changeListener != null) {
		   _changeListener.setFailFast(_funcCfg.getName(), state);
		}
	}
	
	public static void registerJDBCConnPoolChangeListener(IJDBCConnPoolChangeListener changeListener) {
	    _changeListener = changeListener;
	}
	
	/**
	 * Enabling only updates the configuration; disabling also clears an active fail-fast mode, and
	 * the monitor stops at its next check.
	 */
	public void refreshFunctionFailFastMode(boolean state) {
		
		if (_funcCfg != null) {
			_funcCfg.setFailFastMode(state);	

			// toggle off fail fast mode
			if (!state) { // disabling failfastmode      	
				if (isInFailFastMode() == true) {
					setInFailFastMode(state);  // halt the fail fast monitor
				}
			}
		}
	}	

	public void checkAndReportFailFastMode() throws SQLException {
		if (isInFailFastMode() == true) {
			Object[] args = { _funcCfg.getName(), _poolCfg.getName(), failFastDbExceptionMsg };
			// The text comes from bundle key `"96.31"` in the locale of the current invoke, filled
			// with function, pool and latest database message.
			String message = BundleUtil.getString(getBundle(), "96.31", args);		   
			throw new JDBCFailFastException(message);
		}
	}
	
	private static ResourceBundle getBundle() {
		return BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle", InvokeState.getCurrentLocale());
	}	

	/**
	 * Walks the stack from the frame after this method to find the first class outside the server,
	 * pool, utility and JDK packages. The first core server class whose name lacks `"JDBC"` is
	 * kept as a fallback. If the walk ends without a match, the last frame's class is returned,
	 * and `"?"` only when nothing was found.
	 */
	private String createCallerLocation() {
		String caller = null;
		String coreServerCaller = null;
		try {
			RuntimeException re = new RuntimeException();
			String here = re.getStackTrace()[0].getClassName();
			int len = re.getStackTrace().length;
			for (int idx = 1; idx < len; idx++) {
				caller = re.getStackTrace()[idx].getClassName();
				boolean coreServer = caller.startsWith("com.wm.app.b2b.server.");
				if (coreServerCaller == null && coreServer && !caller.contains("JDBC")) {
					coreServerCaller = caller;
				}
				// Reaching the thread's base frame with a fallback recorded means no outside
				// caller exists, so the core server class is reported.
				if ("java.lang.Thread".equals(caller) && coreServerCaller != null) {
					caller = coreServerCaller;
					break;
				}
				if (coreServer == false && caller.startsWith("com.wm.app.b2b.server.") == false 
						    && caller.startsWith("com.wm.app.jdbc.") == false 
						    && caller.startsWith("com.wm.util.") == false 
						    && caller.startsWith("sun.") == false 
						    && caller.startsWith("java.") == false
						    && caller.startsWith("jdk.") == false 
						    && caller.equals(here) == false) {
					break;
				}
			}
		} catch (Exception e) {}
		if (caller == null) {
			caller = coreServerCaller == null ? "?" : coreServerCaller;
		}
		return caller;
	}
	
	/**
	 * Closes, in the background, the connections of a pool that was just emptied. It prunes stale
	 * thread metadata first. Idle connections are closed, and in-use ones are marked dirty so
	 * their later release removes them instead of queuing them.
	 */
	class ConnectionCloser extends Thread {
		
		List<JDBCConnection> connections;
	
		ConnectionCloser(List<JDBCConnection> connections) {
			this.connections = connections;
		}
		
		@Override
		public void run() {
			
			validateThreadMetadata();
			
			for (JDBCConnection conn: connections) {
				if (conn.isAvail()) {
					try {
						conn.close();
					} catch (SQLException e) {
						Object[] args = { _funcCfg.getName(), _poolCfg.getName(), e.getLocalizedMessage()};
						JournalLogger.logDebugPlus(25, 96, args);
						e.printStackTrace();
					} finally {
						removeDiagMetadata(conn);
					}
				} else {
					conn.setDirtyConnection();
				}
			}
		}
	}
}
