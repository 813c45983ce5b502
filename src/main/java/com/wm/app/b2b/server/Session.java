package com.wm.app.b2b.server;

import com.talrero.g11n.util.JavaLocale;
import com.talrero.g11n.util.iContext;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.security.auth.Subject;

//--------------------------------------------------------------------------
/**
 * An instance of Session holds persistent state for a sequence of client
 * "calls" made by a "user".
 *
 * Session is subclassed from Values so one can just "put" and "get"
 * data elements as with any other Values object.
 */
public class Session extends Values implements Cloneable
{
    /* ----- Constants for display in monitoring tools ----- */
    public static final String STATEFUL_SESSIONS_CURRENT = "connStatefulSessionsCurrent";
    public static final String STATEFUL_SESSIONS_PEAK =  "connStatefulSessionsPeak";
    public static final String STATEFUL_SESSIONS_LIMIT = "connStatefulSessionsLimit";

    static final long serialVersionUID = 1L;
    public static final int FATE_NO_SESSION = -1;
    public static final int FATE_NEW_NO_SID = 0; //sessionID not presented by the client
    public static final int FATE_NEW_BAD_SID = 10; //sessionID presented but no matching session found
    public static final int FATE_EXISTING = 20; //sessionID matches with an existing cached Session, no restore needed
    public static final int FATE_RESTORED = 30; //sessionID presented by the client, missing in cache, restored

    public static final String ENVELOPE_LOCALE_KEY = "locale";

    boolean clusterAware;
    private long clusterUpdate;
    // This Session is system Session
    boolean fromReverseInvoke = false;
    // This Session is a stateful session or not
    boolean isStateful = false;
    // This Session is a diagnostic session or not
    boolean isDiagnostic = false;

    User   user;
    private iContext ic;
    String ssnid;
    String clientAuth;
    Socket socket;
    Date   start;//Date started
    long   lastCall;//milliseconds since Jan 1, 1970
    String name;
    private boolean dirty;
    private int allowRedir;
    int calls;//number of calls made
    int version;//version control, increment as overwrite occurs
    // default budget (idle timeout) in msec; 0 means no idle timeout:
    long timeout;
    boolean lastAuthFailed = false;
    Subject jaasSubject;
    private boolean firstTimeUsed = true;
    // flag if the session is cached in the shared cache or not
    private boolean inSharedCache = false ;
    private boolean isUsingLicenseSeat = false;
    private String  authorizationData;

    public static Locale locale = null;
    private static boolean preemptivelyCloseSocket;

    private String ssoLoginURL = null;
    private String ssoLoginUrlId = null;
    private IData idTokenClaims = null;
    private IData userInfoTokenClaims = null;

    private String accessToken;

    private boolean needsTotpVerification = false;

    // restored : Is the context restored from cache or persistent store.
    boolean restored;

    /**
     * Specifies the type of session for trigger processing
     * NotForTrigger: The session is not used as trigger session
     * Reusable: The session is reused across executions
     * PerExecution: The session is used for a single execution
     */
    public enum TriggerSessionType {
        NotForTrigger, Reusable, PerExecution
    }
    
    private TriggerSessionType triggerSessionType = TriggerSessionType.NotForTrigger;

    /**
     * How this Session was obtained for the current request (one of the FATE_ constants).
     */
    private int sessionFate;
    private boolean keepSession;

    static {
        Properties p = System.getProperties();
        if (p.getProperty("watt.server.defaultLanguage") != null)
            locale = new Locale(p.getProperty("watt.server.defaultLanguage", "en"),
                                p.getProperty("watt.server.defaultCountry", "US"));

        preemptivelyCloseSocket = Config.getBooleanProperty(false, "watt.net.ssl.server.preemptivelyCloseSocket");
    }

    public Session(String name) {
          this(null, 0, name);
    }

    /**
     * @param ssnid
     * @param timeout
     * @param name
     * @param socket
     * @param clientAuth
     */
    public Session(String ssnid, long timeout, String name, Socket socket, String clientAuth)
    {
        clusterAware = ClusterManager.isClusterAware();

        user = InvokeState.getCurrentUser();
        this.ssnid = ssnid;
        this.timeout = timeout;
        this.name = name;
        this.socket = socket;
        this.clientAuth = clientAuth;

        start = new Date();
        lastCall = start.getTime();
        calls = 0;
        ic = (locale == null) ? new iContext() : new iContext(locale);
        restored = false;
        keepSession = false;
        // Two means stickiness is kept with both cookies and a post parameter; 0 turns it off and
        // 1 also drops the $CMSTICKY entry (see setAllowRedir).
        allowRedir = 2; // maintain sticky session with cookies and post parameter
        version = 0;

        if(clusterAware)
            setNextClusterUpdate();
        // A new session starts out modified, so the first save() in a cluster-aware server always
        // writes it out.
        setModified();
    }

