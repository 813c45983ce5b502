/*
 * Holds the state of one HTTP request on the server: it parses the request, finds or creates the
 * caller's session, works out who the caller is, and publishes the results to the current
 * InvokeState. readHeader must run first, because it builds the request and response objects,
 * splits the URL into path, query and anchor, and sets the locale. processHeader then reads the
 * session cookie and gets a session through getOrCreateSession, strips the internal reverse-invoke
 * headers, and authenticates through getAuthenticatedUser. Authentication tries, in turn, the
 * session user, Kerberos, a client certificate, SAML, and the Authorization header. Much of the
 * shared state is inherited from ProtocolState (request header, URL, query, certificate chain,
 * user name and password), and the authentication helpers overwrite it as they run. Static flags,
 * read from server configuration once at class load, control header-based credentials, bearer
 * tokens and session ownership checks.
 */
package com.wm.app.b2b.server;

import com.talrero.is.auth.SSOHelper;
import com.talrero.is.oauth.OAuthRuntimeData;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oidc.IdProvider;
import com.talrero.is.oidc.IdProviderCommunicator;
import com.talrero.is.oidc.ThirdPartyAuthRequiredException;
import com.talrero.is.oidc.store.IdProviderStore;
import com.wm.app.b2b.server.accountlocking.AccountLockedException;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.DigestInfo;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.data.IData;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.ArrayUtil;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocaleNames;
import com.wm.util.SessionUtil;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.ietf.jgss.GSSCredential;

public class HTTPState extends ProtocolState {
	  static final boolean DEBUG_FLAG = false;
	  /**
	   * Event type passed to the security audit log when processHeader records a successful first
	   * use of a session.
	   */
	  private static final String secEventType = "AUTHENTICATION";
	  private static final String SUCCESS = "SUCCESS";
	  /**
	   * Original client address and port, taken from reverse-invoke headers; when non-empty,
	   * refreshTransport writes them over the clientIp and clientPort entries of ipInfo.
	   */
	  private String clientHost;
	  private String clientPort;
	  /**
	   * Raw Host header value captured in processSpecialHeaders and reported as the caller address
	   * in the audit log entry.
	   */
	  private String hdrHostAddr;
	  /**
	   * These reverse-invoke values are set only from the internal headers that
	   * processSpecialHeaders strips; getHostAndPortInfo prefers them over the local protocol and
	   * Host header.
	   */
	  private String revinvHost;
	  private String revinvPort;
	  private String revinvProtocol;
	  private String revinvSubProtocol;
	  private String revinvClientHostPort;
	  /**
	   * Listener that accepted the request; processHeader and the authentication helpers read its
	   * client-auth mode and dereference it without a null check, so it must be set before
	   * processHeader runs.
	   */
	  protected HTTPServerListenerIf listener;
	  private String listenerKey;
	  /**
	   * The correlation id is also copied onto the response by its setter, so both sides carry the
	   * same value.
	   */
	  private String httpInterceptorCorrelationID;
	  private boolean isRGInProgressCountDecreased;
	  
	  /**
	   * Read from a system property with "WmAdmin" as the default; isAdminUIlogin counts the root
	   * and admin paths as admin UI logins only when this equals "WmAdmin".
	   */
	  private String defaultPkg =System.getProperty("watt.server.defaultPackage", "WmAdmin");
	  
	  private GSSCredential delegatedGSSCredential;

	  /**
	   * Public and changeable at runtime through setUseHeaderFieldsForAuthentication;
	   * getBasicAuthenticatedUser uses it to decide when a request with a query but no credentials
	   * falls back to the default user.
	   */
	  public static boolean useHeaderFieldsForAuthentication = false;
	  
	  private static boolean skipAuthForMediator = false;

	  /**
	   * The initialiser value is replaced in the static block by a config lookup that defaults to
	   * false, so session ownership checks run only when configured.
	   */
	  private static boolean checkAuthWithSession = true;
	  /**
	   * Static and shared by all requests; set to true the first time any request carries a
	   * Kerberos ticket and never cleared here.
	   */
	  private static boolean isKerberosPresent = false;
	  
	  /**
	   * When false, Bearer Authorization headers are ignored and the header is judged by the other
	   * schemes instead.
	   */
	  private static boolean useHeaderFieldsForOAuthAccessToken = true;

	  static {
	    // Each property is read once, when the class loads; only useHeaderFieldsForAuthentication
	    // can change afterwards, through its setter.
	    useHeaderFieldsForAuthentication = Config.getBooleanProperty(true, "watt.server.auth.useHeaderFields");
	    skipAuthForMediator = Config.getBooleanProperty(false, "watt.server.auth.skipForMediator");
	    checkAuthWithSession = Config.getBooleanProperty(false, "watt.server.auth.checkWithSession");
	    useHeaderFieldsForOAuthAccessToken = Config.getBooleanProperty(true, "watt.server.auth.oauth.accessToken.useHeaderFields");
	  }

	  public GSSCredential getDelegatedGSSCredential()
	  {
	    return this.delegatedGSSCredential; }
	  public void setDelegatedGSSCredential(GSSCredential delegatedGSSCredential) { this.delegatedGSSCredential = delegatedGSSCredential; }
	  public boolean isRGInProgressCountDecreased() {
	    return this.isRGInProgressCountDecreased;
	  }
	  public void setRGInProgressCountDecreased(boolean isRGInProgressCountDecreased) {
	    this.isRGInProgressCountDecreased = isRGInProgressCountDecreased;
	  }
	  /**
	   * Leaves the socket unset; the listener constructor builds on this one.
	   */
	  public HTTPState()
	  {
	  }

	  public HTTPState(Socket conn)
	    throws IOException
	  {
	    super(conn);
	  }

	  /**
	   * Chains to the no-argument constructor, so no socket is attached; only the listener is
	   * recorded.
	   */
	  public HTTPState(HTTPServerListenerIf listener) throws IOException {
	    this();
	    this.listener = listener;
	  }

	  public HTTPServerListenerIf getListener()
	  {
	    return this.listener; }

	  public String getListenerKey() {
	    return this.listenerKey;
	  }

	  public void setListenerKey(String listenerKey) {
	    this.listenerKey = listenerKey;
	  }
	  public String getHttpInterceptorCorrelationID() {
	    return this.httpInterceptorCorrelationID;
	  }

	  /**
	   * Dereferences gResponse, so a response must already exist, as readHeader creates it.
	   */
	  public void setHttpInterceptorCorrelationID(String correlationID) {
	    this.httpInterceptorCorrelationID = correlationID;
	    this.gResponse.setHttpInterceptorCorrelationID(correlationID);
	  }

	  public void readHeader()
	    throws IOException, AccessException
	  {
	    // Reuses the thread's current invoke state if there is one, so everything set below lands
	    // in the state that later service code reads.
	    InvokeState curInvokeState = InvokeState.getCurrentState();
	    if (curInvokeState != null)
	    {
	      setInvokeState(curInvokeState);
	    }
	    setResponse(new HTTPResponse(getOutStream()));
	    setResponseHeader(getResponse().getHeader());

	    setRequest(new HTTPRequest(getInStream()));
	    setRequestHeader(getRequest().getHeader());

	    // The response echoes the HTTP version of the request line.
	    getResponse().setRequestVersion(getRequestHeader().getVersion());

	    setContentInfo(new ContentInfo(getRequestHeader().getFieldValue("Content-Type")));
	    this.gDidReadHeader = true;

	    // The raw request URL is stored first; checkURLSanity then replaces it with the path alone
	    // and records the query and anchor separately.
	    setHttpRequestUrl(getRequestHeader().getRequestUrl());
	    checkURLSanity();
	    String agent = getRequestHeader().getFieldValue("User-Agent");
	    getInvokeState().setUserAgent(agent);
	    // Accept-Language selects the i18n context; getOrCreateSession later copies giContext onto
	    // the session.
	    this.gPresentedLocale = this.gReqHdr.getFieldValue("Accept-Language");
	    this.giContext = LocaleNames.getIContext(this.gPresentedLocale);

	    // Protocol properties are initialised only when no transport entry exists yet;
	    // refreshTransport later casts and dereferences that entry and its protocol sub-entry.
	    IData transport = (IData)getProtocolProperty("transport");
	    if (transport == null) {
	      initProtocolProps();
	    }
	    getInvokeState().setProtocolInfoIf(this);
	  }

