package com.wm.app.b2b.server;

import com.talrero.is.oauth.ClaimsLoginException;
import com.talrero.is.oauth.OAuthLoginException;
import com.talrero.sin.common.jaas.login.WebmethodsCallbackHandler;
import com.talrero.sin.common.jaas.principals.WebmethodsGroupPrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsRolePrincipal;
import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;
import com.talrero.sin.common.jaas.util.WebmethodsUtils;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.ISUserPrincipal;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.app.b2b.server.auth.jaas.SystemClaimSet;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.security.auth.ModuleFactory;
import com.wm.security.auth.Token;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.net.Socket;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.ws.security.CustomTokenPrincipal;
import org.ietf.jgss.GSSCredential;

/**
 * Static front end for server authentication. Depending on the useJAAS flag, credentials go either
 * through a JAAS LoginContext or through the native token scheme; the class also keeps the legacy
 * mechanism-to-factory table used by older extensions.
 */
public class AuthenticationManager
{
    public static final String IS_JAAS_CNF = "is_jaas.cnf";

    private static Hashtable<String, ModuleFactory> Factories;

    private static final String PRIMARY_FACTORY_NULL_MSG = "Primary factory cannot be null";
    private static final String SECONDARY_FACTORY_NULL_MSG = "Secondary factory cannot be null";

    //New Server Side JAAS Authentication
    public static final String USE_JAAS_PROPERTY = "watt.server.security.useJAAS";

	public static final boolean USE_JAAS_DEFAULT =  true;

    public static final String IS_TRANSPORT_LOGIN_CONTEXT = "IS_Transport";
    public static final String IS_MSG_LOGIN_CONTEXT = "WSS_Message_IS";
	public static SystemClaimSet systemClaimsSetResult = null;

    private static boolean useJAAS = USE_JAAS_DEFAULT;

    private static boolean isPAMused = false;
    private static String currentContext= IS_TRANSPORT_LOGIN_CONTEXT;
    private static final String secEventType = "AUTHENTICATION";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";
    
    private static ISJAASConfiguration isJaasConfig = null;

    /**
     * The static block runs init() before isJaasConfig is assigned, so the first init() passes
     * null to Configuration.setConfiguration. Later calls to init() pass the real instance.
     */
    static
    {
        init();
        isJaasConfig = ISJAASConfiguration.getInstance();
    }

    public static void init()
    {
        Factories = new Hashtable<String, ModuleFactory>();
        // The flag is read from server configuration once per init() call and falls back to true
        // when the property is absent.
        useJAAS = Config.getBooleanProperty(USE_JAAS_DEFAULT, USE_JAAS_PROPERTY);
        Configuration.setConfiguration(isJaasConfig);

        if (useJAAS) {
            // Relative path, so it resolves against the process working directory, e.g.
            // config/is_jaas.cnf on Unix.
            System.setProperty("java.security.auth.login.config", "config"+File.separator+IS_JAAS_CNF);
        }

        // Overwrites any configured realm list on every init() with this fixed set of context
        // names.
        Config.setProperty("watt.server.security.jaas.jaasRealms", IS_TRANSPORT_LOGIN_CONTEXT + ", PlatformManagement, WSS_Message_IS, WSS_Transport_IS, IS_KERBEROS_INBOUND, IS_KERBEROS_OUTBOUND, WSS_Transport_ProxyService");
    }


    /**
      * Authenticates a user, either through JAAS or through the native scheme.
      * <p>
      *
      * @param userCreds Credentials for the user to authenticate
      * @param session A session to use for authentication
      * @param protState Use the specified ProtocolState for authentication.
      * @return The user represented by the credentials, or null if the
      * native scheme gets no usable credentials.
      * @exception AccessException If authentication fails or access is denied
      */
    public static User authenticate(ISCredentials userCreds, Session session, ProtocolState protState) throws AccessException
    {
        // The JAAS branch never returns null; it either returns a user or throws. Only the native
        // branch can fall through to null.
        if (useJAAS)
        {
            return authenticate_JAAS(userCreds, session, protState, getCurrentContext());
        }
        else
        {
            Token token = null;
            // A certificate chain takes precedence over a user name when both are present.
            if(userCreds.getX509CertChain()!=null)
            {
                token = new X509Token(userCreds.getX509CertChain());
            }
            else if(userCreds.getUserName()!=null)
            {
                // The password is not checked for null here, so a user name supplied without a
                // password reaches String(char[]) with null.
                token = new BasicToken(userCreds.getUserName(),new String(userCreds.getPassword()));
            }

            //authenticate using native scheme
            if(token != null) return processToken_native(token);

        }
        return null; //No usable credentials were supplied
    }