    public Session(String ssnid, long timeout, String name)
    {
        this(ssnid, timeout, name, null, null);
    }

    public Locale getLocale()
    {
        return ic.getJavaLocale(true);
    }

    private void setNextClusterUpdate() {
        //Calc next cluster time.  If SessTimeout > clientTimeout use SessTimeout - clientTimeout else 1 minute.
       long clusterTimeoutMillis = 60000 * Long.getLong("watt.server.cluster.SessTimeout", 60).longValue();
       long localTimeoutMillis = 60000 * Long.getLong("watt.server.clientTimeout", 10).longValue();
       long delta = 60000; // 1 minute default
       if(clusterTimeoutMillis > localTimeoutMillis)
           delta = clusterTimeoutMillis - localTimeoutMillis;
       else if (clusterTimeoutMillis > 60000 )
           delta = clusterTimeoutMillis - 60000;
       // update() marks the session modified once this time passes, so an otherwise unchanged
       // session is still saved to the cluster before the shared copy times out.
       clusterUpdate = System.currentTimeMillis() + delta;
    }

    /**
     * Sets the locale for this Session.
     */
    public void setLocale(Locale l)
    {
        iContext tmp = JavaLocale.toIContext(l);
        // The dirty flag is raised only when the locale actually differs, so setting the same
        // locale again triggers no save.
        if(!ic.matches(tmp))
        {
            dirty = true;
            ic = tmp;
        }
    }

    /**
     * Gets a (full) iContext for this Session.
     */
    public iContext getIContext()
    {
        return (ic);
    }

    /**
     * Sets the iContext for this Session to the specified.
     */
    public void setIContext(iContext change) {
        // A null argument resets to a default iContext instead of storing null, because getLocale
        // and toString dereference ic. This setter never marks the session dirty.
        if(change == null) {
            ic = new iContext();
        }
        else {
            ic = change;
        }
    }

    /**
     * Sets the iContext for this Session to the specified language.
     * This method can be invoked with language alone, or a specific
     * language variant (full), or with a user-defined variant or any
     * other code accepted by the iContext(String).
     */
    public void setIContext(String lang) {
        iContext tmp = new iContext(lang);
        if(!tmp.matches(ic)) {
            dirty = true;
        }
        // The new context is always stored, but the session is marked dirty only when it differs
        // from the old one.
        ic = tmp;
    }

    /**
     * Gets the name this Session was started with.
     */
    public String getName()
    {
        return (name);
    }

    /**
     * Gets the unique ID assigned to this Session.
     */
    public String getSessionID()
    {
        return (ssnid);
    }

    /**
     * Gets the age of a Session in milliseconds.
     */
    public long getAge()
    {
        return (System.currentTimeMillis() - start.getTime());
    }

    /**
     * Gets the time a Session started (when created).
     * A Session's "age" is this subtracted from <code>currentTimeMillis()</code>
     */
    public Date getStart()
    {
        return (start);
    }

    /**
     * Sets the time a Session started.
     */
    public void setStart(Date val)
    {
        start = val;
    }

    /**
     * Gets the user the Session runs under (as).
     */
    public User getUser()
    {
        return (user);
    }

    /**
     * Sets the user this Session runs under (as).
     */
    public void setUser(User user) {

        // No point in flagging the session as modified if `user` is the same
        if (this.user == null || (user != null && !user.getName().equalsIgnoreCase(this.user.getName()) )) {
            this.user = user;
            dirty = true;
        }
    }

    /**
     * Gets the date and time of the last call this session handled.
     * This is a java <code>long</code> (calling <code>getTime()</code>
     * on <code>Date</code> does the same.
     */
    public long getLast()
    {
        return (lastCall);
    }

    /**
     * Sets the last activity (see <code>getLast()</code>).
     */
    public void setLast(long val)
    {
        // Changing the last-call time does not mark the session dirty, so idle-time bookkeeping
        // alone never forces a cluster save.
        if(val != lastCall)
            lastCall = val;
    }

    /**
     * Gets the idle timeout budget for this Session in milliseconds.
     */
    public long getTimeout()
    {
        return (timeout);
    }

