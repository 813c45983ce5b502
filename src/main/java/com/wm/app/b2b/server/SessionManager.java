/*
 * Keeps the server's table of live sessions keyed by session ID, creating and deleting them with
 * license-seat, statistics, audit and event bookkeeping. When the node is clustered, kept sessions
 * are also written to a shared cache: an org.ehcache 3 cache when Persistent.isTcStoreEnabled() is
 * true, otherwise an ehcache 2 cache. getSession falls back to that cache and restores what it
 * finds into the local table. A single instance comes from create(); its constructor opens the
 * cache, schedules itself as the sweeper job whose run() drops expired sessions and idle SSO login
 * URLs, and then enables the manager. It also remembers old-to-new session ID mappings for an hour
 * and enforces the stateful session limit.
 */
package com.wm.app.b2b.server;

import com.talrero.is.data.Persistent;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.diagnostic.ThreadDumper;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.SessionEndEvent;
import com.wm.app.b2b.server.event.SessionEvent;
import com.wm.app.b2b.server.event.SessionExpireEvent;
import com.wm.app.b2b.server.event.SessionStartEvent;
import com.wm.app.b2b.server.ilive.ILiveContainerUserManager;
import com.wm.app.b2b.server.ilive.ILiveUserManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.SessionUtil;
import com.wm.util.TimedMap;
import com.wm.util.Values;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;

/**
 * Implements Runnable so the same instance is the task of the "Session Sweeper" CronJob, and run()
 * is called once per sweeper interval.
 */
@SuppressWarnings("WeakerAccess")
public final class SessionManager implements Runnable {
    /**
     * One hour in milliseconds; both the lifetime of entries in _ids and the idle limit after
     * which removeOlderSSOLoginURLs drops an SSO login URL.
     */
    private static final int SSOURL_EXPIRY_INTERVAL = 3600000;
    /**
     * Key inside each SSO URL record; it is set at creation and refreshed on every lookup, and the
     * sweep measures idleness from it.
     */
    private static final String LAST_USED_TIME = "lastUsedTime";
	private static final String SSN_CACHE_NAME = "SessionStore";
	
	/**
	 * Numbers passed first to JournalLogger in the matching places: after a cache write, after a
	 * cache read, on local table changes, and on cache write, read or open failures.
	 */
	private static final int SAVED_SESS    = 118,
                             GOT_SESS      = 120,
                             LOCAL_SESSION_TABLE = 140,// This is for debug level 5
                             CANT_SAVE_SESS = 154,
                             CANT_FORMAT_SESS = 155,
                             CANT_OPEN_SESS = 103; // for TC init failures

	/**
	 * One minute in milliseconds; timeouts given in minutes, such as the client timeout from
	 * configuration, are multiplied by this.
	 */
	private static final int MINUTE = 60 * 1000;
	/**
	 * Key added to every cached Values with this node's name, so entryUpdated can ignore entries
	 * this node wrote itself.
	 */
	private static final String SERVER_NAME_KEY = "OriginatingServer";
	/**
	 * The single instance; create() fills it and closeSessionStore() clears it, so a later
	 * create() builds a new manager.
	 */
	private static SessionManager gInstance = null;
	/**
	 * Local session table. It is a ConcurrentHashMap because the sweeper iterates it while request
	 * threads add and remove sessions; its iterators never throw ConcurrentModificationException.
	 */
	private final Map<String, Session> contexts = new ConcurrentHashMap<>();
	/**
	 * Default session timeout in milliseconds (10 minutes); setTimeout replaces it with minutes
	 * times MINUTE.
	 */
	private long timeout = 10L * MINUTE;
	/**
	 * Time-to-idle in seconds for ehcache 2 entries, set once in the constructor.
	 */
	private final int clusterTimeToIdle;
	private CronJob sweepSessionJob;
	/**
	 * When false, cacheSession and getCachedSession do nothing and closeSessionStore returns
	 * early.
	 */
	private boolean gEnabled;
    private boolean quiesced = false;

	/**
	 * Shared caches. setSessionCache fills only one of them, and every read and write picks one by
	 * the same Persistent.isTcStoreEnabled() check.
	 */
	private Ehcache _ehSessionCache;
	private org.ehcache.Cache<String, Values> _v3SessionCache;
	/**
	 * Maps an old session ID to its new one; TimedMap runs on the scheduler's cron and drops
	 * entries after SSOURL_EXPIRY_INTERVAL.
	 */
	private final TimedMap<String, String> _ids;
	/**
	 * Earliest time at which the throttled stateful-limit warning may be logged again; it starts
	 * at construction time, and is atomic because request threads share it.
	 */
	private final AtomicLong nextSessionThrottleLogTime = new AtomicLong(System.currentTimeMillis());