	  public void processHeader()
	    throws IOException, AccessException
	  {
	    // The session id comes only from the ssnid cookie; a missing cookie yields null and leads
	    // getOrCreateSession to create a new session.
	    String ssnid = getSessionIDFromCookie(getRequestFieldValue("Cookie"));
	    setPresentedSsnID(ssnid);

	    // Statefulness decides whether a newly created session counts against the stateful session
	    // limit.
	    boolean serviceIsStateful = isServiceStateful();
	    Session session = getOrCreateSession(ssnid, serviceIsStateful);
	    if (session == null) {
	      return;
	    }
	    getInvokeState().setSession(session);

	    User presentedUser = null;
	    String user_agent = this.gReqHdr.getFieldValue("User-Agent");
	    CSRFGuardManager csrfMgr = CSRFGuardManager.getInstance();

	    // With CSRF protection on, each session gets one token and one recorded user agent, both
	    // set only on first sight, so later requests can be compared against them.
	    if (csrfMgr.isCSRFGuardEnabled()) {
	      String tokenValue = (String)session.get("secureCSRFToken");
	      if (tokenValue == null) {
	        String tokenVal = csrfMgr.generateCSRFToken();
	        session.put("secureCSRFToken", tokenVal);
	      }
	      if (session.get("userAgent") == null) {
	          session.put("userAgent", user_agent);
	        }
	      
	    }

	    boolean userIsInSession = false;
	    // getOrCreateSession sets the fate. It is 0 for a new session made without a presented id,
	    // and 10 when the presented id was not live and a new or found session stands in. It is 20
	    // for a live session and 30 for a restored one. For fates 0 and 10 a cookie is issued
	    // unless the port is stateless.
	    switch (session.getSessionFate())
	    {
	    case 0:
	      if (!(getInvokeState().isStatelessPort()))
	        setCookieID(session.getSessionID(), getSubProtocol());
	      break;
	    case 10:
	      // On an internal listener reached over SSL with client auth "require" or "request", a
	      // re-issued session starts as the default user. A non-null presentedUser also means
	      // getAuthenticatedUser is skipped below.
	      if ((this.gSocket != null) && (this.listener.isRegularInternalListener()))
	      {
	        if (isSSL())
	        {
	          if ("require".equals(getInvokeState().getSession().clientAuth))
	            presentedUser = UserManager.getDefaultUser();
	          else if ("request".equals(getInvokeState().getSession().clientAuth)) {
	            presentedUser = UserManager.getDefaultUser();
	          }
	        }
	      }
	      // agents listed for re-authentication continue as the default user
	      if (user_agent != null){
	    	  // The user agent is lowercased but the list entries are compared as stored, so a
	    	  // match occurs only if an entry is a lowercase substring of the agent.
	    	  user_agent = user_agent.toLowerCase();
	    	  ArrayList<String> userAgentList = Config.getReAuthAgentList();
	    	  ListIterator<String> iterator = userAgentList.listIterator();
	    	    while (iterator.hasNext())
	    	    {
	    	      String next = iterator.next();
	    	      if(user_agent.contains(next))
	    	    		  presentedUser = UserManager.getDefaultUser();   
	    	    }
	      }

	      if (!(getInvokeState().isStatelessPort()))
	        setCookieID(session.getSessionID(), getSubProtocol());
	      break;
	    case 30:
	      // The restored flag is cleared and the session is marked first-used, so the audit entry
	      // below is written once for it.
	      session.setRestored(false);
	      session.setFirstTimeUsed(true);
	      break;
	    }

	  
	    // In idProvider mode, every request except admin assets is sent to the identity provider
	    // in these cases: fate -1; a new session (fate 0) not going to logout; any re-issued
	    // session (fate 10); a live session (fate 20) not going to logout whose user is missing or
	    // not an administrator. Restored sessions (fate 30) pass. The session is kept so it
	    // survives the redirect.
	    if (this.listener.getClientAuth().equals("idProvider")) {
		      if ((this.getRequestUrl() == null) || (!(this.getRequestUrl().startsWith("/WmAdmin/assets/")))) {
		        if ((session.getSessionFate() == -1) || ((session.getSessionFate() == 0) && (!(this.getRequestUrl().startsWith("/invoke/wm.server/logout")))) || (session.getSessionFate() == 10) || ((session.getSessionFate() == 20) && (!(this.getRequestUrl().startsWith("/invoke/wm.server/logout"))) && ((session.getUser() == null) || ((session.getUser() != null) && (!(session.getUser().isAdministrator())))))) {
		          setIdProviderRedirectionResponse();
		          session.setKeepSession(true);
		          this.getInvokeState().setOpenIDRequest();
		          throw new ThirdPartyAuthRequiredException();
		        }
		      }
	    }
	    // Sessions on an internal listener are flagged as coming from reverse invoke.
	    if (this.listener.isRegularInternalListener()) {
	      session.setFromReverseInvoke(true);
	    }
	    // Internal headers are cleared before forwardable headers are collected and before
	    // refreshTransport copies the request headers, so neither ever carries them.
	    processSpecialHeaders();
	    collectForwardableHeaders();
	    // Authentication runs only when the fate-10 handling above did not already settle on the
	    // default user.
	    if (presentedUser == null)
	    {
	      // Captured before authenticating, because authentication can place a user in the
	      // session; only a fresh login is reported to the account locking manager below.
	      userIsInSession = session.getUser() != null;
	      presentedUser = getAuthenticatedUser(session);

	      // An Administrator account flagged to change its password on login is held back. A
	      // client whose user agent equals that exact name, ignoring case, gets an access error.
	      // Other clients get ChangeOnLoginException unless the agent starts with "spm-is-plugin"
	      // or the URL is the password update, the login service, an admin UI path or a font file.
	      if (("Yes".equalsIgnoreCase(presentedUser.getChangeOnLogin())) && ("Administrator".equals(presentedUser.getName())))
	      {
	        if ((user_agent != null) && (user_agent.equalsIgnoreCase("webMethods"))) {
	          throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.CHANGE_PASSWORD_FOR_ADMINISTRATOR, "");
	        }

	        if (user_agent != null) {
	          user_agent = user_agent.toLowerCase();
	        }
	        if ((user_agent == null) || (!(user_agent.startsWith("spm-is-plugin"))))
	        {
	          if ((this.gReqUrl != null) && ((this.gReqUrl.contains("wm.server.access/userUpdate")) || (this.gReqUrl.contains("wm.server/login")) || (this.gReqUrl.contains("WmAdmin")) || (this.gReqUrl.contains(".woff"))))
	          {
	          }
	          else
	          {
	            throw new ChangeOnLoginException();
	          }
	        }
	      }
	      if (!userIsInSession) {
	        AccountLockingManager.getInstance().processSuccessLogin(presentedUser.getName());
	      }
	    }
	    // Runs after processSpecialHeaders so the transport properties hold the stripped headers
	    // and any forwarded client address.
	    refreshTransport();

	    // The success audit entry is written only for live or restored sessions, only on first
	    // use, and never for the default user; clearing the flag keeps it to one entry per
	    // session.
	    if ((AuditLogManager.isSecurityLogEnabled()) && (session.isFirstTimeUsed()) && ((session.getSessionFate() == 20) || (session.getSessionFate() == 30)) && (presentedUser != UserManager.getDefaultUser()))
	    {
	      Object[] logVals = { presentedUser, getLocalPort() + " -> '" + getHttpRequestUrl() + "'", getHdrHostAddr() };
	      AuditLogManager.securityLog(secEventType, "151", SUCCESS, logVals);
	      session.setFirstTimeUsed(false);
	    }
	    
	    // Tenant and stage ids from the user's properties are copied into the session when
	    // present; absent values leave any earlier session values untouched.
	    String tenantID = (String)presentedUser.getProperty("tenantID");	
	    if (tenantID != null) {
	        session.put("tenantID", tenantID);
	    }
	    
	    String stageID = (String)presentedUser.getProperty("stageID");
	    if (stageID != null) {	    	
	        session.put("stageID", stageID);	    
	    }
	    getInvokeState().setSession(session);
	    getInvokeState().setUser(presentedUser);
	    getInvokeState().setContentInfo(getContentInfo());
	    InvokeState.setSessionUser(presentedUser);