    /**
      * <p>
      * Refreshes the JAAS configuration.
      * </p>
    */
    public static void refreshJaasConfig()
    {
        JournalLogger.logInfo(69, 12);
        isJaasConfig.refresh();
    }

    /**
      * Extract the GSSCredential object from the JAAS Subject (some Principal has a
      * reference to it).
      * @param subject
      * @return the extracted GSS Credential
      */
    @SuppressWarnings("unused")
	private static GSSCredential extractGSSCredentialFromSubject(Subject subject) throws LoginException
    {
        // Any principal type counts toward the non-empty check, not only CustomTokenPrincipal.
        Set<Principal> principals = subject.getPrincipals();
        if (principals.isEmpty())
        {
            JournalLogger.logError(9999, 12, "Expected at least one principal as a result of the test login, but nothing was found.");
            throw new LoginException("Expected at least one principal as a result of the test login, but nothing was found.");
        }

        GSSCredential delegatedCredential = null;
        // The collected type names are only built up; this method does not log or return them.
        StringBuilder availablePrincipalTypes = new StringBuilder();
        for (Iterator<Principal> iterator = principals.iterator(); iterator.hasNext();)
        {
            Principal cPrincipal = iterator.next();
            availablePrincipalTypes.append(cPrincipal.getClass().getName());
            if (iterator.hasNext())
                availablePrincipalTypes.append(',');
            // Neither CustomTokenPrincipal nor GSSCredential extend an
            // interface we know, so we have to do class comparisons
            if (cPrincipal instanceof CustomTokenPrincipal)
                delegatedCredential = (GSSCredential) ((CustomTokenPrincipal) cPrincipal).getTokenObject();
        }

        if (delegatedCredential == null) {
            return null;           // Empty GSS Credential
        }
        else {
        	return delegatedCredential;
        }
    }