	/**
	 * Action words appended to LOCAL_SESSION_TABLE debug messages to say how the local table
	 * changed.
	 */
	private static final String REMOVED_FROM = "Removed from";
	private static final String ADDED_TO     = "Added to";
	private static final String CREATED_IN   = "Created in";
	private static final String UPDATED_IN   = "Updated in";
    private static final long ONE_MINUTE = 1000 * 60;
    public static final String KEY_SERVER_SESSION_LOCALE_IGNORE = "watt.server.session.locale.ignore";
    /**
     * Generated reference ID to a record holding "url", "creationTime" and LAST_USED_TIME, all
     * times in milliseconds since the epoch.
     */
    private final Map<String, IDataMap> ssoLoginUrls = new ConcurrentHashMap<>();

    /**
     * Lazily builds the singleton. If the constructor throws, gInstance is reset to null and the
     * exception propagates, so the next call tries again. The static SSO URL methods obtain the
     * manager through this.
     */
    public static SessionManager create() throws Exception {
        if(gInstance == null) {
            try {
                gInstance = new SessionManager();
            }
            catch (Exception e) {
                gInstance = null;
                throw e;
            }
        }
        return gInstance;
    }

    	/**
    	 * Does nothing unless the node is currently clustered. With the TC store enabled it takes
    	 * the session cache from the named "Core" cache manager held by SAGCMManager; with no such
    	 * manager it logs CANT_OPEN_SESS. Otherwise it looks up the ehcache 2 cache and, if
    	 * present, registers two listeners. Any exception disables the manager and is rethrown,
    	 * which makes the constructor, and so create(), fail.
    	 */
    	public void setSessionCache()
	{
		try{
			if(ClusterManager.isCurrentlyClustered())
			{
			    String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
			    if (Persistent.isTcStoreEnabled()) {
			        org.ehcache.CacheManager cm = SAGCMManager.getInstance().getCacheManager(cacheMgrName);
			        if (cm != null) {
                        _v3SessionCache = cm.getCache(SSN_CACHE_NAME, String.class, Values.class);
                    } else {
			            setEnabled(false);
			            Object[] args = {SSN_CACHE_NAME};
			            JournalLogger.logError(CANT_OPEN_SESS, 33, args);
                    }
                } else {
			        net.sf.ehcache.CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
			        // getEhcache can return null; then no listeners are registered,
			        // _ehSessionCache stays null, and isSessionStoreAvailable reports false.
			        _ehSessionCache = cm.getEhcache(SSN_CACHE_NAME);
			        if(_ehSessionCache!=null)
                    {
                        // The Terracotta replication listener is registered with the default
                        // scope, while SessionCacheEventListener gets NotificationScope.REMOTE, so
                        // it only hears changes made by other nodes.
                        _ehSessionCache.getCacheEventNotificationService().registerListener(new
                                TerracottaCacheEventReplication());
                        _ehSessionCache.getCacheEventNotificationService().registerListener(new
                                SessionCacheEventListener(), NotificationScope.REMOTE);
                    }
                }
			}

		}catch(Exception e){
		    setEnabled(false);
			throw e;
		}
	}

	/**
	 * The order matters: _ids needs the scheduler's cron, the cache is opened before the sweeper
	 * is scheduled, and scheduleSessionSweeper also applies the configured client timeout. The
	 * manager is enabled last, after everything else has succeeded.
	 */
	private SessionManager() {
		_ids = new TimedMap<String, String>(Scheduler.getCron(), SSOURL_EXPIRY_INTERVAL);
		setSessionCache();
		scheduleSessionSweeper();
		// The property is in minutes, default 60, and is converted to seconds: 60 * 60 = 3600.
		clusterTimeToIdle = 60 * Integer.getInteger("watt.server.cluster.SessTimeout", 60);
		setEnabled(true);
	}