	    // A stateless service always counts as stateless; a stateful one is treated as stateless
	    // only on a stateless port.
	    boolean stateless = (serviceIsStateful) ? 
	      getInvokeState().isStatelessPort() : true;

	    HttpHeader requestHeader = getRequest().getHeader();

	    if (InvokeState.getCurrentSession() != null) {
	      User sessionUser = InvokeState.getCurrentSession().getUser();
	      User jaasUser = AuthenticationManager.getUserFromSubject(InvokeState.getCurrentSession().getJaasSubject(false));

	      boolean redirect = false;

	      // Redirects to the SSO login page when the session user is an administrator and one of
	      // two cases holds. In the first, JAAS SSO is not restricted, the JAAS subject's user is
	      // the same administrator, and the URL is an admin UI login. In the second, the full
	      // request URI equals host and port followed by "/?sagsso=true".
	      if ((sessionUser.isAdministrator()) && (((!(Config.getBooleanProperty(false,"watt.security.jaas.restrictSSO"))) && (jaasUser != null) && (jaasUser.isAdministrator()) && (jaasUser.getName().equals(sessionUser.getName())) && (isAdminUIlogin())) || ((getFullRequestURI().equals(getHostAndPortInfo().concat("/?sagsso=true"))))))
	      {
	        redirect = true;
	      }

	      if (redirect)
	      {
	        // SAML SSO requests go to the bare host and port plus the fragment; others keep their
	        // full URI before it.
	        if ((this.getRequestUrl().startsWith("/WmAdmin?samlsso=true"))) {
	          redirectForSSO(getHostAndPortInfo().concat("/#/ssologin"));
	        } else
	          redirectForSSO(getFullRequestURI() + "/#/ssologin");
	      }
	    }
	    // The 100 Continue path applies only to HTTP/1.1 requests that send Expect: 100-continue.
	    // send100Continue drops Set-Cookie and replaces the response, so the session cookie is set
	    // again afterwards for new or re-issued sessions.
	    if ((!(requestHeader.getVersion().equals("HTTP/1.1"))) || (!(requestHeader.expectsContinue())))
	      return;
	    send100Continue();
	    int sessionFate = session.getSessionFate();
	    if (((sessionFate == 0) || (sessionFate == 10)) && (!(stateless))) {
	      setCookieID(session.getSessionID(), getSubProtocol());
	    }
	  }

	  private void collectForwardableHeaders()
	  {
	    // Boolean.getBoolean reads a JVM system property, not server config, and a null filter
	    // list disables forwarding. Headers repeated under the same name keep the last value in
	    // the map.
	    if ((Boolean.getBoolean("watt.server.http.forwardHeaders")) && (InvokeState.getForwardableHeadersFilter() != null))
	    {
	      Map forwardableHeaders = new HashMap();
	      for (int i = 0; i < getRequestHeader().getNumFields(); ++i) {
	        if (isForwardableHeader(getRequestHeader().getFieldName(i))) {
	          forwardableHeaders.put(getRequestHeader().getFieldName(i), getRequestHeader().getFieldValue(i));
	        }
	      }
	      // Nothing is stored when no header matches, so an earlier value set on the invoke state
	      // stays until cleanupForwardableHeaders clears it.
	      if (forwardableHeaders.size() > 0)
	        getInvokeState().setForwardableHeaders(forwardableHeaders);
	    }
	  }

	  private boolean isForwardableHeader(String headerName)
	  {
	    // Linear, case-insensitive scan of the configured header names.
	    ArrayList forwardableHeadersFilter = InvokeState.getForwardableHeadersFilter();
	    for (int i = 0; i < forwardableHeadersFilter.size(); ++i) {
	      if (((String)forwardableHeadersFilter.get(i)).equalsIgnoreCase(headerName)) {
	        return true;
	      }
	    }
	    return false;
	  }

	  public void cleanupForwardableHeaders()
	  {
	    getInvokeState().setForwardableHeaders(null);
	  }

	  /**
	   * On success this only sets the redirect response; processHeader throws afterwards. When the
	   * provider name is missing or unknown, it clears the cookie, marks the request as OpenID and
	   * throws with a message naming the listener port.
	   */
	  private void setIdProviderRedirectionResponse() throws ThirdPartyAuthRequiredException {
	    String idPName = this.listener.getIdProvider();
	    if (idPName != null) {
	      IdProvider idP = IdProviderStore.getProvider(idPName);
	      if (idP != null) {
	        IdProviderCommunicator idPComm = idP.getCommunicator();
	        // The endpoint URI is built from the full original URI and the request type.
	        String locationURI = idPComm.getAuthorizationEndpointURI(this.getFullRequestURI(), this.getRequestType());
	        redirectForSSO(locationURI);
	      } else {
	        setCookieID(null, getSubProtocol());
	        String msg = formatMessage(AccessExceptionBundle.class, AccessExceptionBundle.BAD_IDPROVIDER_NAME, idPName, Integer.toString(this.listener.getPort()));
	        this.getInvokeState().setOpenIDRequest();
	        throw new ThirdPartyAuthRequiredException(msg);
	      }
	    } else {
	      setCookieID(null, getSubProtocol());
	      String msg = formatMessage(AccessExceptionBundle.class, AccessExceptionBundle.IDPROVIDER_MISSING, Integer.toString(this.listener.getPort()));
	      this.getInvokeState().setOpenIDRequest();
	      throw new ThirdPartyAuthRequiredException(msg);
	    }
	  }
	  private String getFullRequestURI() {
	    StringBuffer requestURI = new StringBuffer();
	    if (isSSL()) {
	      requestURI.append("https://");
	    } else {
	      requestURI.append("http://");
	    }
	    String hostPort = this.getRequest().getHeader().getFieldValue("Host");
	    String reqURL = getRequest().getHeader().getRequestUrl();

	    requestURI.append(hostPort);
	    requestURI.append(reqURL);
	    return requestURI.toString();
	  }

	  /**
	   * Sends an interim 100 response with keep-alive and no cookie and flushes it. The response
	   * object is then replaced so the final response starts empty, which means headers set before
	   * this call must be set again.
	   */
	  public void send100Continue()
	    throws IOException, AccessException
	  {
	    getResponseHeader().setField("Connection", "Keep-Alive");
	    getResponseHeader().clearField("Set-Cookie");
	    setResponse(100, HTTPMessages.getClientMessage("16"));
	    getResponse().send();

	    getResponse().getOutputStream().flush();

	    setResponse(new HTTPResponse(getOutStream()));
	    setResponseHeader(getResponse().getHeader());
	  }

	  // reads and strips the internal headers added by a reverse invoke proxy
	  private void processSpecialHeaders() throws IOException
	  {
	    HttpHeader header = getRequestHeader();
	    try {
	      // Certificates forwarded in headers are trusted as the chain only on an internal
	      // listener; on other listeners the chain comes from the socket.
	      if (this.listener.isRegularInternalListener()) {
	        setCertificateChain(getCertChainFromHeader(header));
	      }
	      String clientHost = header.getFieldValue("$$$WebmReverseInvokeClientHost");
	      // Each internal header is cleared right after it is read so it does not reach services
	      // or forwarded data; empty values are ignored and leave earlier settings in place.
	      header.clearField("$$$WebmReverseInvokeClientHost");
	      if (!(Strings.isEmpty(clientHost)))
	        setClientHost(clientHost);
	      String clientPort = header.getFieldValue("$$$WebmReverseInvokeClientPort");
	      header.clearField("$$$WebmReverseInvokeClientPort");
	      if (!(Strings.isEmpty(clientPort)))
	        setClientPort(clientPort);
	      String clientHostPort = header.getFieldValue("$$$WebmReverseInvokeClientHostPort");
	      header.clearField("$$$WebmReverseInvokeClientHostPort");
	      if (!(Strings.isEmpty(clientHostPort)))
	        setRevInvClientHostPort(clientHostPort);
	      String riHost = header.getFieldValue("$$$WebmReverseInvokeHost");
	      header.clearField("$$$WebmReverseInvokeHost");
	      if (!(Strings.isEmpty(riHost)))
	        setRevInvHost(riHost);
	      String riPort = header.getFieldValue("$$$WebmReverseInvokePort");
	      header.clearField("$$$WebmReverseInvokePort");
	      if (!(Strings.isEmpty(riPort)))
	        setRevInvPort(riPort);
	      String riProtocol = header.getFieldValue("$$$WebmReverseInvokeProtocol");
	      header.clearField("$$$WebmReverseInvokeProtocol");
	      if (!(Strings.isEmpty(riProtocol)))
	        setRevInvProtocol(riProtocol);
	      String riSubProtocol = header.getFieldValue("$$$WebmReverseInvokeSubProtocol");
	      header.clearField("$$$WebmReverseInvokeSubProtocol");
	      if (!(Strings.isEmpty(riSubProtocol)))
	        setRevInvSubProtocol(riSubProtocol);
	      String oauthAllowed = header.getFieldValue("$$$WebmallowOAuthAccess");
	      header.clearField("$$$WebmallowOAuthAccess");
	      // A missing OAuth header explicitly sets null runtime data on the current state, so no
	      // value from an earlier request on this thread carries over.
	      OAuthRuntimeData oauthData=null;
	      if(oauthAllowed!=null){
	    	  oauthData = new OAuthRuntimeData(Boolean.parseBoolean(oauthAllowed));
	      }
	      InvokeState.getCurrentState().setOAuthRuntimeData(oauthData);
	      setHdrHostAddr(header.getFieldValue("Host"));
	    }
	    catch (Exception e)
	    {
	      // Any failure, including a bad forwarded certificate, is rethrown as an IOException
	      // carrying only the message.
	      throw new IOException(e.getMessage());
	    }
	  }

	  private void refreshTransport()
	  {
	    // Assumes readHeader already initialised the transport entry and its per-protocol values;
	    // the header map is replaced with the current, stripped request headers.
	    Values transport = (Values)getProtocolProperty("transport");
	    Values val = (Values)transport.get(getProtocol());
	    val.put("requestHdrs", getRequestHeaderAsValues());
	    transport.put(getProtocol(), val);

	    Values ipInfo = val.getValues("ipInfo");
	    if (ipInfo != null) {
	      // The forwarded client host and port override ipInfo only when they are non-empty.
	      if (!(Strings.isEmpty(getClientHost())))
	        ipInfo.put("clientIp", getClientHost());
	      if (!(Strings.isEmpty(getClientPort())))
	        ipInfo.put("clientPort", getClientPort());
	    }
	    this.gProp.put("transport", transport);
	  }

	  private X509Certificate[] getCertChainFromHeader(HttpHeader header) throws IOException {
	    X509Certificate[] chain = null;
	    // Returns null when no count header exists. Otherwise, a count of "2" reads and clears
	    // $$$WebmCert-0 and $$$WebmCert-1, decoding each from Base64 and parsing it as X.509.
	    // Missing or empty entries leave null slots in the array.
	    String certCount = header.getFieldValue("$$$WebmCertCount");
	    header.clearField("$$$WebmCertCount");
	    try {
	      if ((certCount != null) && (certCount.length() > 0)) {
	        int cnt = Integer.parseInt(certCount);
	        chain = new X509Certificate[cnt];
	        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	        for (int i = 0; i < cnt; ++i) {
	          String cert = header.getFieldValue("$$$WebmCert-" + i);
	          header.clearField("$$$WebmCert-" + i);
	          if ((cert != null) && (cert.length() > 0)) {
	            byte[] b = Base64.decode(cert.getBytes());
	            ByteArrayInputStream byteStream = new ByteArrayInputStream(b);

	            chain[i] = ((X509Certificate)certFactory.generateCertificate(byteStream));
	          }
	        }
	      }

	      return chain;
	    }
	    catch (Exception e) {
	      // Parse and certificate errors are rethrown as IOException with the original message.
	      throw new IOException(e.getMessage()); }
	  }

	  private Session getOrCreateSession(String ssnid, boolean serviceIsStateful)
	    throws IOException, AccessException
	  {
	    Session session = null;
	    SessionManager sessMgr = null;
	    try {
	      // Errors that are neither IOException nor AccessException are wrapped in an IOException
	      // that keeps their stack trace.
	      sessMgr = SessionManager.create();
	    } catch (IOException ex) {
	      throw ex;
	    } catch (AccessException ex) {
	      throw ex;
	    } catch (Exception ex) {
	      IOException ioe = new IOException(ex.getLocalizedMessage());
	      ioe.setStackTrace(ex.getStackTrace());
	      throw ioe;
	    }
	    // The session name is the remote address, or "(stream)" when there is none.
	    String ssnName = getRemoteAddr();
	    if (ssnName == null) ssnName = "(stream)";
	    // Requests on the diagnostic port (system property, default 9999) skip the stateful limit
	    // check and mark their session as diagnostic instead of counting it in statistics.
	    int diagPort = Integer.getInteger("watt.server.diagnostic.port", 9999).intValue();

	    if ((ssnid == null) || (ssnid.length() == 0)) {
	      if (serviceIsStateful)
	      {
	        // Locking the manager makes the limit check and the creation one step, so two threads
	        // cannot both pass the check at the limit. Exceeding the limit sets a 503 response
	        // before rethrowing.
	        synchronized (sessMgr) {
	          try {
	            if (this._localPort != diagPort) {
	              sessMgr.validateNumberOfStatefulSessions(serviceIsStateful);
	            }
	          } catch (AccessException ex) {
	            setResponse(503, HTTPMessages.getClientMessage("3"));
	            throw ex;
	          }
	          session = sessMgr.createContext(ssnName, getSocket(), this.listener.getClientAuth());
	          if (session != null) {
	            session.setSessionFate(0);
	            ssnid = session.getSessionID();
	            session.setStateful(true);
	            if (this._localPort == diagPort)
	              session.setDiagnostic(true);
	            else {
	              Statistics.startStatefulSession();
	            }
	          }
	        }
	      }
	      else
	      {
	        // Stateless requests without an id get a new session with no limit check.
	        session = sessMgr.createContext(ssnName, getSocket(), this.listener.getClientAuth());
	        if (session != null) {
	          session.setSessionFate(0);
	          ssnid = session.getSessionID();
	        }
	      }
	      // Session ids are logged masked when the masking property is 1.
	      if (SessionUtil.getSessionMaskingProperty() == 1) {
	        JournalLogger.log(3, 12, 9, SessionUtil.getMaskedSessionID(ssnid));
	      }
	      else
	      {
	        JournalLogger.log(3, 12, 9, ssnid);
	      }
	    }
	    else {
	      // A presented id first goes to the live session lookup; findSession is the second
	      // chance, and a new session is made only when both fail.
	      session = sessMgr.getSession(ssnid);
	      String value = System.getProperty("watt.security.session.forceReauthOnExpiration", "true");
	      boolean forceReauthOnExpiration = "true".equalsIgnoreCase(value);
	      if (session == null) {
	    	  boolean ismwsPortlet=false;  	  
		      // A query containing "samlart=", checked case-insensitively, sets ismwsPortlet,
		      // which changes the fate given to replacement and found sessions.
		      if(getUrlQuery()!=null && getUrlQuery().toLowerCase().contains("samlart=")) {
		    	  ismwsPortlet=true;
		      }
	        session = sessMgr.findSession(ssnid);
	        if (session == null) {
	          // With forced re-authentication (system property, default "true"), an unknown id
	          // outside the admin UI login paths clears the cookie and is rejected.
	          if ( forceReauthOnExpiration &&(!isAdminUIlogin())){
	            setCookieID(null, getSubProtocol());
	            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.BAD_SESSION_ID, "");
	          }

	          synchronized (sessMgr) {
	            boolean isServiceStateful = isServiceStateful();
	            try {
	              sessMgr.validateNumberOfStatefulSessions(isServiceStateful);
	            } catch (AccessException ex) {
	              setResponse(503, HTTPMessages.getClientMessage("3"));
	              throw ex;
	            }
	            // The replacement session gets fate 10, or fate 0 with its own id for a samlart
	            // request, and mapSessionIDs records the presented id against the new one.
	            session = sessMgr.createContext(ssnName, getSocket(), this.listener.getClientAuth());
	            if(ismwsPortlet) {
                	session.setSessionFate(0);
                	ssnid=session.getSessionID();
	            }else {
                	session.setSessionFate(10);
	            }
	            sessMgr.mapSessionIDs(ssnid, session.getSessionID());
	            if ((isServiceStateful) && (session != null)) {
	              session.setStateful(true);
	              if (this._localPort == diagPort)
	                session.setDiagnostic(true);
	              else {
	                Statistics.startStatefulSession();
	              }
	            }
	          }
	          if (SessionUtil.getSessionMaskingProperty() == 1) {
	            JournalLogger.log(4, 12, 9, SessionUtil.getMaskedSessionID(ssnid), SessionUtil.getMaskedSessionID(session.getSessionID()));
	          }
	          else
	          {
	            JournalLogger.log(4, 12, 9, ssnid, session.getSessionID());
	          }
	        }
	        else {
	          // A session found by findSession is refreshed and given fate 30 for samlart
	          // requests, else 10, and bound to this socket.
	          session.update();
	          if(ismwsPortlet) {
		  		  session.setSessionFate(30);
		      }else {
		         session.setSessionFate(10);
		      } 
	          session.setSocket(getSocket());
	          if (SessionUtil.getSessionMaskingProperty() == 1) {
	            JournalLogger.log(5, 12, 9, SessionUtil.getMaskedSessionID(ssnid), SessionUtil.getMaskedSessionID(session.getSessionID()));
	          }
	          else
	          {
	            JournalLogger.log(5, 12, 9, ssnid, session.getSessionID());
	          }
	        }
	      }
	      else {
	        // A live but expired session is rejected and its cookie cleared when forced
	        // re-authentication is on; otherwise it is refreshed and reused.
	        if ((forceReauthOnExpiration) && (session.hasExpired())) {
	          setCookieID(null, getSubProtocol());
	          throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.SESSION_EXPIRED, "");
	        }
	        session.update();
	        if (session.getRestored()) {
	          session.setSessionFate(30);
	          if (SessionUtil.getSessionMaskingProperty() == 1) {
	            JournalLogger.log(7, 12, 9, SessionUtil.getMaskedSessionID(ssnid));
	          }
	          else
	          {
	            JournalLogger.log(7, 12, 9, ssnid);
	          }
	        }
	        else {
	          session.setSessionFate(20);
	          if (SessionUtil.getSessionMaskingProperty() == 1) {
	            JournalLogger.log(6, 12, 9, SessionUtil.getMaskedSessionID(ssnid));
	          } else {
	            JournalLogger.log(6, 12, 9, ssnid);
	          }
	        }
	        session.setSocket(getSocket());
	      }
	    }
	    // Every returned session gets the request's i18n context. A null session leads to a 503:
	    // the not-accepting message when the server is quiesced, else the session-limit message.
	    if (session != null) {
	      session.setIContext(this.giContext);

	      return session;
	    }
	    if (StateManager.isQuiesced()) {
	      setResponse(503, HTTPMessages.getClientMessage("3"));
	      throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, "");
	    }

	    setResponse(503, HTTPMessages.getClientMessage("4"));
	    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.SERVER_REACH_LIMIT, "");
	  }

	  private boolean isAdminUIlogin() {
	    String requestUrl = getRequestUrl();
	    // Examples: "/WmAdmin/" counts only when defaultPkg is "WmAdmin", while
	    // "/invoke/wm.server/login" and "/invoke/wm.server/logout" always count. All checks are
	    // exact matches except the samlsso prefix.
	    boolean isNewAdminUIPath = ("WmAdmin".equals(this.defaultPkg)) && ((requestUrl.equals("/")) || (requestUrl.equals("/WmAdmin")) || (requestUrl.equals("/WmAdmin/")) || ((requestUrl.startsWith("/WmAdmin?samlsso=true")))); 
	    if ((isNewAdminUIPath) || (requestUrl
	      .equals("/invoke/wm.server/login")) || (requestUrl
	      .equals("/invoke/wm.server/logout"))) {
	      return true;
	    }

	    return false;
	  }
	  /**
	   * Returns null when there is no cookie header or no ssnid entry. For example, "a=1;
	   * ssnid=abc; b=2" yields "abc", and "ssnid=abc" yields "abc".
	   */
	  private static String getSessionIDFromCookie(String cookie) {
	    if (cookie == null) return null;
	    int idx = cookie.indexOf("ssnid=");

	    if (idx < 0) return null;
	    // value starts after "ssnid=" and runs to the next ';' or the end
	    int end = cookie.indexOf(";", idx + 1);
	    if (end < 0)
	      return cookie.substring(idx + 6);
	    return cookie.substring(idx + 6, end);
	  }

	  public String getProtocol()
	  {
	    // Used as the key for the per-protocol values inside the transport property.
	    return "http"; }

	  /**
	   * The subprotocol is passed to setCookieID and, lowercased, becomes the scheme in
	   * getHostAndPortInfo.
	   */
	  public String getSubProtocol() {
	    if (isSSL()) {
	      return "HTTPS";
	    }
	    return "HTTP";
	  }

	  public String getRevInvHost()
	  {
	    return this.revinvHost;
	  }

	  public void setRevInvHost(String revinvHost) {
	    this.revinvHost = revinvHost;
	  }

	  public String getRevInvPort() {
	    return this.revinvPort;
	  }

	  public void setRevInvPort(String revinvPort) {
	    this.revinvPort = revinvPort;
	  }

	  public String getRevInvProtocol() {
	    return this.revinvProtocol;
	  }

	  public void setRevInvProtocol(String revinvProtocol) {
	    this.revinvProtocol = revinvProtocol;
	  }

	  public String getRevInvSubProtocol() {
	    return this.revinvSubProtocol;
	  }

	  public void setRevInvSubProtocol(String revinvSubProtocol) {
	    this.revinvSubProtocol = revinvSubProtocol;
	  }

	  public String getRevInvClientHostPort() {
	    return this.revinvClientHostPort;
	  }

	  public void setRevInvClientHostPort(String revinvClientHostPort) {
	    this.revinvClientHostPort = revinvClientHostPort;
	  }

	  public String getClientHost() {
	    return this.clientHost;
	  }

	  public void setClientHost(String clientHost) {
	    this.clientHost = clientHost;
	  }

	  public void setHdrHostAddr(String hostAddr) {
	    this.hdrHostAddr = hostAddr;
	  }

	  public String getHdrHostAddr() {
	    return this.hdrHostAddr;
	  }

	  public String getClientPort() {
	    return this.clientPort;
	  }

	  public void setClientPort(String clientPort) {
	    this.clientPort = clientPort;
	  }

	  public String getHostAndPortInfo()
	  {
	    String wattHostAndPort = Config.getProperty("watt.server.oauth.hostandport");
	    String hostFromHeader = this.gReqHdr.getFieldValue("Host");
	    StringBuilder sb = new StringBuilder();
	    if (!(Strings.isEmpty(getRevInvProtocol())))
	      sb.append(getRevInvProtocol().toLowerCase());
	    else {
	      sb.append(getSubProtocol().toLowerCase());
	    }
	    sb.append("://");
	    if (!(Strings.isEmpty(wattHostAndPort)))
	      sb.append(wattHostAndPort);
	    else if (!(Strings.isEmpty(getRevInvClientHostPort())))
	      sb.append(getRevInvClientHostPort());
	    else {
	      sb.append(hostFromHeader);
	    }

	    return sb.toString();
	  }

	  @Deprecated
	public User getAuthenticatedUser()
	    throws AccessException, IOException
	  {
	    // Uses the session bound to the current thread instead of an explicit one.
	    return getAuthenticatedUser(InvokeState.getCurrentSession());
	  }

	  public User getAuthenticatedUser(Session session)
	    throws AccessException, IOException
	  {
	    // When client auth is skipped, the default user is returned without reading any
	    // credentials.
	    if (skipClientAuth()) {
	      return UserManager.getDefaultUser();
	    }
	    User user = null;
	    try {
	      // On digest listeners the session user is never reused, so every request is checked
	      // against its header.
	      if ((session != null) && (!("digest".equals(this.listener.getClientAuth()))))
	      {
	        user = session.getUser();
	        // A session user is reused only if the last authentication did not fail and the user
	        // is not "Default"; otherwise the lastAuthFailed flag is reset and credentials are
	        // read again.
	        if ((user != null) && (!(session.lastAuthFailed())) && (!(user.getName().equals("Default"))))
	        {
	          if (checkAuthWithSession) {
	            checkRequestUserAgainstSession(session);
	          }
	          setUserName(user.getName());
	          setUserPass(user.getPassword());
	          boolean skipAuth = true;
	          // For users whose source is 1, the name is looked up among local users. If that user
	          // is missing or disabled, the session is logged and the code falls through to full
	          // re-authentication.
	          if (user.getSource() == 1) {
	            User localUser = UserManager.getLocalUser(user.getName());
	            if ((localUser == null) || (!(localUser.isEnabled())))
	            {
	              JournalLogger.log(9999, 12, 7, String.format("Client provided session id %s which was issued to %s but %s is %s so forcing re-authentication.", new Object[] { session
	                .getSessionID(), user
	                .getSourceName(), user
	                .getSourceName(), (localUser == null) ? "not found" : "disabled" }));

	              skipAuth = false;
	            }
	          }
	          if (skipAuth)
	          {
	            if (SessionUtil.getSessionMaskingProperty() == 1) {
	              JournalLogger.log(8, 12, 9, SessionUtil.getMaskedSessionID(session.getSessionID()), user.getSourceName());
	            }
	            else
	            {
	              JournalLogger.log(8, 12, 9, session.getSessionID(), user.getSourceName());
	            }

	            return user;
	          }
	          user = null;
	        }
	        else
	        {
	          user = null;
	          session.setLastAuthFailed(false);
	        }
	      }

	      String url = getHttpRequestUrl();

	      // For mediator directive URLs, with mediator auth skipping on, the default user is
	      // returned when no web service descriptor exists for the name.
	      if ((MediatorHelper.isSkipAuth()) && (MediatorHelper.isMediatorDirective(url))) {
	        WSDServiceName wsdSvcName = new WSDServiceName(url);
	        if (Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName()) == null) {
	          return UserManager.getDefaultUser();
	        }

	      }

	      if (this.listener.getClientAuth() != null)
	      {
	        // In the Kerberos modes, a Negotiate Authorization header is handled by
	        // getBasicAuthenticatedUser and a null result is rejected. Without one, "requireKrb"
	        // rejects, while "requestKrb" tries a client certificate and ignores its failure.
	        if (("requireKrb".equals(this.listener.getClientAuth())) || ("requestKrb".equals(this.listener.getClientAuth())))
	        {
	          boolean kerberosPresent = false;

	          String auth = getRequestFieldValue("Authorization");
	          if (auth != null) {
	            String authLCase = auth.toLowerCase();
	            if (authLCase.indexOf("negotiate") >= 0) {
	              kerberosPresent = true;
	            }
	          }
	          if (kerberosPresent) {
	            user = getBasicAuthenticatedUser(session);
	            if (user == null)
	              throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
	          }
	          else
	          {
	            if ("requireKrb".equals(this.listener.getClientAuth())) {
	              throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
	            }
	            try
	            {
	              user = getSSLAuthenticatedUser(session);
	            }
	            catch (AccessException localAccessException)
	            {
	            }
	          }

	        }
	        else if (("require".equals(this.listener.getClientAuth())) || ("request".equals(this.listener.getClientAuth())))
	        {
	          // Certificate failures are swallowed here, so "request" can fall through to SAML or
	          // header credentials, while "require" with no user is rejected.
	          try
	          {
	            user = getSSLAuthenticatedUser(session);
	          } catch (AccessException ae) {
	          }
	          if ((user == null) && ("require".equals(this.listener.getClientAuth()))) {
	            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
	          }
	        }
	      }

	      if (user == null) {
	        String ssoURL = getHttpRequestUrlQuery();

	        // SAML is tried when a SAML assertion header is present, or when the query matches the
	        // samlsso or sagsso pattern (for example "x=1&samlsso=true"), or when the content type
	        // is the SAML assertion type.
	        if ((getReqHdr().getFieldValue("SAMLAssertion") != null) || (getReqHdr().getFieldValue("wmIS-SAML2-Assertion") != null))
	        {
	          user = getSAMLAuthenticatedUser(session);
	        }
	        else if (((ssoURL != null) && (ssoURL.matches(".*&?sa(ml|g)sso=true&?.*"))) || ("x-content/samlassertion".equals(getContentType())))
	        {
	          JournalLogger.logDebugPlus(33, 12, ssoURL);
	          JournalLogger.logDebugPlus(34, 12, getContentType());
	          user = getSAMLAuthenticatedUser(session);
	          setSSOConnect(true);
	        }

	        if (user != null) JournalLogger.logDebugPlus(35, 12, user.getName());
	      }

	      if (user == null) {
	        user = getBasicAuthenticatedUser(session);
	      }
	    } finally {
	      // Runs on every exit path and removes any Authorization field from the response header.
	      getRespHdr().clearField("Authorization");
	    }

	    return user;
	  }

	  private User getBasicAuthenticatedUser(Session session)
	    throws AccessException
	  {
	    User user = null;
	    // Name and password are cleared first, so getUserName being null below means no usable
	    // credentials were found.
	    setUserName(null);
	    setUserPass(null);

	    DigestInfo digestInfo = null;
	    byte[] ticket = null;

	    String auth = getRequestFieldValue("Authorization");

	    boolean isStdAuthScheme = true;
	    boolean isDigestScheme = false;
	    boolean isBasicScheme = false;

	    if (auth != null) {
	      String authLCase = auth.toLowerCase();
	      String[] tokens = auth.split("\\s+");
	      // A header with a single token and no scheme also counts as Basic. In that case
	      // indexOf(' ') is -1, so the substring below starts at 0 and decodes the whole value.
	      isBasicScheme = (authLCase.indexOf("basic") >= 0) || (tokens.length == 1);
	      if(!useHeaderFieldsForOAuthAccessToken) {
	    	  JournalLogger.logDebugPlus(9999, 12, "Any Bearer token in the HTTP header will be ignored since the watt property watt.server.auth.oauth.accessToken.useHeaderFields is set to false");
	      }
	      // Bearer takes precedence: the name becomes "bearer" and the password is everything
	      // after the first space.
	      if ((useHeaderFieldsForOAuthAccessToken) && (authLCase.indexOf("bearer") >= 0)) {
	        setUserName("bearer");
	        setUserPass(auth.substring(auth.indexOf(32) + 1));
	      }
	      else if ((isBasicScheme) && (("none".equals(this.listener.getClientAuth())) || ("require".equals(this.listener.getClientAuth())) || ("request".equals(this.listener.getClientAuth())) || ("requestKrb".equals(this.listener.getClientAuth()))))
	      {
	        String authEnc = System.getProperty("watt.server.http.authorizationEncoding", "UTF-8");

	        String authStr = Base64.decode(auth.substring(auth.indexOf(32) + 1), authEnc);

	        if (authStr != null) {
	          // The split happens only at the first colon, so a decoded "user1:p:w" gives name
	          // "user1" and password "p:w"; with no colon the password is null. The decoding
	          // charset is a system property, default UTF-8.
	          String[] credentials = authStr.split(":", 2);
	          setUserName(credentials[0]);
	          setUserPass(credentials.length > 1 ? credentials[1] : null);
	        }
	      } else if ((authLCase.indexOf("digest") >= 0) && (("digest".equals(this.listener.getClientAuth())) || ("require".equals(this.listener.getClientAuth())) || ("request".equals(this.listener.getClientAuth()))))
	      {
	        if (auth != null) {
	          digestInfo = new DigestInfo();
	          digestInfo.parse(getRequestTypeAsString(), auth);
	          digestInfo.setRemoteAddress(getRemoteAddr());

	          ContentInfo contentInfo = getContentInfo();
	          if (contentInfo != null) {
	            digestInfo.setCharset(contentInfo.getParam("charset"));
	          }
	          setUserName(digestInfo.getUserName());
	          setNonce(digestInfo.getNonce());
	        }

	      }
	      else if (authLCase.indexOf("negotiate") >= 0) {
	        // The Negotiate token is decoded once; its bytes become the Kerberos ticket and, as a
	        // string, the password.
	        setUserName("negotiate");
	        String token = auth.substring(auth.indexOf(32) + 1);
	        ticket = Base64.decode(token.getBytes());
	        setUserPass(new String(ticket));
	      }
	      else {
	        // Unrecognised schemes skip the no-credential rules below and reach
	        // AuthenticationManager with a null name.
	        isStdAuthScheme = false;
	      }
	    }

	    if ((isStdAuthScheme) && (getUserName() == null)) {
	      // With a standard or absent header but no name, reverse-invoke listeners reject the
	      // request unless auth is skipped or the gateway component is licensed.
	      if ((this.listener.isReverseInvokeListener()) && (!(skipClientAuth())) && (!(KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed()))) {
	        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
	      }
	      // In header-field mode, a request with a query that ISCredentials says not to process
	      // gets the default user right away.
	      if ((useHeaderFieldsForAuthentication) && (getUrlQuery() != null) && (!(ISCredentials.shouldProcessQueryOrHeader(getUrlQuery(), getRequestHeader()))))
	      {
	          return UserManager.getDefaultUser();
	      }

	    }
	    if (null != getUserName())
	    {
	      // The lock check runs before authentication, so a locked account is refused without its
	      // password being checked.
	      boolean isAccountLocked = AccountLockingManager.getInstance().isAccountLocked(getUserName());
	      if (isAccountLocked) {
	        throw new AccountLockedException(AccessExceptionBundle.class, AccessExceptionBundle.ACCOUNT_LOCKED, "", this.getUserName());
	      }
	    }

	    try
	    {
	      ISCredentials cred = ISCredentials.create(getUserName(), 
	        getUserPass() != null ? getUserPass().toCharArray() : null, 
	        getRequestHeader(), getResponseHeader(), getUrlQuery(), 
	        getHttpRequestUrl(), 
	        digestInfo);

	      if (ticket != null) {
	        cred.setKerberosTicket(ticket);
	        cred.setKerberosSettings(this.listener.getKerberosSettings());
	        isKerberosPresent = true;
	      }

	      user = AuthenticationManager.authenticate(cred, session, this);

	      // A null result from AuthenticationManager becomes the default user. A non-empty name is
	      // also checked against OAuth client-credential rules for this URL.
	      if (user == null) {
	        user = UserManager.getDefaultUser();
	      }
	      if (!Strings.isEmpty(getUserName())) {
	        OAuthUtil.validateClientCredentialsUse(getUserName(), getHttpRequestUrl());
	      }
	      setUserName(user.getName());
	    } catch (AccessException ae) {
	      // Authentication failures yield the default user when auth is skipped or no name was
	      // presented; a named failure is rethrown.
	      if ((skipClientAuth()) || (getUserName() == null)) {
	        user = UserManager.getDefaultUser();
	      } else {
	        throw ae;
	      }
	    }
	    // Expiry is checked only for Basic or digest logins by a non-default user who has a
	    // non-empty password.
	    if (((isBasicScheme) || (isDigestScheme)) && (!("Default".equals(user.getName()))) && (!(com.wm.util.Strings.isEmpty(user.getPassword()))))
	    {
	      if (PasswordExpiryManager.getInstance().isPasswordExpiredForUser(user.getName())) {
	        throw new PasswordExpiredException(AccessExceptionBundle.class, AccessExceptionBundle.PASSWORD_EXPIRED, "");
	      }
	    }

	    return user;
	  }

	  private void checkRequestUserAgainstSession(Session session)
	    throws AccessException
	  {
	    // With Basic credentials, the user part of the header must match the session user's name.
	    String auth = getRequestFieldValue("Authorization");
	    if ((auth != null) && (auth.toLowerCase().indexOf("basic") >= 0)) {
	      String authEnc = System.getProperty("watt.server.http.authorizationEncoding", "UTF-8");
	      String authStr = Base64.decode(auth.substring(auth.indexOf(32) + 1), authEnc);
	      String authUser = authStr.substring(0, authStr.indexOf(':'));
	      if (authUser != null) {
	        User ssnUser = session.getUser();
	        if ((ssnUser != null) && (!(authUser.equals(ssnUser.getName())))) {
	          throw new AccessException("The user identified in the request does not own the requested session.");
	        }
	      }
	    }
	    else if ((this.listener.getClientAuth() != null) && (!("none".equals(this.listener.getClientAuth())))) {
	      // Otherwise, on listeners with client auth, the leaf certificate's subject DN and serial
	      // are joined as "dn:serial" and bound to the session on first use; a later mismatch is
	      // rejected. With no chain, the stored value is "null:null".
	      X509Certificate[] chain = getCertificateChain();
	      String subjectDN = null;
	      String serialNum = null;
	      if ((!(ArrayUtil.isEmpty(chain))) && (chain[0].getSubjectDN() != null))
	        subjectDN = chain[0].getSubjectDN().getName();
	      if ((!(ArrayUtil.isEmpty(chain))) && (chain[0].getSerialNumber() != null))
	        serialNum = chain[0].getSerialNumber().toString();
	      String hdrAuthData = subjectDN + ":" + serialNum;
	      String ssnAuthData = session.getAuthorizationData();
	      if (ssnAuthData == null) {
	        session.setAuthorizationData(hdrAuthData);
	      } else {
	        if (ssnAuthData.equals(hdrAuthData))
	          return;
	        throw new AccessException("The user identified in the request does not own the requested session.");
	      }
	    }
	  }

	  private User getSSLAuthenticatedUser(Session session)
	    throws AccessException
	  {
	    // Name and password are cleared so a failed certificate login leaves no stale credentials.
	    setUserName(null);
	    setUserPass(null);
	    User user = sslAuthenticateUser(session);
	    if (user != null) {
	      setUserName(user.getName());
	      setUserPass(user.getPassword());
	      JournalLogger.logDebugPlus(4, 1, 12);

	      String requestURL = getRequest().getHeader().getRequestUrl();
	      // For the root and admin UI URLs, the full request URI is stored on the session as an
	      // SSO login URL id.
	      if ((Strings.isEmpty(requestURL)) || ("/".equals(requestURL)) || ("/WmAdmin/".equals(requestURL)) || ("/WmAdmin".equals(requestURL)))
	      {
	        try {
	          session.setSsoLoginUrlId(SessionManager.replaceSSOLoginUrlWithID(getFullRequestURI()));
	        } catch (Exception ex) {
	          throw new AccessException(ex);
	        }
	        JournalLogger.logDebugPlus(5, 9999, 12, "Cert-auth, session has SSO URL: " + session.getSsoLoginUrlId());
	      }
	      try
	      {
	        // Whenever the session has an SSO login URL id, the request is redirected to that URL;
	        // any failure is logged at debug level and rethrown as AccessException.
	        if ((session != null) && (!(Strings.isEmpty(session.getSsoLoginUrlId())))) {
	          SSOHelper.redirectRequest(SessionManager.getSSOLoginUrlUsingID(session.getSsoLoginUrlId()), session
	            .getSessionID(), SSOHelper.getHttpMethod());
	        }
	      } catch (Exception e) {
	        if (JournalLogger.isLogEnabled(12, 5)) {
	          JournalLogger.logDebugPlus(4, 9999, 12, "Cert-auth, redirection failed with exception: " + e.getMessage() + "\n\t stacktrace: " + Server.getErrorText(e));
	        }

	        throw new AccessException(e);
	      }
	    }
	    return user;
	  }

	  private User sslAuthenticateUser(Session session) throws AccessException
	  {
	    // No chain means no certificate login, and null lets callers fall through to other
	    // schemes.
	    if (getCertificateChain() == null) {
	      return null;
	    }
	    ISCredentials creds = ISCredentials.create(getCertificateChain(), getRequestHeader(), getResponseHeader(), getUrlQuery());

	    // The listener's truststore goes with the credentials so the chain is judged against it.
	    creds.setListenerTruststore(getListenerTruststore());
	    return AuthenticationManager.authenticate(creds, session, this);
	  }

	  private User getSAMLAuthenticatedUser(Session session)
	    throws AccessException
	  {
	    User user = null;
	    setUserName(null);
	    setUserPass(null);
	    try {
	      // The credentials read the request input stream, so the body is consumed. An IOException
	      // is only logged and yields null, letting the caller try the Authorization header.
	      ISCredentials creds = ISCredentials.create(getRequestHeader(), getResponseHeader(), getUrlQuery(), getInStream());

	      user = AuthenticationManager.authenticate(creds, session, this);
	      if (user != null)
	        setUserName(user.getName());
	    } catch (IOException ex) {
	      Server.logError(ex);
	    }
	    return user;
	  }

	  protected void checkURLSanity() throws MalformedURLException
	  {
	    boolean getAnchor = true;
	    String ru = getHttpRequestUrl();
	    // An absolute URL is parsed with java.net.URL and reduced to its file part; a string that
	    // is neither absolute nor slash-led throws MalformedURLException.
	    if (ru.charAt(0) != '/') {
	      URL u = new URL(ru);

	      ru = u.getFile();
	      setHttpRequestUrlAnchor(u.getRef());
	      getAnchor = false;
	    }
	    // The leading slash is dropped, so stored request URLs look like "invoke/a.b/c".
	    ru = ru.charAt(0) == '/' ? ru.substring(1) : ru;
	    setHttpRequestUrl(ru);

	    String s = ru;
	    // 63 and 35 are the char codes of '?' and '#'. For "invoke/a.b/c?x=1#top", the path is
	    // "invoke/a.b/c", the query "x=1" and the anchor "top". When '#' comes before '?',
	    // everything after '?' becomes the query.
	    int iQuest = s.indexOf(63);
	    int iLength = s.length();
	    setHttpRequestUrlQuery(null);
	    setHttpRequestUrlAnchor(null);
	    if (getAnchor) {
	      if (iQuest != -1)
	      {
	        int iPound = s.indexOf(35);
	        setHttpRequestUrl(s.substring(0, iQuest));
	        if ((iPound == -1) || (iPound <= iQuest)) {
	          setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
	        }
	        else {
	          setHttpRequestUrlQuery(s.substring(iQuest + 1, iPound));
	          setHttpRequestUrlAnchor(s.substring(iPound + 1, iLength));
	        }
	      }
	      else setHttpRequestUrl(s); 
	    }
	    else {
	      // For absolute URLs only the query is split off the file part.
	      if (iQuest != -1) {
	        setHttpRequestUrl(s.substring(0, iQuest));
	        setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
	      }
	      else {
	        setHttpRequestUrl(s);
	      }
	    }
	  }

	  public X509Certificate[] getCertificateChain()
	  {
	    // The chain is looked up once and cached. On internal listeners it comes from headers;
	    // otherwise, on SSL, it comes from the socket when the socket factory is the JSSE one.
	    // Errors are logged and leave null.
	    if ((this.chain == null) && (this.listener != null)) {
	      if (this.listener.isRegularInternalListener()) {
	        try {
	          this.chain = getCertChainFromHeader(getRequestHeader());
	        } catch (IOException ioe) {
	          Server.logError(ioe);
	        }
	      }
	      else if (isSSL()) {
	        ISocketFactory socketFactory = this.listener.getSocketFactory();
	        if (socketFactory instanceof JSSESecureSocketFactory) {
	          try {
	            this.chain = ((JSSESecureSocketFactory)socketFactory).getCertificateChain(getSocket());
	          }
	          catch (IOException ioe) {
	            Server.logError(ioe);
	          }
	        }
	      }
	    }
	    return this.chain;
	  }

	  public void setCertificateChain(X509Certificate[] chain) {
	    this.chain = chain;
	  }

	  public static void setUseHeaderFieldsForAuthentication(boolean useHeaderFieldsForAuthentication) {
	    HTTPState.useHeaderFieldsForAuthentication = useHeaderFieldsForAuthentication;
	  }

	  public void resolveAlias()
	  {
	    // The alias is resolved by URL and local port. When it changes, the stored URL is replaced
	    // and the header and request URLs are rewritten with a leading slash and the query
	    // reattached; for example, a query "a=1" turns target "t" into "/t?a=1".
	    String use = URLAliasAdmin.resolveUrlAlias(this.gReqUrl, this._localPort);
	    if (this.gReqUrl.equals(use)) {
	      return;
	    }
	    this.gReqUrl = use;
	    if (this.gURLQuery != null) {
	      use = use + "?" + this.gURLQuery;
	    }

	    use = "/" + use;
	    this.gReqHdr.overwriteReqUrl(use);
	    this.gRequest.overwriteReqUrl(use);
	  }

	  protected String getDirective(ProtocolState state) {
	    // URLs starting with "invoke" always use that directive; others use the configured invoke
	    // directive.
	    String directive = "invoke";
	    if (getHttpRequestUrl().startsWith("invoke"))
	      return directive;

	    directive = Config.getProperty("invoke", "watt.server.invokeDirective");

	    return directive;
	  }

	  private boolean isServiceStateful() {
	    // URLs outside the directive are never stateful.
	    String directive = getDirective(this);
	    if (!(getHttpRequestUrl().startsWith(directive)))
	    {
	      return false;
	    }
	    String svcid = getHttpRequestUrl().substring(directive.length());
	    // The rest of the URL is split on '/' and ':' and the first two tokens form the service
	    // name, so "invoke/pub.flow/debugLog" gives "pub.flow" and "debugLog". Fewer than two
	    // tokens, or any exception during lookup, gives false.
	    StringTokenizer st = new StringTokenizer(svcid, "/:");
	    try
	    {
	      if (st.countTokens() < 2)
	      {
	        return false;
	      }
	      NSName svcName = NSName.create(st.nextToken(), st.nextToken());
	      BaseService service = Namespace.getService(svcName);
	      return (!(service.isStateless()));
	    } catch (Exception e) {
	    }
	    return false;
	  }

	  public String getWWWAuthenticateHeaderValue()
	  {
	    String basicAuthField = "";
	    String clientAuth = getListener().getClientAuth();
	    // Digest listeners send a digest challenge built from the remote address and nonce.
	    // "requireKrb" always sends Negotiate, and "requestKrb" does too when no name was read or
	    // the name is "negotiate". Everything else gets a Basic challenge with the configured
	    // realm and encoding.
	    if ("digest".equalsIgnoreCase(clientAuth))
	      basicAuthField = DigestAuthenticator.getAuthenticationHeader(getRemoteAddr(), getNonce());
	    else if ("requireKrb".equals(clientAuth)) {
	      basicAuthField = "Negotiate";
	    }
	    else if (((getUserName() == null) || ("negotiate".equalsIgnoreCase(getUserName()))) && ("requestKrb".equals(clientAuth)))
	      basicAuthField = "Negotiate";
	    else {
	      basicAuthField = "Basic realm=\"" + Config.getHttpSecurityRealm() + "\", encoding=\"" + Config.getHttpAuthEncoding() + "\"";
	    }

	    JournalLogger.log(1, 38, 10, "*** HTTPST:WWWAuthHeaderValue", "returning " + basicAuthField + " for (port=" + getListener().getPort() + ") (auth=" + getListener().getClientAuth() + ") (username=" + getUserName() + ")");

	    return basicAuthField;
	  }

	  /**
	   * The bundle class is created through its public no-argument constructor using a method
	   * handle. The message is formatted with or without arguments; any failure is logged and null
	   * is returned.
	   */
	  private static String formatMessage(Class bundleClass, String key, Object... args)
	  {
	    String str = null;

	    MethodHandle mh = null;
	    try {
	      mh = MethodHandles.lookup().findConstructor(bundleClass, MethodType.methodType(Void.TYPE, new Class[0]));
	      ResourceBundle bundle = (ResourceBundle)mh.invoke();
	      String msg = bundle.getString(key);
	      if ((args == null) || (args.length == 0)) {
	        str = MessageFormatter.format(msg);
	      } else {
	        str = MessageFormatter.format(msg, args);
	      }
	    }
	    catch (Throwable t) {
	      Server.logError(t);
	    }

	    return str;
	  }

	  private void redirectForSSO(String url)
	  {
	    // Request types 2, 1 and 6 get 307, which keeps the request method under HTTP rules; all
	    // others get 302. The target goes in the Location header.
	    if ((getRequestType() == 2) || (getRequestType() == 1) || (getRequestType() == 6))

	      setResponse(307, "Temporary Redirect");
	    else {
	      setResponse(302, "Found");
	    }
	    setResponseFieldValue("Location", url);
	  }
	  
	  void setWorkspaceId() {
		  // Only in multi-workspace mode; the id defaults to "_ROOT". Any query parameter
		  // containing "workspaceId=" supplies the text after its first '=', and the last
		  // non-empty one wins, so "a=1&workspaceId=ws2" gives "ws2".
		  if(Server.isMultiWorkspace) {
			  String workspaceId = "_ROOT";	
			  if(!Strings.isEmpty(gURLQuery)) {				  
				  String[] params = gURLQuery.split("&");	
				  for (String param: params) {
				    if (param.contains("workspaceId=")) {
				      String value = param.substring(param.indexOf("=") + 1);
				      if (!Strings.isEmpty(value)) {
				    	  workspaceId = value;
						}
				    }
				  }
			  }
			  getInvokeState().setWorkspaceId(workspaceId);
		  }
	  }
	}