    /**
     * Determines if this session has expired due to idle time.
     *
     * @return boolean true if the Session has expired, false otherwise.
     */
    public boolean hasExpired() {
      long last = getLast();
      long tmout = getTimeout();
      // A timeout of 0 or less never expires. Otherwise the session expires once the idle time
      // reaches the budget exactly: with timeout 20000 and 20000 ms idle, this returns true.
      return tmout > 0 && System.currentTimeMillis() - last >= tmout;
    }

    /**
     * Sets the idle timeout budget for this Session.
     * If the timeout value is 0 or less, the session is never timed out
     * by an idle time out.
     */
    public void setTimeout(long tmout)
    {
        if(tmout != timeout)
            dirty = true;
        timeout = tmout;
    }

    /**
     * Gets the number of calls handled in this Session (sequence).
     */
    public int getCalls()
    {
        return (calls);
    }

    /**
     * Sets the number of calls handled in this Session (sequence).
     */
    public void setCalls(int val)
    {
        if(calls != val)
            calls = val;
    }

    public boolean isStateful() {
        return this.isStateful;
    }

    public boolean isDiagnostic() {
        return isDiagnostic;
    }

    public void setStateful(boolean stateful) {
        this.isStateful = stateful;
    }

    public void setDiagnostic(boolean diagnostic) {
        this.isDiagnostic = diagnostic;
    }

    public boolean isInSharedCache() {
        return inSharedCache;
    }

    public void setInSharedCache(boolean shared) {
        this.inSharedCache = shared;
    }

    public boolean isUsingLicenseSeat() {
        return isUsingLicenseSeat;
    }

    public void setUsingLicenseSeat(boolean isUsingLicenseSeat) {
        this.isUsingLicenseSeat = isUsingLicenseSeat;
    }

    /**
     * Increments call count and records the time this session handled
     * the registered call.
     */
    public void update() {
        calls++;
        long now = System.currentTimeMillis();
        lastCall = now;
        // Per-call activity normally leaves the session clean. In a cluster it becomes modified
        // only after the next update time, and save() then resets that time.
        if(clusterAware && now > clusterUpdate)
            setModified();
    }

    /**
     * Return a clone of the session; nested Session and Values entries are cloned too.
     */
    @Override
    public synchronized Object clone()
    {
        // A new Session has fresh cluster and dirty state, and its allowRedir, version, fate and
        // keep flags are at their defaults; only the fields assigned below carry over.
        Session copy = new Session(name);
        Object o;

        Enumeration e = keys();
        while(e.hasMoreElements())
            {
            String k = (String) e.nextElement();
            o = get(k);
            // Nested Session and Values entries are cloned so that changes in the copy do not
            // reach this session. Other values are shared by reference.
            if(o instanceof Session)
                copy.put(k,((Session) o).clone());
            else if(o instanceof Values)
                copy.put(k,((Values) o).clone());
            else
                copy.put(k,o);
            }

        // Now copy also the other instance data
        copy.ssnid = ssnid;
        copy.start = start;
        copy.user = user;
        copy.lastCall = lastCall;
        copy.timeout = timeout;
        copy.calls = calls;
        copy.ic = ic;
        copy.jaasSubject = jaasSubject;

        return(copy);
    }

    public final boolean isKeepSession() {
        return keepSession;
    }

    /**
     * Specifies that this instance should be preserved.
     */
    public final void setKeepSession() {
        this.keepSession = true;
    }

    public final void setKeepSession(boolean keepSession) {
        this.keepSession = keepSession;
    }

    public final boolean isNewSession() {
        // Only a session created for this request counts as new. FATE_RESTORED is not new, even
        // though its ID was missing from the cache.
        return (this.sessionFate == Session.FATE_NEW_NO_SID || this.sessionFate == Session.FATE_NEW_BAD_SID);
    }

    public final boolean badSidPresented() {
        // This is true whenever the client's ID was not found in the cache, whether a session was
        // then restored or a new one created.
        return (this.sessionFate == Session.FATE_NEW_BAD_SID || this.sessionFate == Session.FATE_RESTORED);
    }
    public final boolean isRestoredSession() {
        return (this.sessionFate == Session.FATE_RESTORED);
    }

    public int getSessionFate() {
        return sessionFate;
    }

    public void setTriggerSessionType(TriggerSessionType type)
    {
        this.triggerSessionType = type;
    }

    public TriggerSessionType getTriggerSessionType()
    {
        return this.triggerSessionType;
    }