	/**
	 * Increments the session's version, then serialises it through SessionValues and stores it
	 * under its session ID, tagged with this node's name. It then marks the session as being in
	 * the shared cache, so killContext(Session) knows to remove it. A missing cache throws
	 * IllegalStateException; failures after that are only logged.
	 */
	private void cacheSession(Session sess) {
	    //cache only if sessions are enabled and user is not null and KEEP_SESSION is true
		if (isDisabled() || (sess == null) || (sess.getUser() == null) || !sess.isKeepSession())
			return;

		if (_ehSessionCache == null && _v3SessionCache == null) {
			throw new IllegalStateException("Session cache has not been initialized.");
		}
		try {
			sess.incrVersion();
			SessionValues ssnVals = new SessionValues(sess);
			Values vals = ssnVals.getValuesPreCoded();
			// The cache stores the remote connection as IData, not as a RemoteConnection object;
			// sessionFromValues turns it back.
			if(vals.containsKey("$rcSession"))
			{
				remoteConnectionToIData(vals);
			}
			vals.put(SERVER_NAME_KEY, ClusterManager.getNodeName());
			String ssnid = sess.getSessionID();
			if(Persistent.isTcStoreEnabled()){
                _v3SessionCache.put(ssnid, vals);
            }

            else {
                Element elmnt = new Element(ssnid, vals);
                // Only ehcache 2 entries get a per-entry idle time; the org.ehcache 3 path stores
                // the Values without one.
                elmnt.setTimeToIdle(clusterTimeToIdle);
                _ehSessionCache.put(elmnt);
            }
			sess.setInSharedCache(true);
			// A masking property of 1 logs the masked session ID, any other value the raw ID; the
			// same choice is repeated at each debug log below.
			if(SessionUtil.getSessionMaskingProperty() == 1)
			{
				JournalLogger.logDebugPlus(5, SAVED_SESS, 33, SessionUtil.getMaskedSessionID(sess.getSessionID()));

			}
			else
			{
				JournalLogger.logDebugPlus(5, SAVED_SESS, 33, sess.getSessionID());
			}

		} catch (Exception e) {
			Object[] args = {sess.getSessionID(), Server.getErrorText(e)};
			JournalLogger.logError(CANT_SAVE_SESS, 33, args);
		}

    }

	/**
	 * Returns null when the manager is disabled, the ID is null, nothing is cached, or the cached
	 * session has timed out. Read errors and conversion errors are logged and also give null, so
	 * callers cannot tell a failure from a miss. Only a cache that was never opened throws.
	 */
	private Session getCachedSession(String sessionId) {
		if (isDisabled() || (sessionId == null)) {
			return null;
		}
		
		if (_ehSessionCache == null && _v3SessionCache == null) {
			throw new IllegalStateException("Session cache has not been initialized.");
		}
		Values val = null;
	
		try {
		    if (Persistent.isTcStoreEnabled()){
                val = _v3SessionCache.get(sessionId);
            }
            else{
                Element elmnt = _ehSessionCache.get(sessionId);
                if (elmnt != null)
                    val = (Values)elmnt.getObjectValue(); //returns null if Element does not have an subType Object set
            }
		} catch (Exception ex) {
			Object[] args = {sessionId, ex.getMessage()};
			JournalLogger.logError(CANT_FORMAT_SESS, 33, args);
			return null;
		}

		try {
			Session ssn = sessionFromValues(val);
			if (ssn != null) {
			    if(SessionUtil.getSessionMaskingProperty() == 1)
				{
                    JournalLogger.logDebugPlus(5, GOT_SESS, 33, SessionUtil.getMaskedSessionID(sessionId));
				}
				else
				{
                    JournalLogger.logDebugPlus(5, GOT_SESS, 33, sessionId);
				}
			}
			return ssn;
		} catch (Exception e) {
			Object[] args = {sessionId, e.getMessage()};
			JournalLogger.logError(CANT_FORMAT_SESS, 33, args);
		}
		return null;
	}

	/**
	 * Converts the value under "$rcSession" back to a RemoteConnection in place, then rebuilds the
	 * session. A timed-out session gives null. A returned session has its modified state cleared
	 * right after loading.
	 */
	private Session sessionFromValues(Values val) throws Exception {
		if (val == null) {
			return null;
		}
		if(val.containsKey("$rcSession"))
		{
			idataToRemoteConnection(val);
		}
		SessionValues sessVals = new SessionValues(val);
		if (!sessVals.hasTimedOut()) {
			Session retSess = sessVals.getSession();
			retSess.clearModified();
			return retSess;
		}
		return null;
	}

	/**
	 * "$rcSession" holds Values keyed by alias. Only the first alias the enumeration yields is
	 * used, and the whole entry is replaced by that connection's IData, so the alias itself is not
	 * stored. For example {"a": rc} becomes rc.getIData(). With no alias the entry is left as it
	 * was.
	 */
	private void remoteConnectionToIData(Values val) 
	{
		RemoteConnection rc = null;
		IData data = null;
		
		Values rcVals = val.getValues("$rcSession");
		Enumeration<String> e = rcVals.keys();
		if(e.hasMoreElements())
		{
			String alias = (String) e.nextElement();
			rc = (RemoteConnection)rcVals.get(alias);
		}
		
		if(rc != null)
		{
			data = rc.getIData();
			val.put("$rcSession", data);
		}
		
	}

