/*
 * Runs Integration Server services for callers who authenticate with a user name and password, a
 * certificate chain, or a per-user instance token issued here. Callers use it in one of two ways.
 * The one-shot invoke overloads authenticate into a new session, run the service, then delete that
 * session and restore the calling thread's earlier InvokeState, session and user. Alternatively, a
 * caller calls authenticate to get a session id, passes it to invoke(sessionId, ...) as many times
 * as needed, and ends with removeSession. instanceTokenCache is static, so tokens from
 * getInstanceToken are shared by every instance, and checkCredentials accepts them in place of a
 * password.
 */
package com.talrero.is.jmx.core.impl;

import com.talrero.is.jmx.core.Service;
import com.talrero.is.jmx.core.exceptions.InvalidCredentialsException;
import com.talrero.is.jmx.core.exceptions.InvalidSessionException;
import com.talrero.is.jmx.core.exceptions.ServiceException;
import com.talrero.is.jmx.core.exceptions.UserNotFoundException;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.text.UUID;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServiceImpl implements Service
  {

    private static final Logger LOG = LogManager.getLogger(ServiceImpl.class);

    /**
     * Client name used for a new session context when the caller supplies a null or empty name.
     */
    private static final String DEFAULT_CLIENT_NAME = "internal connection";

    /**
     * Evaluates to "internal connection (cert auth)"; used when certificate authentication is
     * called without a client name.
     */
    private static final String DEFAULT_CLIENT_NAME_SSL = new StringBuilder(DEFAULT_CLIENT_NAME).append(" (cert auth)")
        .toString();

    /**
     * Maps a user name to its instance token. Nothing in this class removes an entry, so a token
     * stays the same for the life of the class.
     */
    private static ConcurrentHashMap<String, char[]> instanceTokenCache = new ConcurrentHashMap<String, char[]>();

    @Override
    public IData invoke(final String username, final char[] password, final String serviceName, final IData input)
        throws ServiceException
      {
        // A null chain sends authenticateAndInvoke down the user name and password branch.
        return authenticateAndInvoke(username, password, null, serviceName, input);
      }

    @Override
    public IData invoke(final X509Certificate[] chain, final String serviceName, final IData input)
        throws ServiceException
      {
        return authenticateAndInvoke(null, null, chain, serviceName, input);
      }

    private IData authenticateAndInvoke(String username, char[] password, X509Certificate[] chain,
        final String serviceName, final IData input) throws ServiceException
      {
        // May block while the server reports itself as still starting, so requests made during
        // startup wait instead of failing.
        checkStatus();
        if (isISShuttingDown())
          {
            throw new IllegalStateException("Integration Server is shutting down so request cannot be handled.");
          }

        String sessionId = null;
        // The calling thread's context is captured before authenticate replaces it, so the finally
        // block can put it back.
        InvokeState previousState = InvokeState.getCurrentState();
        Session previousSession = InvokeState.getCurrentSession();
        User previousUser = InvokeState.getCurrentUser();

        try
          {
            // A non-null but empty chain still takes this branch; the private authenticate then
            // sees no certificates and no user name, so it falls back to the default user.
            if (chain != null)
              {
                sessionId = authenticate(chain);
              }
            else
              {
                sessionId = authenticate(username, password);
              }

            // Looks the new session up again by id and runs the service as its user.
            return this.invoke(sessionId, serviceName, input);
          }
        catch (Exception e)
          {
            // Every failure is wrapped in a new ServiceException, including ServiceExceptions
            // thrown by the calls above.
            throw new ServiceException(e);
          }
        finally
          {
            // The id is null when authentication failed, so there is then no session here to
            // delete.
            if (sessionId != null)
              {
                cleanup(sessionId);
              }
            // The previous user is restored only when a previous state existed; the previous
            // session is restored independently of both.
            if (previousState != null)
              {
                InvokeState.setCurrentState(previousState);
                if (previousUser != null)
                  {
                    InvokeState.setCurrentUser(previousUser);
                  }
              }
            if (previousSession != null)
              {
                InvokeState.setCurrentSession(previousSession);
              }
          }
      }

    /**
     * Resolves the session by id and binds it and its user to the current thread before running
     * the service, so the service runs under that user's identity. A server AccessException
     * becomes this module's AccessException, and any other failure is wrapped in ServiceException.
     */
    @Override
    public IData invoke(final String sessionId, final String serviceName, final IData input) throws ServiceException
      {
        checkStatus();
        try
          {
            if (!isISRunning())
              throw new IllegalStateException("Integration Server is not running");
            if (isISShuttingDown())
              throw new IllegalStateException("Integration Server is shutting down so request cannot be handled.");
            // A missing or empty name is rejected before any session is touched.
            if (serviceName == null || serviceName.length() == 0)
              {
                throw new ServiceException(
                    new IllegalArgumentException("Required parameter 'serviceName' is not supplied."));
              }

            createInvokeState();
            // Throws InvalidSessionException for an unknown or expired id; update() is called on
            // each successful lookup.
            Session session = getSession(sessionId);
            InvokeState.setCurrentSession(session);
            InvokeState.setCurrentUser(session.getUser());

            // The service name is parsed into a namespace name, and the output is read from the
            // returned ServiceThread.
            ServiceThread st = com.wm.app.b2b.server.Service.doThreadInvoke(NSName.create(serviceName), input);
            IData output = st.getIData();
            return output;
          }
        catch (AccessException e)
          {
            throw new com.talrero.is.jmx.core.exceptions.AccessException(e);
          }
        catch (Exception e)
          {
            throw new ServiceException(e);
          }
      }

    @Override
    public String authenticate(final String username, final char[] password) throws ServiceException
      {
        // Uses the plain default client name, because no certificate is involved.
        return authenticate(username, password, null, DEFAULT_CLIENT_NAME);
      }

    @Override
    public String authenticate(final String username, final char[] password, final String clientName)
        throws ServiceException
      {
        return authenticate(username, password, null, clientName);
      }

    @Override
    public String authenticate(final X509Certificate[] certChain) throws ServiceException
      {
        // Certificate logins without a client name are labelled with the "(cert auth)" default.
        return authenticate(null, null, certChain, DEFAULT_CLIENT_NAME_SSL);
      }

    @Override
    public String authenticate(final X509Certificate[] certChain, final String clientName) throws ServiceException
      {
        return authenticate(null, null, certChain, clientName);
      }

    /**
     * Deletes the session context for the id; any failure comes back as ServiceException.
     */
    @Override
    public void removeSession(final String sessionId) throws ServiceException
      {
        try
          {
            deleteSession(sessionId);
          }
        catch (Exception e)
          {
            throw new ServiceException(e);
          }
      }

    /**
     * Picks a credential source in a fixed order: a non-empty certificate chain, then a user name
     * and password, then the default user. A password is first compared with the instance token
     * and only then passed to server authentication. The new session context is created before
     * authentication, then given the user and bound to the current thread; its id is returned.
     */
    private String authenticate(final String username, final char[] password, final X509Certificate[] certChain,
        String clientName) throws ServiceException
      {
        checkStatus();
        if (!isISRunning())
          throw new IllegalStateException("Integration Server is not running");
        if (isISShuttingDown())
          throw new IllegalStateException("Integration Server is shutting down so request cannot be handled.");

        User user = null;
        try
          {
            createInvokeState();
            SessionManager sessMgr = getSessionManager();
            // Also applied to the public overloads, so every session gets a non-empty client name.
            if (clientName == null || clientName.length() == 0)
              {
                clientName = DEFAULT_CLIENT_NAME;
              }

            Session session = sessMgr.createContext(clientName);

            if (certChain != null && certChain.length > 0)
              {
                user = AuthenticationManager.authenticate(ISCredentials.create(certChain), session, null);
              }
            else if (username != null && password != null)
              {
                // A matching instance token skips server authentication; a mismatch returns null
                // so the password is tried normally.
                user = checkCredentials(username, password);
                if (user == null)
                  user = AuthenticationManager.authenticate(ISCredentials.create(username, password), session, null);
              }
            else
              {
                // With neither a certificate nor both user name and password, the session runs as
                // the server's default user.
                user = UserManager.getDefaultUser();
              }

            if (user == null)
              throw new InvalidCredentialsException(AccessExceptionBundle.class,
                  AccessExceptionBundle.INVALID_CREDENTIALS, "");

            // Storing the user on the session is what lets a later invoke by session id run as
            // this user.
            session.setUser(user);
            InvokeState.setCurrentSession(session);
            InvokeState.setCurrentUser(user);
            return session.getSessionID();
          }
        catch (AccessException ae)
          {
            throw new com.talrero.is.jmx.core.exceptions.AccessException(ae);
          }
        catch (Exception e)
          {
            throw new ServiceException(e);
          }
      }

    /**
     * Looks up a live session, refreshing it with update() before returning it.
     */
    private static Session getSession(final String ssnid) throws InvalidSessionException,
        com.talrero.is.jmx.core.exceptions.AccessException
      {
        SessionManager sessMgr = getSessionManager();
        Session session = sessMgr.getSession(ssnid);
        if (session == null)
          throw new InvalidSessionException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_SESSION_ID, "");
        session.update();
        return session;
      }

    /**
     * Deletes the session and gives the thread a fresh InvokeState. Failures inside the try are
     * swallowed, but the shutdown check before it throws to the caller.
     */
    private void cleanup(final String sessionId)
      {
        if (isISShuttingDown())
          throw new IllegalStateException("Integration Server is shutting down so request cannot be handled.");
        try
          {
            deleteSession(sessionId);
            // The fresh state is replaced again in authenticateAndInvoke's finally block when the
            // caller had a previous state.
            clearInvokeState();
          }
        catch (Exception e)
          {
            // ignore
          }
      }

    private static void deleteSession(final String ssnid) throws Exception
      {
        SessionManager sessMgr = getSessionManager();
        sessMgr.deleteContext(ssnid);
      }

    /**
     * Returns true at once when the server is running. Otherwise it reads the "sag.is.status"
     * system property: "starting" blocks until startup completes and returns true, "started"
     * returns true, and anything else, including null, returns false.
     */
    private static boolean checkStatus()
      {
        if (isISRunning())
          {
            // Integration Server is running, return true now.
            return true;
          }
        String isStatus = System.getProperty("sag.is.status");
        if (isStatus != null && isStatus.equals("starting"))
          {
            LOG.debug(getMessage("Found status of Starting so waiting for IS to Start"));
            waitForISToStart();
            LOG.debug(getMessage("IS finished starting up so letting the thread continue"));
            return true;
          }
        else if ("started".equals(isStatus))
          {
            // IS reports itself as started.
            return true;
          }
        return false;
      }

    /**
     * Prefixes a log message with the thread id, e.g. "OSGI-ISSvcImpl>>> (tid=42) msg".
     */
    private static String getMessage(String msg)
      {
        StringBuilder sb = new StringBuilder();
        sb.append("OSGI-ISSvcImpl>>> (tid=");
        sb.append(Thread.currentThread().getId());
        sb.append(") ");
        sb.append(msg);

        return sb.toString();
      }

    public static void waitForISToStart()
      {
        Server.waitForStartup();
      }

    public static boolean isISRunning()
      {
        return Server.isRunning();
      }

    public static boolean isISShuttingDown()
      {
        return Server.isShuttingDown();
      }

    /**
     * Returns the user only when the password's characters equal the token cached for that name.
     * It returns null when no token has been issued or the characters differ. If the token matches
     * but the user is not defined on the server, it throws UserNotFoundException instead.
     */
    private User checkCredentials(final String username, final char[] password) throws ServiceException
      {
        char[] id = instanceTokenCache.get(username);
        if (id != null && Arrays.equals(id, password))
          {
            User u = UserManager.getUser(username);
            if (u == null)
              throw new UserNotFoundException(new StringBuilder().append("User ").append(username)
                  .append(" is not defined in Integration Server").toString());

            return u;
          }
        else
          {
            return null;
          }
      }

    /**
     * Returns the thread's current InvokeState, or a new one that is not installed on the thread.
     */
    private static InvokeState createInvokeState()
      {
        InvokeState state = InvokeState.getCurrentState();
        if (state == null)
          {
            state = new InvokeState();
          }
        return state;
      }

    private static void clearInvokeState()
      {
        InvokeState.setCurrentState(new InvokeState());
      }

    /**
     * Any failure creating the session manager is rethrown as this module's AccessException.
     */
    private static SessionManager getSessionManager() throws com.talrero.is.jmx.core.exceptions.AccessException
      {
        SessionManager sessMgr = null;
        try
          {
            sessMgr = SessionManager.create();
            return sessMgr;
          }
        catch (Exception e)
          {
            throw new com.talrero.is.jmx.core.exceptions.AccessException(e);
          }
      }

    /**
     * Returns null for a null or blank name; otherwise returns the same token for a given name on
     * every call. When two threads race, putIfAbsent keeps the first stored UUID and the other
     * thread's UUID is discarded, so both callers get the same token. Keys are the untrimmed name,
     * so "admin" and " admin" get different tokens.
     */
    @Override
    public char[] getInstanceToken(String username)
      {

        if (username == null || username.trim().equals(""))
          return null;

        char[] id = instanceTokenCache.get(username);
        if (id == null)
          {
            id = UUID.generate().toCharArray();
            char[] id2 = instanceTokenCache.putIfAbsent(username, id);
            if (id2 != null)
              {
                // someone else computed the token for username
                id = id2;
              }
          }

        return id;
      }

  }