    public void setSessionFate(int fate) {
        this.sessionFate = fate;
    }


    /**
     * Pretty String output of this Session's contents.
     * Returns an empty string if building the output fails.
     */
    @Override
    public String toString() {
        String buff;
        try {
            buff = "Name: " + name + " ID: " + ssnid + " Date: " + start + " User: " +
                   (user != null ? user.toString() : "<none>") + " lastCall: " + lastCall +
                   " timeout: " + timeout + " Calls: " + calls + " iContext(Locale): "+ic.getRfc3066()+
                   "Values: " + super.toString()+ " Session fate: "+getSessionFate();
        }
        catch(Exception e){
            // Any failure while building the text, such as a null ic or start, yields an empty
            // string instead of propagating.
            buff = "";
        }
        return (buff);
    }



    /**
     * Adds an element. This will flag the session to be updated.
     */
    @Override
    public synchronized Object put(Object value)
    {
        dirty=true;
        return(super.put(value));
    }

    /**
     * Assign an element to the given key. This will flag the session to be
     * updated.
     */
    @Override
    public synchronized Object put(String k, Object value)
    {
        dirty = true;
        return (super.put(k, value));
    }

    /**
     * This stores the entry without raising the dirty flag, so the change is not pushed by save()
     * unless something else marks the session modified.
     */
    public synchronized Object putClean(String k, Object value)
    {
        return (super.put(k, value));
    }

    /**
     * Assign an int to the given key. This will flag the session to be updated.
     */
    @Override
    public Object put(String key, int value)
    {
        dirty = true;
        return (super.put(key, value));
    }

    /**
     * Assign a long to the given key. This will flag the session to be updated.
     */
    @Override
    public Object put(String key, long value)
    {
        dirty = true;
        return (super.put(key, value));
    }

    /**
     * Removes the value associated with the given key. This will flag the
     * session to be updated.
     */
    @Override
    public synchronized Object remove(String key)
    {
        dirty = true;
        return (super.remove(key));
    }

    /**
     * Rename a key.  This will flag the session to be updated.
     */
    @Override
    public synchronized void renameKey(String oldKey, String newKey)
    {
        dirty = true;
        super.renameKey(oldKey, newKey);
    }

    /**
     * Copy all the fields in the given Values. This will flag the session to be
     * updated.
     */
    @Override
    public Values copyFrom(Values v)
    {
        dirty = true;
        return(super.copyFrom(v));
    }

    /**
     * Copy all the fields in the given Hashtable. This will flag the session to
     * be updated.
     */
    @Override
    public Values copyFrom(Hashtable v)
    {
        dirty = true;
        return(super.copyFrom(v));
    }

    /**
     * Force the client to reauthenticate over an SSL connection.
     */
    protected void requestReauthentication() throws IOException
    {
        // If the call happened within a reverse-invocation, we don't do
        // anything.
        if (fromReverseInvoke)
            return;

        boolean closeSocket = false;

        // The socket is closed only for SSL connections when the close property is enabled. With
        // clientAuth "require" it always closes; with "request" it closes only when the session
        // user is not the default user, compared by identity.
        if (socket != null &&
            socket instanceof SSLSocket &&
            preemptivelyCloseSocket &&
            ("require".equals(clientAuth) ||
             "request".equals(clientAuth) && UserManager.getDefaultUser() != getUser()))
        {
              closeSocket = true;
        }

        // Mark the current invocation so that its socket gets closed
        if( closeSocket) {
             // The socket is not closed here. The current invocation state is flagged instead, and
             // nothing happens when no state is bound to this thread.
             InvokeState state = InvokeState.getCurrentState();
             if ( state != null ) {
                 state.setCloseSocket(true);
             }
        }
    }

    public boolean shouldSocketConnectionBeClosed()
    {
        // This uses the same clientAuth test as requestReauthentication but ignores
        // preemptivelyCloseSocket and fromReverseInvoke.
        if (socket != null &&
            socket instanceof SSLSocket &&
            ("require".equals(clientAuth) ||
             "request".equals(clientAuth) && UserManager.getDefaultUser() != getUser()))
        {
            return true;
        }
        return false;
    }

    /**
     *  Server SPI API
     */
    public synchronized void clearModified()
    {
        dirty = false;
    }

    public synchronized boolean isModified()
    {
        return dirty;
    }

    public synchronized void setModified()
    {
        dirty = true;
    }