	/**
	 * Wraps a copy of the stored IData in a new RemoteConnection, so the connection does not share
	 * data with the cached Values.
	 */
	private void idataToRemoteConnection(Values val)
	{
		Values data = val.getValues("$rcSession");
		
		RemoteConnection rc = new RemoteConnection();
		rc.setIData(data.copy());
		val.put("$rcSession", rc);
	}
	
	/**
	 * Drops both cache references, clears the singleton and disables the manager; if it is already
	 * disabled nothing happens.
	 */
	public void closeSessionStore() {
		if (isDisabled())
			return;

		_ehSessionCache = null;
		_v3SessionCache = null;
		gInstance = null;
		setEnabled(false);
	}

	public boolean isSessionStoreAvailable() {
		// && binds tighter than ||, so this is true when the ehcache 2 cache exists and is not
		// disabled, or when the org.ehcache 3 cache exists.
		return (_ehSessionCache != null && !_ehSessionCache.isDisabled() || _v3SessionCache != null);
	}

	private boolean isDisabled() {
		return !gEnabled;
	}

	private void setEnabled(boolean val) {
		gEnabled = val;
	}

	/**
	 * Cancels the sweeper before closing the store, so no sweep runs against a closed manager.
	 */
	public void shutdown() {
        Scheduler.cancelTask(sweepSessionJob);
        closeSessionStore();
	}

	public long getTimeout() {
		return timeout;
	}

	/**
	 * Takes minutes and stores milliseconds; for example 30 gives 1,800,000. An existing sweeper
	 * job is also rescheduled to run once per timeout.
	 */
	public void setTimeout(long tm) {
		timeout = tm * MINUTE;
		if (sweepSessionJob != null)
			sweepSessionJob.setInterval(timeout);
	}

    /**
	 * Sets the quiesced state of the session manager.  A quiesced session manager does not allow for the creation of
     * new user sessions.
	 * @param b <code>true</code> to quiesce the session manager; <code>false</code> to unquiesce the
     *                          session object
     * @see #isQuiesced()
	 */
    public void setQuiesced(boolean b) {
        quiesced = b;
    }

    /**
	 * Returns whether or not the session manager is quiesced.  A quiesced session manager does not allow for the creation
     * of new sessions.
     * @return <code>true</code> if the session manager is quiesced; <code>false</code> otherwise
     * @see #setQuiesced(boolean)
	 */
    public boolean isQuiesced() {
        return quiesced;
    }

	public int getNumContexts() {
		return (contexts.size());
	}