    /**
      * Authenticates a user through the specified JAAS context.
      * <p>
      *
      * @param credentials Credentials for the user to authenticate
      * @param session A session to use for authentication
      * @param protState Use the specified ProtocolState for authentication.
      * @param jaasContext Use the specified Java Authentication and Authorization Services (JAAS) context.
      * @return The authenticated user
      * @exception AccessException If authentication fails, access is denied or the password is expired
      */
    public static User authenticate_JAAS(ISCredentials credentials, Session session, ProtocolState protState, String jaasContext) throws AccessException
    {
        AuthnResult authnResult = null;
        boolean logInFail = false;

        // The login modules are loaded through the server class loader. Every exit path below,
        // whether through the early throw or through the finally block, restores the caller's
        // loader when one was set.
        ClassLoader originalCL = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
        WebmethodsCallbackHandler handler = new WebmethodsCallbackHandler(credentials);
        Subject subject = new Subject();

        LoginContext lc;
        try
        {
            // Try to retrieve the JAAS LoginContext, re-trying to load it once if a failure occurs with the first attempt
            lc = getLoginContext(jaasContext, handler, subject);
        } catch (Throwable t) {
            JournalLogger.logCritical(14, 12, new String[]{jaasContext, t.getLocalizedMessage()});
            if (JournalLogger.isLogEnabled(12, 5))
            {
                JournalLogger.logDebugPlus(9998, 12, "Stack trace:\n" + Server.getErrorText(t));
            }
            if (originalCL != null)
            {
                Thread.currentThread().setContextClassLoader(originalCL);
            }
            throw new AccessException(t);
        }

        try
        {
            lc.login();
            // The subject returned by the context replaces the local one, so later group
            // extraction sees whatever the login modules populated.
            subject = lc.getSubject();

            if (session == null)
            {
                // Without an explicit session, the JAAS subject is attached to the session of the
                // current invoke, if any.
                session = InvokeState.getCurrentSession();
            }
            if (session != null)
            {
                session.setJaasSubject(subject);
            }
            authnResult = getAuthnResultFromSubject(subject);

            // Logout runs only after the result has been taken from the subject. If login throws,
            // logout is skipped.
            lc.logout();
        } catch (RuntimeException re) {
            Server.logError(re);
            JournalLogger.logCritical(14, 12, new String[]{System.getProperty("java.security.auth.login.config"), re.getLocalizedMessage(), Server.getErrorText(re)});
            throw new AccessException(re);
        } catch (LoginException le) {
	    // A claims login failure is treated as success. The claim set is returned as the user, and
	    // it is also parked in a static field so the finally block can audit it. That field is
	    // shared across threads.
	    if( le instanceof ClaimsLoginException ){
		systemClaimsSetResult = ((ClaimsLoginException)le).getSystemClaimsSet();
		return ((ClaimsLoginException)le).getSystemClaimsSet();
	    }

            logInFail = true;
            if (le instanceof OAuthLoginException) {
                if (protState != null) {
                    // For OAuth failures, the protocol state records the literal name access_token
                    // instead of a user name.
                    protState.setUserName("access_token");
                }
                throw new AccessException(le);
            }
            
            // Entertained only if the login exception's cause is a ClassNotFoundException
            Throwable cause = le.getCause();
            // The cause != null test is redundant, because instanceof is already false for null.
            if(cause instanceof ClassNotFoundException && cause != null) {
                JournalLogger.logCritical(12, 12, credentials.getUserName(),
                        le.getLocalizedMessage());
                Server.logError(le);
            }
            // When there is no user name, the failure is only remembered through logInFail and
            // authnResult staying null. Either way the request later fails as invalid credentials.
            if(credentials != null && credentials.getUserName() != null) {
                JournalLogger.logWarning(12, 12, credentials.getUserName(),
                        le.getLocalizedMessage());
                authnResult = null;
            }
        } catch (java.lang.Throwable t) {
            if (JournalLogger.isLogEnabled(12, 6))
            {
                Server.logError(t);
                JournalLogger.log(12, 12, 6, credentials.getUserName(), t.getLocalizedMessage());
            }
            authnResult = null;
        } finally {
            // The finally block also runs on the ClaimsLoginException return and on thrown
            // AccessExceptions, so the auditing below happens on those paths too.
            if (originalCL != null)
            {
                Thread.currentThread().setContextClassLoader(originalCL);
            }
		
		boolean logAnonymousRequest = Config.getBooleanProperty(false, "watt.server.securityLog.logAnonymousRequests");
		// Only a failed login that had credentials but no user name is logged as anonymous. In
		// that case the anonymous user's entry is written, and written twice when that user is
		// also a SystemClaimSet.
		if (logAnonymousRequest && logInFail && credentials != null && credentials.getUserName() == null) {
		    // log as an anonymous user

		    User u = UserManager.getUser(null);
		    if (u != null ) {
			if ( u.isEnabled() ) {
			    if ( u instanceof SystemClaimSet ){
				if ( AuditLogManager.isSecurityLogEnabled() ) {
				    if (protState != null ) {
					   // log user on the request thread
					   Object[] logVals = {((SystemClaimSet)u).getClaimSetName(), protState.getLocalPort() + " -> '" + protState.getHttpRequestUrl() + "'", protState.getRemoteAddr() };
					   AuditLogManager.securityLog(secEventType, "411", SUCCESS, logVals);
				    }
				}
			    }
			}

			if ( u.isEnabled() ) {
			     if ( AuditLogManager.isSecurityLogEnabled() ) {
				if (protState != null ) {
				    // log user on the request thread
				    Object[] logVals = {u.getSourceName(), protState.getLocalPort() + " -> '" + protState.getHttpRequestUrl() + "'", protState.getRemoteAddr() };
				    AuditLogManager.securityLog(secEventType, "411", SUCCESS, logVals);
				}
			    }
			}
		    }
		}

		// This audits the claim-set success stored above and then clears the static field. If
		// protState is null, the field is cleared without an entry.
		if( !logInFail && systemClaimsSetResult != null ){
		    if (protState != null) {
		        Object[] logVals = {systemClaimsSetResult.getClaimSetName(), protState.getLocalPort() + " -> '" + protState.getHttpRequestUrl() + "'", protState.getRemoteAddr() };
		        AuditLogManager.securityLog(secEventType, "411", SUCCESS, logVals);
		    }
		    systemClaimsSetResult = null;
		}
        }

        // A failed audit entry is written only when a user name was supplied. Without protState,
        // the target is taken from the current invoke's socket and service.
        if (authnResult == null)
        {
            // call to check if logging is enabled
            if ( AuditLogManager.isSecurityLogEnabled() ) {
               if (credentials != null && credentials.getUserName() != null) {
                  // log the failed attempt for the supplied user name
                  String username = credentials.getUserName();
                  String targetInfo = "";
                  String serverInfo = "";
                  if(protState != null) {
                     targetInfo = protState.getLocalPort() + " -> '" + protState.getHttpRequestUrl() + "'";
                     serverInfo = protState.getRemoteAddr();
                  }
                  else {
                     InvokeState invokeState = InvokeState.getCurrentState();
                     if (invokeState != null) {
                        Socket invokeStateSocket = invokeState.getSocket();
                        targetInfo = invokeStateSocket.getLocalPort() + " -> '" + invokeState.getService().getNSName().getFullName() + "'";
                        serverInfo = invokeStateSocket.getInetAddress().getHostAddress().toString();
                     }
                  }
                  Object[] logVals = {username, targetInfo, serverInfo};
                  AuditLogManager.securityLog(secEventType, "150", FAILURE, logVals);
               }
            }
            throw new AccessException(AccessExceptionBundle.class,   AccessExceptionBundle.INVALID_CREDENTIALS, "");
        }

        User user = authnResult.getAuthenticatedUser();

        // Falls back to a lookup by id when login modules supplied only a name, e.g. the minimal
        // AuthnResult built in getAuthnResultFromSubject.
        if ((user == null) && (!Strings.isEmpty(authnResult.getUserId())))
            user = UserManager.getUser(authnResult.getUserId());

        // Reject users whose password has expired
        if (user != null && PasswordExpiryManager.getInstance().isPasswordExpiredForUser(user.getName()))
            throw new PasswordExpiredException(AccessExceptionBundle.class, AccessExceptionBundle.PASSWORD_EXPIRED, "");

        if (user != null && user.isEnabled())
        {
            //Add list of groups from the returned subject
            addGroupsFromSubject(subject, user);

            JournalLogger.log(9, 12, 6, user.getSourceName());
            if ( AuditLogManager.isSecurityLogEnabled() ) {
               if (protState != null) {
                  // log user on the request thread
                  Object[] logVals = {user.getSourceName(), protState.getLocalPort() + " -> '" + protState.getHttpRequestUrl() + "'", protState.getRemoteAddr() };
                  AuditLogManager.securityLog(secEventType, "151", SUCCESS, logVals);
               }
            }
            return user;
        }
        else
        {
            // Record the user id in the protocol state.
            if(protState != null)
            {
                // The id is recorded before throwing, so callers can still report which user was
                // rejected.
                protState.setUserName(authnResult.getUserId());
            }

            // Unknown user and disabled user are told apart by exception type:
            // UserNotFoundException versus a plain AccessException.
            if (user == null)
            {
                JournalLogger.logCritical(22, 12, authnResult.getUserId());
                throw new UserNotFoundException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
            }

            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
        }
    }