    /**
     * Calls StateManager to save a modified session in a cluster and
     * clears the session modified flag
     */
    public synchronized void save()
    {
        // This does nothing unless the server is cluster-aware and the session is modified. After
        // writing, it schedules the next forced update and clears the flag.
        if (clusterAware && isModified()) {
            StateManager.saveContext(this);
            setNextClusterUpdate();
            clearModified();
        }
    }

    /**
     * Test session for more current session version than this one
     */
    public boolean isMoreCurrent(Session oldsession)
    {
        // Strictly greater: an equal version is not more current.
        return (this.version > oldsession.getVersion());
    }

    /**
     * Get version of session
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Sets the version of session
     */
    public void setVersion(int vers)
    {
        version = vers;
    }

    /**
     * increment version by 1
     */
    public synchronized void incrVersion()
    {
        version += 1;
    }

    public boolean getRestored()
    {
        return restored;
    }

   public void setRestored(boolean isRestored)
    {
        restored = isRestored;
    }


    /**
     * Get and set the allowRedir level.
     */
    public int getAllowRedir() {
        return allowRedir;
    }
    public void setAllowRedir(int level) {
        allowRedir = level;
        // Level 1 clears the sticky attribute with putClean, so removing it does not by itself
        // mark the session modified.
        if (level == 1) {
            // get rid of sticky session attribute
            putClean("$CMSTICKY", null);
        }
    }
    public void setAllowRedir(boolean allow) {
        // True maps to full stickiness (2) and false to 0; level 1 cannot be set through this
        // overload.
        allowRedir = (allow?2:0);
    }


    /**
     * Helper method that returns a boolean indicating whether the socket that
     * initiated the current session is a SSL socket or not. A value of "true"
     * does not imply that the REQUEST was received over an SSL connection -- it
     * implies that the server had a one to one mapping between a SSL socket and
     * the current session.
     */
    public boolean usingSSL()
    {
        return (socket instanceof SSLSocket);
    }

    /**
     * Records whether this session's most recent authentiction attempt passed or failed.
     */
    public void setLastAuthFailed(boolean flag)
    {
        lastAuthFailed = flag;
    }

     /**
     * Returns whether this session's most recent authentiction attempt passed or failed.
     */
    public boolean lastAuthFailed()
    {
        return lastAuthFailed;
    }

    /**
     * Sets the Jaas Subject for this session.
     */
    public void setJaasSubject(Subject subject)
    {
        jaasSubject = subject;
    }

    /**
     * Returns the Jaas Subject for this session.
     * If a jaasSubject for this session does not yet exist, it creates a new
     * one.
     */
    public Subject getJaasSubject()
    {
        // No subject is created while the session has no user; in that case the method returns
        // null.
        if (jaasSubject == null && getUser() != null)
            jaasSubject = AuthenticationManager.createJaasSubject(getUser());
        return jaasSubject;
    }

    /**
     * Returns the Jaas Subject for this session.
     * If a jaasSubject for this session does not yet exist, it creates a new
     * one iff param 'shouldCreate' is true.
     */
    public Subject getJaasSubject(boolean shouldCreate)
    {
        if (jaasSubject == null
                && getUser() != null && shouldCreate) {
            jaasSubject = AuthenticationManager.createJaasSubject(getUser());
        }
        return jaasSubject;
    }

    /**
     * Saves the authorization info.
     */
    public void setAuthorizationData(String authData)
    {
        authorizationData = authData;
    }

    /**
     * Returns the authorization info.
     */
    public String getAuthorizationData()
    {
        return authorizationData;
    }


    /**
     * Invoke the service the specified NSName, with the given Values
     */
    public Values invoke(User user, NSName svcName, Values in) throws Exception
    {
        SessionInvoke t  = new SessionInvoke(this, user, svcName, in, false);
        return invoke(t);
    }

    public Values invoke(SessionInvoke t) throws Exception
    {
        // The lock on t is held from launch until wait() releases it, so run()'s notify cannot
        // fire before this thread waits.
        synchronized(t) //Synchronize the service invocation
        {
            ThreadManager.runTarget(t);
            //runTarget asynchronously launches t; its notify cannot
            //happen before we wait because we hold the lock on t.
            try
            {
                // There is no loop on a completion flag, so a spurious wakeup returns early with
                // out still null. An interrupt is logged rather than rethrown.
                t.wait();
            }
            catch(Exception e)
            {
                Server.logError(e);
            }
        }

        if (t.error != null)
        {
            throw t.error;
        }

        return (t.out);
    }