	/**
	 * Empty or null IDs give null. Without the TC store, or when not clustered, the local table is
	 * checked first. With the TC store on a clustered node the shared cache is checked first, and
	 * the local table is used only when the cache has nothing. A session found in the cache is
	 * marked restored, added to the local table, given a license seat if needed, and logged as a
	 * session start.
	 */
	public Session getSession(String ssnid) {
		Session session = null;

        if (ssnid == null || ssnid.length() == 0)
            return null;

		if (!Persistent.isTcStoreEnabled() || !(ClusterManager.isCurrentlyClustered())) {
			session = contexts.get(ssnid);
		}
		
		if (session == null && ClusterManager.isCurrentlyClustered()) {
			session = getCachedSession(ssnid);
			if (session != null) {

				session.setRestored(true);
				contexts.put(ssnid, session);
				if(SessionUtil.getSessionMaskingProperty() == 1)
				{
					JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, SessionUtil.getMaskedSessionID(ssnid), ADDED_TO);
					
				}
				else
				{
					JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, ssnid, ADDED_TO);
				}
				
				User user = session.getUser();
				
				// A restored session of a non-administrator (or of no user) takes a license seat if it has none yet
				if (!session.isUsingLicenseSeat() && (user == null || (user != null && !user.isAdministrator()))) {
					LicenseManager.addSeat();
					session.setUsingLicenseSeat(true);
				}
				// Audit and start event use the current invoking user (or the default user), not
				// the user stored in the restored session.
				beginStatsForContext(ssnid, session.getName());
				session.update();
			} else if (Persistent.isTcStoreEnabled()) {
				session = contexts.get(ssnid);
			}
		}
		return session;
	}

	public Enumeration<String> getSessionIDs() {
		// An enumeration over the live key set of the concurrent map; sessions added or removed
		// while it is read may or may not appear.
		return Collections.enumeration(contexts.keySet());
	}

	/**
	 * True when every local session either belongs to a member of the Administrators group or has
	 * a timeout of zero or less. For example, one non-administrator session with a timeout of
	 * 600000 makes it false, and the loop stops at that session.
	 */
	public boolean isIdle() {
		boolean idle = true;
		UGClass adminGroup = UserManager.getGroup("Administrators");
		Set<String> keySet = contexts.keySet();
		for (String ssnid : keySet) {
			Session next = contexts.get(ssnid);
			User user = next.getUser();
			if (!adminGroup.hasMember(user)) {
				if (next.getTimeout() > 0) {
					idle = false;
					break;
				}
			}
		}
		return idle;
	}

	/**
	 * Cancels the current sweeper if a task named "Session Sweeper" is scheduled, then builds a
	 * new one. The interval is the smaller of watt.server.session.sweeperInterval (in
	 * milliseconds, default 120000) and the client timeout in minutes times MINUTE. For example
	 * 120000 and a client timeout of 1 give min(120000, 60000) = 60000.
	 */
	public void scheduleSessionSweeper() {
	    String sweeperName = "Session Sweeper";
        if(sweepSessionJob != null) {
            CronJob[] jobs = Scheduler.getTaskList();
            for (CronJob job : jobs) {
                if(sweeperName.equals(job.getName())) {
                    Scheduler.cancelTask(sweepSessionJob);
                }
            }
        }

        long sweeperInterval = timeout;
        try{
            sweeperInterval = Long.parseLong(Config.getProperty(Integer.toString(60 * 2000),
                "watt.server.session.sweeperInterval"));
            long clientTimeout = Long.parseLong(Config.getProperty("watt.server.clientTimeout"));
            setTimeout(clientTimeout);
            sweeperInterval = Long.min(sweeperInterval, clientTimeout * MINUTE);
        } catch (Exception e){
            JournalLogger.logError(9998, 33, e);
        }

        sweepSessionJob = new CronJob(sweeperName, this, 0L, sweeperInterval);
        Scheduler.scheduleTask(sweepSessionJob);
	}

	/**
	 * Checks only the local table; a session that exists only in the shared cache counts as not
	 * current.
	 */
	public boolean isCurrent(String ssnid) {

        if (ssnid == null || ssnid.length() == 0)
            return false;

        return contexts.containsKey(ssnid);
	}

	@Override
	public void run() {
		sweepAndRemoveExpiredSessions();
		removeOlderSSOLoginURLs();
	}

	/**
	 * Does nothing on a node that is not clustered; cacheSession then also skips null sessions,
	 * sessions without a user, and sessions not marked to be kept.
	 */
	public void saveSession(Session session) {
		if (!(ClusterManager.isCurrentlyClustered()))
			return;

		cacheSession(session);

	}

	public void saveSession(String ssnid) {
		if (!(ClusterManager.isCurrentlyClustered()))
			return;

		// Only sessions in the local table can be saved by ID.
		Session sess = contexts.get(ssnid);
		if (sess != null)
			cacheSession(sess);
	}

	/**
	 * Follows the old-to-new mapping in _ids, then looks the new ID up in the local table only.
	 * Null comes back once the mapping has expired after an hour, or when the new session is no
	 * longer held locally.
	 */
	public Session findSession(String oldSsnID) {
		

        if (oldSsnID == null){
			return null;
		}
		
		String newSsnID = _ids.get(oldSsnID);
		if(newSsnID == null)
			return null;
		
		return contexts.get(newSsnID);
	}

	public void mapSessionIDs(String oldSsnID, String newSsnID) {
		_ids.put(oldSsnID, newSsnID);
	}

	/**
	 * Each short overload fills in defaults: the manager's timeout, no explicit user, no socket or
	 * client auth, and a start event. All of them end in the six-argument createContext.
	 */
	public Session createContext(String name) {
		return createContext(timeout, name, null);
	}
	
    public Session createContext(String name, Socket socket, String clientAuth) {
        return createContext(timeout, name, null, socket, clientAuth);
    }

	public Session createContext(String name, User sessionUser) {
		return createContext(timeout, name, sessionUser);
	}

	public Session createContext(long timeout, String name) {
		return createContext(timeout, name, null);
	}

    public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth) {
        return createContext(timeout, name, sessionUser, socket, clientAuth, true);
    }

    /**
     * Resolves the user from the argument, the current invoking user, or the default user, in that
     * order. A non-administrator is refused with null while the manager is quiesced or when no
     * license seat is free. The new session gets a UUID, goes into the local table, is counted and
     * audited, and becomes the invoking thread's current session.
     */
    public Session createContext(long timeout, String name, User sessionUser, Socket socket, String clientAuth, boolean generateEvent) {

        // Use the given user, else the current invoking user, else the default user
        User user = sessionUser != null ? sessionUser : InvokeState.getCurrentUser();
        if(user == null)
            user = UserManager.getUser(null);
        
        boolean isUsingLicenseSeat = false;
        // Administrators skip both the quiesce check and licensing, so their sessions never hold a
        // seat.
        if(!user.isAdministrator()) {

            // if the session manager has been quiesced, then no new licenses are available
            if(isQuiesced()){
                JournalLogger.logCritical(57, 14);
                return (null);
            }

            if(!LicenseManager.addSeat()) {
                JournalLogger.logCritical(58, 14); // no license seat left
                return (null);
            }
            
            isUsingLicenseSeat = true;
        }

        String ssnid = UUID.generate();
        Session newContext = new Session(ssnid, timeout, name, socket, clientAuth);
        // Recording that a seat was taken lets deleteContext release exactly the seats that were
        // taken.
        newContext.setUsingLicenseSeat(isUsingLicenseSeat);
        contexts.put(ssnid, newContext);
		if(SessionUtil.getSessionMaskingProperty() == 1)
		{
			JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, SessionUtil.getMaskedSessionID(ssnid), CREATED_IN);
		}
		else
		{
			JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, ssnid, CREATED_IN);
		}
		
		Statistics.startSession();
		AuditLogManager.sessionLog(1, ssnid, user.getName(), name, 0, 0L);
		if (generateEvent && EventManager.hasSubscribers(SessionStartEvent.class.getName())) {
			SessionStartEvent sevent = new SessionStartEvent(ssnid, user.toString(), name);
			EventManager.sendEvent(sevent);
        }
        InvokeState.setCurrentSession(newContext);
		return newContext;
	}
	
    public Session createContext(long timeout, String name, User sessionUser) {
        return createContext(timeout, name, sessionUser, true);
    }

	/**
	 * Create a Session context for the specified user.
	 *
	 * @param timeout The session timeout
	 * @param name The session name
	 * @param sessionUser the user to create this session for
	 * @param generateEvent Boolean flag to send session start event
	 * @return a Session object, or null if no new session is allowed
	 */
	public Session createContext(long timeout, String name, User sessionUser, boolean generateEvent) {
		return createContext(timeout, name, sessionUser, null, null, generateEvent);
	}

	/**
	 * Null IDs, unknown IDs and sessions with a timeout of 0 are left alone, so such sessions stay
	 * in the table. The result of remove decides who cleans up: if another thread removed the
	 * session in between, this call stops after sending the SessionEvent. That keeps seat release
	 * and end statistics to a single run.
	 */
	public void deleteContext(String ssnid) {

	    if(ssnid == null)
            return;

		Session sess = contexts.get(ssnid);
		if (sess == null || (sess.getTimeout() == 0L))
			return;
		
		Session deletedSess = contexts.remove(ssnid);
		EventManager.sendEvent(new SessionEvent(sess, 3));
		if(deletedSess == null)
		{
			return;
		}
		
		if(SessionUtil.getSessionMaskingProperty() == 1)
		{
			JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, SessionUtil.getMaskedSessionID(ssnid), REMOVED_FROM);
		}
		else
		{
			JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, ssnid, REMOVED_FROM);
		}
		User user = sess.getUser();
				
		if (sess.isUsingLicenseSeat()) {
			// The flag is cleared after release, so a seat is released at most once per session.
			LicenseManager.releaseSeat();
			sess.setUsingLicenseSeat(false);
		}

		ILiveContainerUserManager.removeUser(user);
		try {
			// An IOException here is logged and deletion carries on.
			sess.requestReauthentication();
		} catch (IOException ioe) {
			JournalLogger.log(9998, 33, ioe);
		}
		Statistics.endSession(sess.getStart().getTime());
		
        // Stateful, non-diagnostic sessions are also ended in the separate stateful statistics.
        if (sess.isStateful() && sess.isDiagnostic() == false)
            Statistics.endStatefulSession(sess.getStart().getTime());

        String username = null;
        if (user != null) {
            username = user.getName();
        }
        AuditLogManager.sessionLog(2, ssnid, username, sess.getName(), sess.getCalls(), sess.getAge());
        if (EventManager.hasSubscribers(SessionEndEvent.class.getName())) {
            SessionEndEvent eevent = new SessionEndEvent(sess, ssnid, sess.getCalls(), sess.getAge());
            EventManager.sendEvent(eevent);
        }
        // Shutdown registrations for this session are removed only when something subscribes to
        // ShutDownEvent.
        if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.ShutDownEvent")) {
            HTTPMessageHandler.getRemoteHTTPEventHandler().unregisterShutdownEvent(ssnid);
        }
	}

	/**
	 * Removes the session locally, then from the shared cache only if cacheSession wrote it there.
	 * The cache entry is removed even when deleteContext kept a zero-timeout session.
	 */
	public void killContext(Session ssn) {
	    if(ssn != null) {
            String ssnid = ssn.getSessionID();
            deleteContext(ssnid);
            if(ssn.isInSharedCache())
                removeFromCache(ssnid);
        }
	}

	/**
	 * With only an ID there is no cached flag to check, so cache removal is always attempted.
	 */
	public void killContext(String ssnid) {
	    if(ssnid != null && !ssnid.isEmpty()) {
            deleteContext(ssnid);
            removeFromCache(ssnid);
        }
	}

	/**
	 * Tries both caches, since either may be open; errors are logged and not thrown.
	 */
	private void removeFromCache(String ssnid) {
	    try{
            if(_ehSessionCache != null)
                _ehSessionCache.remove(ssnid);
            if(_v3SessionCache != null)
                _v3SessionCache.remove(ssnid);
        } catch(Exception ex){
            JournalLogger.log(9998, 33, ex);
        }
    }

	/**
	 * Same start bookkeeping as createContext, without a license check or thread session change.
	 */
	private void beginStatsForContext(String ssnid, String sessionName) {
	    User user = InvokeState.getCurrentUser();
        if(user == null)
            user = UserManager.getUser(null);
        Statistics.startSession();
        AuditLogManager.sessionLog(1, ssnid, user.getName(), sessionName, 0, 0L);
        if (EventManager.hasSubscribers(SessionStartEvent.class.getName())) {
            SessionStartEvent sevent = new SessionStartEvent(ssnid, user.getName(), sessionName);
            EventManager.sendEvent(sevent);
        }
    }

    /**
     * Uses watt.server.session.stateful.max only when it is nonzero and the JVM system property
     * watt.server.session.stateful.enableLimit is true (false when absent); otherwise the licensed
     * count from KeyInfo is the maximum.
     */
    public static long getStatefulSessionMax() {
        long limit = Long.getLong("watt.server.session.stateful.max", 0);
        boolean limitEnabled = Boolean.getBoolean("watt.server.session.stateful.enableLimit");

        if (limit == 0 || !limitEnabled) {
            limit = KeyInfo.getLicenses();
        }

        return (limit);
    }

    /**
     * Stores the URL under a freshly generated ID and returns that ID. The record lives until it
     * has gone unused for more than an hour. create() builds the manager here if it does not exist
     * yet.
     */
    public static String replaceSSOLoginUrlWithID(String url) throws Exception {
        SessionManager sessmgr = create();
        String ssoURLid = UUID.generate2();
        IDataMap data = new IDataMap();
        data.put("url", url);
        data.put("creationTime", System.currentTimeMillis());
        data.put(LAST_USED_TIME, System.currentTimeMillis());
        sessmgr.ssoLoginUrls.put(ssoURLid, data);
        return ssoURLid;
    }

    public static String getSSOLoginUrlUsingID(String id) throws Exception {
        SessionManager sessmgr = create();
        IDataMap data = sessmgr.ssoLoginUrls.get(id);
        // Each lookup resets the idle clock, giving the URL another hour.
        data.put(LAST_USED_TIME, System.currentTimeMillis());
        return data.getAsString("url");
    }

    /**
     * Verify if there are any more available stateful sessions.
     *
     * @param serviceIsStateful should be true if the service is stateful, otherwise false
     * @throws AccessException The maximum number of stateful sessions has been reached
     */
    public void validateNumberOfStatefulSessions(boolean serviceIsStateful) throws AccessException {
        if (!serviceIsStateful) return;

        long runningStatefulSessions = Statistics.getConnsStateful();

        // warn the user the stateful session limit has reached a certain percentage of the limit
        boolean statefulThrottleEnabled = Config.getBooleanProperty(true, "watt.server.session.stateful.enableLimit");
        if (statefulThrottleEnabled) {
            long warningLevel = getStatefulSessionWarning();
            if (runningStatefulSessions >= warningLevel) {
                long availableSessions = getStatefulSessionMax() - runningStatefulSessions - 1;

                if (availableSessions < 0) {
                    availableSessions = 0;
                }

                // certain number of stateful sessions are available
                Object[] args = {100 - getStatefulSessionWarningPercentage(), availableSessions};
                ThreadDumper.createAsyncTriggerDump(String.format("Only %,d stateful sessions are available", availableSessions));

                // log every time if level 5 logging is enabled, otherwise log at most once a minute
                if(JournalLogger.isLogEnabled(12, 5)) {
                    JournalLogger.log(27, 12, 5, args);
                }
                else {
                    // level 1 once no sessions are left, level 2 otherwise
                    final int minLevel = 1;
                    final int defaultLevel = 2;
                    // The message uses level 1 when no sessions are left and level 2 otherwise.
                    int logLevel = availableSessions < minLevel ? minLevel : defaultLevel;
                    long currentTime = System.currentTimeMillis();
                    if (currentTime > nextSessionThrottleLogTime.get()) {
                        nextSessionThrottleLogTime.set(currentTime + ONE_MINUTE);
                        JournalLogger.log(27, 12, logLevel, args);
                    }
                }
            }
        }

        if (runningStatefulSessions >= getStatefulSessionMax()) {
            // no available sessions
            JournalLogger.log(26, 12, 5);
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, "");
        }
    }

    @SuppressWarnings("unused")
    public void entryUpdated(Values ssnVals) {
        // Entries tagged with this node's name were written here and are skipped.
        String originatingServer = ssnVals.getString(SERVER_NAME_KEY);

        if(originatingServer != null && originatingServer.equals(ClusterManager.getNodeName())) {
            return;
        }

        Session ssn = null;

        // The rebuilt session replaces a local copy only when refreshSession finds it more
        // current; errors are logged only if a session had already been rebuilt.
        try {
            ssn = sessionFromValues(ssnVals);
            refreshSession(ssn);
        } catch (Exception e) {
            if (ssn != null) {
                Object[] args = {ssn.getSessionID(), e.getMessage()};
                JournalLogger.logError(CANT_FORMAT_SESS, 33, args);
            }
        }
    }

    /**
     * Removes all of the expired sessions from the Session Sweeper task based on the session's timeout setting
     */
    private void sweepAndRemoveExpiredSessions() {
        Set<String> keySet = contexts.keySet();
        JournalLogger.logDebugPlus(9999, 33, "Running session sweeper, number of sessions in cache = " + contexts.size());
        int expired = 0;
        for (String ssnid : keySet) {
            Session next = contexts.get(ssnid);

            if(next != null) {
                String username = null;
                User user = next.getUser();
                if (user != null) {
                    username = user.getName();
                }

                if (next.hasExpired()) {
                    expired++;
                    AuditLogManager.sessionLog(64, ssnid, username, next.getName(), next.getCalls(), next.getAge());
                    if (EventManager.hasSubscribers(SessionExpireEvent.class.getName())) {
                        SessionExpireEvent exevent = new SessionExpireEvent(ssnid, next.getCalls(), next.getAge());
                        EventManager.sendEvent(exevent);
                    }
                    ILiveUserManager.removeUser(user);
                    deleteContext(ssnid);
                }
            }
        }
        JournalLogger.logDebugPlus(9999, 33, "Exiting session sweeper, number of sessions in cache = " + contexts.size()
                + ", number of expired sessions found =" + expired);
    }

    /**
     * Removes SSOLoginHandler urls that haven't been used for more than an hour.
     */
    private void removeOlderSSOLoginURLs() {
        if(ssoLoginUrls.isEmpty())
            return;

        for(Map.Entry<String, IDataMap> entry: ssoLoginUrls.entrySet()) {
            IDataMap data = entry.getValue();
            if(System.currentTimeMillis() - data.getAsLong(LAST_USED_TIME) > SSOURL_EXPIRY_INTERVAL) {
                JournalLogger.logDebugPlus(5, 9999, 12, "Removing SSOLogin RefId " + entry.getKey() +
                    " because it was last used at " + (new Timestamp(data.getAsLong(LAST_USED_TIME)).toString()) );
                ssoLoginUrls.remove(entry.getKey());
            }
        }
    }

    /**
     * Only replaces a session that is already in the local table; a cached session with no local
     * copy is never added here.
     */
    private void refreshSession(Session cachedSsn) {
        Session localSsn = contexts.get(cachedSsn.getSessionID());

        if (localSsn != null) {
            if (cachedSsn.isMoreCurrent(localSsn)) {
                localSsn = cachedSsn;
                contexts.put(localSsn.getSessionID(), localSsn);
                if(SessionUtil.getSessionMaskingProperty() == 1)
                {
                    JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, SessionUtil.getMaskedSessionID(localSsn.getSessionID()), UPDATED_IN);
                }
                else
                {
                    JournalLogger.logDebugPlus(5, LOCAL_SESSION_TABLE, 33, localSsn.getSessionID(), UPDATED_IN);
                }
            }
        }

    }

    private int getStatefulSessionWarningPercentage() {
        // Default 25, meaning warnings start when 25 percent of the maximum is left.
        return Integer.getInteger("watt.server.session.stateful.warning", 25);
    }

    /**
     * Returns the number of available session threshold that triggers the warning.
     *
     * @return the threshold that determines when to warn the user session number is low
     */
    private long getStatefulSessionWarning() {
        long max = getStatefulSessionMax();
        float percentage = getStatefulSessionWarningPercentage() / 100F;

        // the limit minus the warning percentage of the limit
        return Math.round(max - (max * percentage));
    }
}