    /**
      * Retrieve the JAAS LoginContext. If the LoginContext fails to be resolved when first attempted,
      * the JAAS configuration will be reset and this method will try loading the LoginContext once again.
      *
      * @param jaasContext Use the specified Java Authentication and Authorization Services (JAAS) context.
      * @param handler The CallbackHandler to use
      * @param subject The Subject to pass
      * @return LoginContext
      * @throws LoginException
      */
    private static LoginContext getLoginContext(String jaasContext, WebmethodsCallbackHandler handler, Subject subject) throws LoginException
    {
        LoginContext lc = null;
        boolean reset = false;
        // At most two attempts are made. The first failure reinstalls isJaasConfig as the global
        // JAAS configuration; the second failure is rethrown.
        while (true)
        {
            try
            {
                lc = new LoginContext(jaasContext, subject, handler, isJaasConfig);
                return lc;
            }
            catch (LoginException e)
            {
                if (!reset)
                {
                    // Try to reload the LoginContext once more in case of failure
                    JournalLogger.logDebugPlus(9999, 12, String.format("JAAS context %s failed to load due to exception %s. Resetting JAAS configuration before retrying once.", jaasContext, e.getMessage()));
                    Configuration.setConfiguration(isJaasConfig);
                    reset = true;
                    continue;
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    /**
      * Retrieves the authentication result found in the subject
      *
      * @return  The authentication result stored in the
      * ISUserPrincipals, or one built from the user principal name.
      * If there is none, returns null.
      */
    public static AuthnResult getAuthnResultFromSubject(Subject subject)
    {
        if (subject == null)
            return null;

        WebmethodsUserPrincipal[] principals = WebmethodsUtils.getWebmethodsUserPrincipals(subject);
        if (principals == null)
            return null;

        AuthnResult authnResult = null;
        String userName = null;
        // ISUserPrincipals carry an authentication result,
        // other user principals supply a qualified name
        for (WebmethodsUserPrincipal principal : principals)
        {
            if (principal instanceof ISUserPrincipal)
                authnResult = ((ISUserPrincipal) principal).getAuthnResult();
            else
                userName = principal.getQualifiedName();
        }

        /*
        * Provide some minimum object to work with so that password expiry and/or
        * ThreadContext association related functionality can work
        */
        if (authnResult == null && (!Strings.isEmpty(userName)))
            authnResult = new AuthnResult(userName);
        else if (authnResult != null && authnResult.getAuthenticatedUser() == null)
            authnResult.setUserId(userName);

        return authnResult;
    }

    /**
      * Retrieves the user found in the subject
      *
      * @param subject - Jaas subject.
      * @return  The user stored in the
      * ISUserPrincipals.  If there is none, returns null.
      */
    public static User getUserFromSubject(Subject subject)
    {
        if (subject == null)
            return null;

        WebmethodsUserPrincipal[] principals = WebmethodsUtils.getWebmethodsUserPrincipals(subject);

        //Return first user principal from the given set if any
        if (principals != null && principals.length > 0)
        {
            return getUserFromPrincipal(principals[0]);
        }

        return null;
    }

    private static User getUserFromPrincipal(WebmethodsUserPrincipal principal)
    {
        User user = null;
        if (principal instanceof ISUserPrincipal)
        {
            AuthnResult authnResult = ((ISUserPrincipal) principal).getAuthnResult();
            user = authnResult != null ? authnResult.getAuthenticatedUser() : null;
        }

        // Falls back to a lookup by principal name, which may also return null.
        if (user == null)
            return UserManager.getUser(principal.getName());

        return user;
    }

    /**
      * Add groups to the user.
      * <P>
      * It is valid to call this method, and will result in a no-op, when the specified
      * <code>subject</code> is null or contains no group or role principals.
      *
      * @param subject Subject that has already been populated
      * @param user User to add the groups to
      */
    public static void addGroupsFromSubject(Subject subject, User user)
    {
        // A null user with a non-empty subject throws NullPointerException.
        if (subject == null)
            return;

        WebmethodsGroupPrincipal[] groups = WebmethodsUtils.getWebmethodsGroupPrincipals(subject);
        if (groups != null && groups.length > 0)
        {
            for (WebmethodsGroupPrincipal group : groups)
            {
                // Each group or role principal becomes a CDSGroup added to the user; calling this
                // twice adds duplicates unless User.add prevents them.
                user.add(new CDSGroup(group.getQualifiedName(), group.getName(), "GROUP", "Authn", "Authn*"));
            }
        }

        WebmethodsRolePrincipal[] roles = WebmethodsUtils.getWebmethodsRolePrincipals(subject);
        if (roles != null && roles.length > 0)
        {
            for (WebmethodsRolePrincipal role : roles)
            {
                user.add(new CDSGroup(role.getQualifiedName(), role.getName(), "ROLE", "Authn", "Authn*"));
            }
        }
    }

    /**
      * Creates a jaas subject on the fly from the specified user.  If not
      * null, sets the name of the user principal to the name of the user
      * of the input user argument.
      *
      * @param user Use this user as the credentials
      * @return A jaas subject or null if <code>user</code> was null.
    */
    public static Subject createJaasSubject(User user)
    {
        Subject subject = null;
        if (user != null)
        {
            subject = new Subject();
            WebmethodsUserPrincipal userPrincipal = new WebmethodsUserPrincipal();
            userPrincipal.setAuthenticated(true);
            userPrincipal.setName(user.getName());
            subject.getPrincipals().add(userPrincipal);
        }
        return subject;
    }

    /**
      * Returns value of the <tt>useJAAS</tt> flag.
      *
      * @return Whether JAAS framework is being used.
      */
    public static boolean isJaasEnabled()
    {
        return useJAAS;
    }

    /**
      * Returns value of the <tt>isPAMused</tt> flag.
      *
      * @return Whether PAM is being used.
      */
    public static boolean isPAMused()
    {
        return isPAMused;
    }
    /**
      * Sets value of the <tt>isPAMused</tt> flag.
      *
      * @param isPAMused Boolean value.
      */
    public static void setPAMused(boolean isPAMused)
    {
        AuthenticationManager.isPAMused = isPAMused;
    }

    private static User processToken_native(Token token) throws AccessException
    {
        User user = null;
        AuthnResult authnResult = null;
        if (token instanceof BasicToken)
        {
              BasicToken bt = (BasicToken)token;
              String name = bt.getName();
            // Null name means no identity was supplied, so null is returned rather than throwing.
            if (name == null)
            {
                return null;
            }
            try
            {
                authnResult = UserManager.authenticateUser(name, bt.getPassword());
            }
            catch (LoginException e)
            {
                throw new AccessException(e);
            }
        }
        else if (token instanceof X509Token)
        {
            X509Token xt = (X509Token)token;
            X509Certificate[] chain = xt.getCertificateChain();
            // The user is mapped from the leaf certificate only, chain[0].
            if ((chain != null) && (chain.length > 0))
            {
                user = CertificateManager.getMapping(chain[0]);
            }
        }

        if (authnResult != null)
        {
            user = authnResult.getAuthenticatedUser();
        }

        if (user == null)
        {
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
        }

        // user is non-null here because of the throw above, so only the enabled flag decides the
        // outcome.
        if ((user != null) && user.isEnabled())
        {
            JournalLogger.log(2, 12, 9, user.getSourceName());
            return user;
        }
        else
        {
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
        }
    }

    public static String getCurrentContext()
    {
        return currentContext;
    }

    public static void setCurrentContext(String currentContext)
    {
        AuthenticationManager.currentContext = currentContext;
    }

    /**
      * Exposed the JournalLogger for use with extensions
      *
      * @param msg Message to Log
      */
    public static void logTrace(String msg)
    {
        JournalLogger.log(9999, 12, 8, msg);
    }

    /**
      * Authenticate a user based on a Token.  This method returns
      * a null value if an X509 token carries no certificates.
      * <p>
      * @param  token The token to authenticate.
      * @return  The user represented by the token.
      *
      * @exception AccessException If authentication fails or access is denied
      * @deprecated This method has been deprecated in
      * favor of {@link #authenticate(ISCredentials, Session, ProtocolState)}.
      *
      */
    @Deprecated
    public static User processToken(Token token)  throws AccessException
    {
        if (useJAAS)
        {
            ISCredentials credentials = new ISCredentials();

            // Other token types reach JAAS with empty credentials.
            if(token instanceof BasicToken)
            {
                credentials.setUserName(((BasicToken)token).getName());
                if(((BasicToken)token).getPassword() != null)
                    credentials.setPassword(((BasicToken)token).getPassword().toCharArray());
            }
            else if(token instanceof X509Token)
            {
                X509Certificate[] certs = ((X509Token)token).getCertificateChain();
                // An empty chain returns null only on the JAAS path. On the native path it throws
                // INVALID_CREDENTIALS.
                if(certs == null || certs.length == 0)
                    return null;
                credentials.setX509CertChain(certs);
            }

            // No protocol state is passed, so audit entries fall back to the current invoke state.
            return authenticate_JAAS(credentials, InvokeState.getCurrentSession(), null, getCurrentContext());
        }
        else //Old native scheme
        {
            return processToken_native(token);
        }
    }

    /**
     * Registers an authentication module factory with a particular
     * authentication mechanism.  Nothing is registered if the mechanism
     * or the factory is null.
     * @deprecated This method is deprecated as it is no longer needed
     * for working with the new JAAS framework. This
     * functionality is still available only for legacy extensions.
     *
     * @param mechanism authentication mechanism
     * @param factory module factory
     */
    @Deprecated
    public static void registerMechanism(String mechanism, ModuleFactory factory)
    {
        // Any successful registration permanently marks PAM as used; unregistering never clears
        // the flag.
        if(mechanism == null || factory == null)
            return;
        Factories.put(mechanism, factory);

        //Mark that a legacy authentication module has been registered
        setPAMused(true);
    }

    /**
      * Unregisters an authentication module factory with a particular
      * authentication mechanism.
      *
      * @param mechanism authentication mechanism
      * @deprecated This method is deprecated as it is no longer needed
      * for working with the new JAAS framework. This
      * functionality is still available only for legacy extensions.
      */
    @Deprecated
    public static void unregisterMechanism(String mechanism)
    {
        unregisterMechanism(mechanism, false);
    }

    /**
     * Unregisters an authentication module factory with a particular
     * authentication mechanism.  A glued factory is replaced by its
     * primary factory.  Any other factory is only removed when
     * <code>force</code> is true.
     *
     * @param mechanism authentication mechanism
     * @param force force module factory unregistration
     * @deprecated This method is deprecated as it is no longer needed
     * for working with the new JAAS framework. This
     * functionality is still available only for legacy extensions.
     */
    @Deprecated
    public static void unregisterMechanism(String mechanism, boolean force)
    {
        if(mechanism == null)
            return;

        // The entry is removed first and then put back, so there is a brief window in which the
        // mechanism is absent.
        ModuleFactory fac = Factories.remove(mechanism);
        if(fac == null)
            return;

        // If the existing module factory is a Glued Factory, then return
        // the primary factory to the hashtable, otherwise keep the factory
        // unless unregistration is forced.
        if(fac instanceof GlueFactory)
        {
            GlueFactory gf = (GlueFactory)fac;
            Factories.put(mechanism, gf.getPrimary());
        }
        else if(!force)
        {
            Factories.put(mechanism, fac);
        }
    }

    /**
     * Returns an authentication module based on valid mechanism.  The
     * module may be null if the mechanism is unknown.
     * @deprecated This method is deprecated as it is no longer needed
     * for working with the new JAAS framework. This
     * functionality is still available only for legacy extensions.
     * @param mechanism authentication mechanism
     * @return authentication module
     */
    @Deprecated
    public static com.wm.security.auth.Module getAuthenticationModule(String mechanism)
    {
        if(mechanism == null)
            return null;

        com.wm.security.auth.Module module = null;
        ModuleFactory factory = Factories.get(mechanism);
        if(factory != null)
            module = factory.getInstance();
        return module;
    }

    /**
     * Combines two factories under the primary's mechanism name. init() flattens nested glue so
     * that primary is always a non-glue factory.
     */
    @Deprecated
    static class GlueFactory implements ModuleFactory
    {
        ModuleFactory primary;
        ModuleFactory secondary;
        com.wm.security.auth.Module module;

        public GlueFactory(ModuleFactory primary, ModuleFactory secondary)
        {
            this.primary = primary;
            this.secondary = secondary;
            init();
        }

        public ModuleFactory getPrimary()
        {
            return primary;
        }

        @SuppressWarnings("unused")
		public void setPrimary(ModuleFactory fac)
        {
            primary = fac;
            init();
        }

        @SuppressWarnings("unused")
		public void setSecondary(ModuleFactory fac)
        {
            secondary = fac;
            init();
        }

        protected void init()
        {
            // Makes sure we keep the root primary factory instead
            // of doing a stack
            if(primary instanceof GlueFactory)
            {
                primary = ((GlueFactory)primary).getPrimary();
            }
            // The mechanism comes from a fresh primary instance. A null primary throws
            // NullPointerException here, before GlueModule's own argument checks run.
            module = new GlueModule(primary, secondary, primary.getInstance().getMechanism());
        }

        /**
         * Returns the same module instance on every call; it is rebuilt only when primary or
         * secondary changes.
         */
        public com.wm.security.auth.Module getInstance()
        {
            return module;
        }
    }

    @Deprecated
    static class GlueModule implements com.wm.security.auth.Module
    {
        ModuleFactory primary;
        ModuleFactory secondary;
        String mechanism;

        public GlueModule(ModuleFactory primary, ModuleFactory secondary, String mechanism)
        {
            if(primary == null)
                throw new IllegalArgumentException(PRIMARY_FACTORY_NULL_MSG);

            if(secondary == null)
                throw new IllegalArgumentException(SECONDARY_FACTORY_NULL_MSG);

            this.primary = primary;
            this.secondary = secondary;
            this.mechanism = mechanism;
        }

        public String getMechanism()
        {
            return mechanism;
        }

        /**
          * Call processToken on the primary module, and on the secondary
          * module only if the primary returns null.
          */
        @Deprecated
        public String processToken(Token token)
        {
            com.wm.security.auth.Module mod = primary.getInstance();

            // A primary that throws prevents the secondary from being tried.
            String id = mod.processToken(token);

            if(id == null)
            {
                mod = secondary.getInstance();
                id = mod.processToken(token);
            }

            return id;
        }
    }
}