    /**
     * Invoke a service with the input values  under the context of the user of this session.
     * Returns null and interrupts the service thread if the service has not completed
     * within the given timeout.
     */
    public Values invoke(SessionInvoke t, long timeout) throws Exception
    {
        String serviceThreadName = null;

        synchronized(t) //Synchronize the service invocation
        {
            serviceThreadName = ThreadManager.runTarget(t);
            //runTarget asynchronously launches t; its notify cannot
            //happen before we wait because we hold the lock on t.
            try
            {
                // A timeout of 0 means wait with no limit, as Object.wait does.
                t.wait(timeout);
            }
            catch(Exception e)
            {
                Server.logError(e);
            }
        }

        // On timeout, the worker thread is interrupted and null is returned. A null return
        // therefore does not tell apart a timeout from a service that returned null output.
        if (t.serviceCompleted)
        {
            if (t.error != null)
            {
                throw t.error;
            }
            return (t.out);
        }
        else
        {
            ThreadManager.interrupt(serviceThreadName);
            return null;
        }

    }

    public void setFirstTimeUsed(boolean b) {
        firstTimeUsed = b;
    }

    public boolean isFirstTimeUsed() {
        return firstTimeUsed;
    }

    public boolean isFromReverseInvoke() {
        return fromReverseInvoke;
    }

    /**
     * When setting this to true, then it basically makes the session a system session.
     */
    public void setFromReverseInvoke(boolean flag) {
        fromReverseInvoke = flag;
    }

    public static HttpContext getHttpContext (boolean newContext, String name) {
        Session ssn = null;
        boolean  newlyCreatedSession = false;
        if (newContext == false)
        {
            ssn = InvokeState.getCurrentSession();
        }

        if (ssn == null)
        {
            // A new session is created when a fresh context is requested or none is bound to the
            // thread. The context then reports itself as newly created.
            ssn = StateManager.createContext(name);
            newlyCreatedSession = true;
        }
        HttpContext ctx = null;
        //Synchronize on the Session so that concurrent threads do not
        //each create and store their own context object.
        synchronized (ssn)
        {
            ctx = (HttpContext)ssn.get("http-ctx");
            if (ctx == null)
            {
                ctx = new HttpContext();
            }
            else
            {
                //IMPORTANT. The shared object in the cache CANNOT be changed. It must be copied
                ctx = ctx.getClone();
            }
            // The put marks the session dirty on every call, so each caller's copy replaces the
            // stored context.
            ssn.put ("http-ctx",  ctx);
        }//sync thread
        ctx.setNewlyCreatedSession(newlyCreatedSession);


        return ctx;
    }

    /**
     * Sets idle timeout for the given client session
     * using the value from <code>watt.net.http.clientSession.idleTimeout</code>
     * configuration property.
     * If no session is given, the current session is taken and affected.
     * @param session a client session that will be short-lived
     */
    public static void setIdleTimeoutForHttpClientSession(Session session) {

        if (session == null) {
            session = InvokeState.getCurrentSession();
        }
        if (session == null) {
            return;
        }

        // set session timeout for this short-lived client session
        // so that server may terminate idle sessions
        int idleTimeout = Config.getIntProperty(20000, "watt.net.http.clientSession.idleTimeout");
        // A property value of 0 or less leaves the session's timeout unchanged. The last-call time
        // is reset first so the new budget counts from now.
        if (idleTimeout > 0) {
            session.setLast(System.currentTimeMillis());
            session.setTimeout(idleTimeout);
        }
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    public String getSsoLoginURL() {
        return ssoLoginURL;
    }

    public void setSsoLoginURL(String ssoLoginURL) {
        this.ssoLoginURL = ssoLoginURL;
    }

    public boolean getNeedsTotpVerification()
    {
        return needsTotpVerification;
    }

    public void setNeedsTotpVerification(boolean needsVerification)
    {
        needsTotpVerification = needsVerification;
    }


    public String getSsoLoginUrlId() {
        return ssoLoginUrlId;
    }

    public void setSsoLoginUrlId(String ssoLoginUrlId) {
        this.ssoLoginUrlId = ssoLoginUrlId;
    }

    public void setIdTokenClaims(IData idTokenClaims) {
        this.idTokenClaims = idTokenClaims;
    }

    public IData getIdTokenClaims() {
        return idTokenClaims;
    }

    public void setUserInfoTokenClaims(IData userInfoTokenClaims) {
        this.userInfoTokenClaims = userInfoTokenClaims;
    }

    public IData getUserInfoTokenClaims() {
        return userInfoTokenClaims;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

}
