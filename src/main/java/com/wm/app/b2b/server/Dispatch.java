package com.wm.app.b2b.server;

import com.talrero.is.alert.AlertConstants;
import com.talrero.is.cors.CORSConfig;
import com.talrero.is.cors.CORSException;
import com.talrero.is.cors.CORSHandler;
import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayCustomFilterException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.interceptor.HttpInterceptorException;
import com.talrero.is.interceptor.HttpInterceptorManager;
import com.talrero.is.log.HttpLoggerFactory;
import com.talrero.is.monitor.api.API;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.ResourceServer;
import com.talrero.is.oidc.ThirdPartyAuthRequiredException;
import com.talrero.is.util.DebugLogger;
import com.talrero.lang.StringExt;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockedException;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardException;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.ssllog.SSLSessionLogger;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.NetEOFException;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;

/**
 * An abstract dispatcher. This class is used to dispatch an incoming
 * request to a handler. Subclasses provide the state, the handshake
 * and the request handling. Request and response information is
 * maintained in an HTTPState object.
 *
 */
public abstract class Dispatch implements Runnable {
	//---------------------Constants-------------------------
	private static final String PROP_DEBUG = "watt.net.dispatch.debug";
	private static DebugLogger dlog = null;
	private static final String secEventType = "AUTHENTICATION";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";
	private static final String ADMIN_DIRECTIVE = "admin";

	public static final int HTTPDSPTCH0001 = 1;
	public static final int HTTPDSPTCH0002 = 2;
	public static final int HTTPDSPTCH0003 = 3;
	public static final int HTTPDSPTCH0004 = 4;
	public static final int HTTPDSPTCH0005 = 5;
	public static final int HTTPDSPTCH0006 = 6;
	public static final int HTTPDSPTCH0012 = 12;

	//---------------------Fields----------------------------
	HTTPState gState;

	private boolean sslLogged = false;

	static int gLoginFailureLimit;
	static {
		// A limit of 0 (also used when the property is not a number) turns off login-failure
		// counting and the alert mail.
		String lf = System.getProperty("watt.server.loginFailureLimit", "5");
		try {
			gLoginFailureLimit = Integer.parseInt(lf);
		} catch (NumberFormatException e) {
			gLoginFailureLimit = 0;
		}

		initAllowDirective();
	}

	Socket conn;
	String gListenerKey;
	Values gContext;
	boolean firsttime = true;
	
	boolean needsConnectionCloseHeader = false;
	boolean isRGConnection = false;

	static HashSet<String>	gDirectivesAllowed;	// set by the static block above; an initializer here would clear it again

	/**
	 * Flag to indicate if this dispatch thread is waiting for a request or processing.
	 */
	boolean isWaitingForRequest = true;
	
	private static SessionManager sessMgr;

	boolean resetAuditRuntime = Boolean.getBoolean("watt.server.http.auditReset");
	
	abstract protected void getState() throws IOException;
	abstract protected HTTPHandler getHandler();	// an existing one, if any
	abstract protected HTTPHandler getDefaultHandler();
	abstract protected long getLastDeny();
	abstract protected void setLastDeny(long lastDeny);
	abstract protected long getLoginFailures();
	abstract protected void setLoginFailures(int loginFailures);
	abstract protected void incLoginFailures();
	abstract protected void handleHandshake() throws IOException;
	abstract protected boolean handleRequest(boolean defaultAllowed) throws IOException, AccessException, HTTPServiceException;

	/**
	 * Constructor
	 *
	 * @param conn socket connection
	 * @param listenerKey a string in the format host.port identifying the listener
	 * @param context listener context values
	 */
	public Dispatch(Socket conn, String listenerKey, Values context) {
		this.conn = conn;
		this.gListenerKey = listenerKey;
		this.gContext = context;
	}

	/** 
   * Returns whether an HTTP request directive is allowed
	 * on the local port specified.
   * @param directive HTTP directive
	 * @param port local port
   * @return boolean indicates if it is allowed
   */
	protected boolean allowed(String directive, int port) {
		// Per-port entries are stored as directive name plus port, e.g. "admin5555". A per-port
		// entry wins; otherwise a directive that appears bare in the list is denied on every port
		// not listed for it, and a directive absent from the list is allowed everywhere.
		if(gDirectivesAllowed.contains(directive+port)) {
			return true;
		} else {
			//check for default condition.
			//if default is not there
			return !gDirectivesAllowed.contains(directive);
		}
	}

	/** 
   * Returns whether the default directive is allowed
	 * on the local port specified.
   * @param port local port
   * @return boolean indicates if it is allowed
   */
	protected boolean allowDefault(int port) {
		// Same rule as allowed() applied to the pseudo-directive "default": with "default,5555"
		// configured, only port 5555 permits default handling.
		if(gDirectivesAllowed.contains("default"+port)) {
			return true;
		} else {
			//check for default condition.
			//if default is not there
			return !gDirectivesAllowed.contains("default");
		}
	}

	
	/**
	 * Parse HTTP directive list definition
	 */
	static synchronized protected void initAllowDirective()
	{
		// Runs once from the static initializer; later calls return early, so a change to
		// watt.server.allowDirective is not picked up until the class is reloaded.
		if(gDirectivesAllowed != null)	return;
		String aio = Config.getProperty("watt.server.allowDirective");
		String list[] = Strings.getCSL(aio);
		gDirectivesAllowed = new HashSet<String>();
		if(list != null) {
			String curdir=null;
			String tmp;
			for(int i=0; i<list.length; i++) {
				// A numeric token is a port belonging to the last directive name seen, so
				// "admin,5555,5556,web" yields admin, admin5555, admin5556 and web. A leading port
				// with no name before it is stored with the prefix "null". An empty token would
				// throw from charAt(0).
				if(Character.isDigit(list[i].charAt(0))) {
					tmp = curdir+list[i];
					gDirectivesAllowed.add(tmp);
				} else {
					curdir = list[i];
					gDirectivesAllowed.add(curdir);
				}
			}
		}
	}

	/**
	 * Handle closing the connection.
	 *
	 * Notifies the HTTP listeners on this dispatcher's port that the
	 * connection was closed.
	 */
	protected void handleConnectionClose(Socket socket)
	{
		String portAsString = InvokeState.getPortFromListenerKey(gListenerKey);
		int port = Integer.parseInt(portAsString);
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		for (ServerListenerIf listener: listeners) {
			if (listener instanceof HTTPServerListenerIf) {
				if (listener.getPort() == port) {
					((HTTPServerListenerIf)listener).handleConnectionClose(this);
				}
			}
		}
  }

	/**
	 * Close an existing connection.
	 */
	protected void closeSocket(Socket socket)
	{
		if (socket != null) {
			try {
				if (isDebug()) {
					getDebugLogger().log("Dispatch closing socket");
				}
				socket.close();
			}
			catch (IOException e) {
				logSocketDetails();
			}
		}
	}

	/**
	 * Process the protocol header.
	 *
	 * @exception AccessException
	 * @exception IOException
	 */
	protected void processHeader()
	throws AccessException, IOException
	{
		gState.processHeader();
	}

	/**
	 * run
	 */
	public void run() {

		// Set again at the top of each loop pass, because the invoke state is per thread and may
		// be replaced while a request is handled.
		InvokeState.setStatelessPort(gListenerKey);

		do {
			if (isDebug()) {
				getDebugLogger().log("");
			}
			if (isDebug()) {
				getDebugLogger().log("Dispatch.run at start of loop");
			}

			InvokeState.setCurrentSocket(conn);
			InvokeState.setCurrentListenerKey(gListenerKey);
			InvokeState.setRGConnection(isRGConnection);

			InvokeState.setStatelessPort(gListenerKey);
			InvokeState.resetRequestData();

			if (resetAuditRuntime) {
				InvokeState.resetAuditRuntime();
			}

			// reset status since we are waiting for request
			isWaitingForRequest = true;

			// Flags for metrics
			long startTime = System.currentTimeMillis();
			Throwable thrownExc = null;
			boolean eligibleForMetrics = false;

			try {
				// The protocol state is created only on the first request of a connection and
				// reused for keep-alive requests that follow.
				if (gState == null) {
					getState();
					if (gContext.immutable().getBoolean("ssl")) {
						String trustStore = gContext.getString("trustStore");
						if (trustStore != null) {
							gState.setListenerTruststore(trustStore);
						}
					}
				}

				// Client authentication is skipped for reverse invoke connections
				// unless watt.server.revInvoke.proxyMapUserCerts is "true".
				if (this instanceof HTTPRevInvokeDispatch) {
					String proxyMapUserCerts = Config.getProperty("watt.server.revInvoke.proxyMapUserCerts");
					if (proxyMapUserCerts == null || !proxyMapUserCerts.equals("true")) {
						gState.setSkipClientAuth(true);
					}
				}

				String threadName = Strings.cat("HTTP Handler ", gState.getHostAddr(), " LocalPort: ",
						String.valueOf(gState.getLocalPort()), " RemotePort: ", String.valueOf(gState.getRemotePort()));
				Thread.currentThread().setName(threadName);

				// The flag stays true while blocked reading the next header, so
				// isWaitingForRequest() reports an idle keep-alive connection rather than one that
				// is busy.
				isWaitingForRequest = true;
				gState.readHeader();
				// IP filtering runs after the header is read because it may need the
				// X-Forwarded-For field.
				checkIPAccess();
				isWaitingForRequest = false;

				// Perform TLS handshake
				handleHandshake();

				// CORS Pre-Flight Request Handling
				if (CORSConfig.getInstance().isCorsEnabled()) {
					CORSHandler.getInstance().processRequest(gState);
				}

				// HOST Header validation
				String hostHeader = gState.getRequestFieldValue("Host");
				if (!isValidHostHeader(hostHeader)) {
					// A Host value that is not allowed ends in a 403 and closes the connection
					// through the HttpFormatException handler.
					throw new HttpFormatException(HttpMessageBundle.class, "41", "", 403);
				}

				switch (gState.getRequestType()) {
					// Type 3 sends no body but is otherwise handled like the types that follow, so
					// it deliberately falls into the shared case.
					case 3: {
						HTTPResponse response = gState.getResponse();
						response.setUseContent(false);
					}
					// fall through
					case 0:
					case 1:
					case 2:
					case 5:
					case 6:
					case 8: {

						gState.setWorkspaceId();
						gState.resolveAlias();

						String directive = gState.getDirective();

						/* Following code should not be executed for Mediator requests */
						if (gState.getRequestType() == 5 && !MediatorHelper.isMediatorRequest(gState.getRequestUrl())) {
							// When the property is false, OPTIONS gets a 405 and the connection is
							// closed, without running any handler.
							String optionsAllowed = System.getProperty("watt.server.http.allowOptions", "true");
							if (!Boolean.parseBoolean(optionsAllowed)) {
								gState.setResponse(405, HTTPMessages.getClientMessage("27"));
								requestConnectionClose();
								break;
							}

							if (gState.getRequestFieldValue("Access-Control-Request-Method") != null) {
								// By pass client auth for OPTIONS request (CORS related).
								gState.setSkipClientAuth(true);
							}

							// These OPTIONS answers are built without processHeader or
							// handleRequest; the switch breaks out at once. Only the listed
							// directives go on to full processing.
							if (directive != null && directive.equals("graphql") ) {

								//OPTIONS request to 'graphql' endpoint will be bounded between GET and POST irrespective of its namespace.
								gState.setResponseFieldValue("Allow", "GET, POST");
								requestConnectionClose();
								break;
							} else if (directive != null &&
									!(directive.equals("rest") || 
									 directive.equals(URLAliasAdmin.CUSTOM_REST_DIRECTIVE) || 
									 directive.equals("restv2") || 
									 directive.equals(URLAliasAdmin.CUSTOM_RESTV2_DIRECTIVE) || 
									 directive.equals("rad") || 
									 directive.equals("admin"))){
								gState.setResponseFieldValue("Allow", "DELETE, GET, HEAD, OPTIONS, POST, PUT");
								requestConnectionClose();
								break;

							}
						}
						
						processHeader();
						logSSLProps();

						if (HttpInterceptorManager.isEnabled()) {
							gState.initSocket(conn);
							HttpInterceptorManager.preProcess(gState);
						}

						// The local port of the actual socket is used for the directive check, not
						// the port taken from the listener key.
						int port = gState.gSocket.getLocalPort();

						// Restrict access on admin ports
						if (AdminPortsAccessManager.isRequestRestricted(gState)) {
							String requestURL = gState.getHttpRequestUrl();
							if (!AdminPortsAccessManager.isExemptedURL(requestURL)) {
								throw new HttpFormatException(HttpMessageBundle.class, "40", "", 403);
							}
						}

						// check if u can access the port for the directive requested
						boolean allow = allowed(directive, port);
						boolean defallow = allowDefault(port);
						
						// defallow is not checked here; it is passed to the subclass, which
						// decides whether an unmatched request may use the default handler.
						if (!allow) {
							if(AuditLogManager.isSecurityLogEnabled()) {
								AuditLogManager.securityLog("AUTHENTICATION", "230", "FAILURE", 
														new Object[] {directive, port});
							}
							throw new HttpFormatException(HttpMessageBundle.class, "25", "", 403);
						}

						if (isDebug()) {
							getDebugLogger().log("Dispatch.run calling handleRequest");
						}
						// Set only once the request reaches the handler, so requests refused
						// earlier send no dispatch event.
						eligibleForMetrics = true; // Eligible to send to metrics
						// Let the subclass handle the request.
						if (handleRequest(defallow)) {

							boolean logAnonymousRequest = Config.getBooleanProperty(false,"watt.server.securityLog.logAnonymousRequests");
							if (logAnonymousRequest) {
								if (AuditLogManager.isSecurityLogEnabled()) {
									 Object protocolInfo = InvokeState.getCurrentState().getProtocolInfoIf();
									 if (protocolInfo!= null && protocolInfo instanceof HTTPState) {
										 HTTPState httpState =  (HTTPState) protocolInfo;
										 if((httpState != null) && gState.getUserName() == null && httpState.getHttpRequestUrl().contains("ws/")) {
											 Object[] logValue = new Object[] {UserManager.getUser(gState.getUserName()), httpState.getLocalPort() + " -> '" + httpState.getHttpRequestUrl() +"'", httpState.getRemoteAddr() };
											 AuditLogManager.securityLog("AUTHENTICATION", "411", "SUCCESS", logValue);
									     } 
									 }
								}
							}

							HTTPRequest request = gState.getRequest();
							// drain for potential malformed requests
							Socket socket = gState.getSocket();
							// The 50 ms timeout keeps this read from stalling on a client that
							// sends nothing more. The old timeout is put back in finally, and only
							// when it was read successfully.
							if (request != null && socket != null && gState.getRequestType() == 6) {
								int prevTimeout = -1;
								try {
									prevTimeout = socket.getSoTimeout();
									socket.setSoTimeout(50); // milliseconds
									InputStream is = request.getInputStream();
									byte[] buffer = new byte[1024];
									// Read until end of stream or until the timeout raises an
									// IOException; either one ends the drain.
									while (true) {
										if (is.read(buffer) < 0) {
											break;
										}
									}
									if (isDebug()) {
										getDebugLogger().log("Dispatch drained.");
									}
								} catch (IOException ioe) {
									if (isDebug()) {
										getDebugLogger().log("Dispatch drain caught IOE: " + ioe.getMessage());
									}
									if (ioe instanceof HttpFormatException) {
										gState.setResponse(((HttpFormatException)ioe).getCode(), ((HttpFormatException)ioe).getMessage());
										requestConnectionClose();
									}
								} finally {
									if (socket != null && prevTimeout != -1) {
										// Dont throw any exception from here.
										// Handle local try/catch
										try {
											socket.setSoTimeout(prevTimeout);
										} catch (IOException ioe) {
											if (isDebug()) {
												getDebugLogger().log("Dispatch drain setSOTimeout got IOE: " + ioe.getMessage());
											}
										}
									}
								}
							}

							if (isDebug()) {
								getDebugLogger().log("Dispatch.run - handleRequest returned true. Breaking out of loop.");
							}
							// we're done
							break;
						}
					}

					default:
							// Unsupported request type, or the request was not handled
							gState.setResponse(501, HTTPMessages.getClientMessage("8"));
							requestConnectionClose();
				}

				// Keep-Alive is echoed only for HTTP/1.0 clients that asked for it, because
				// HTTP/1.1 connections are persistent by default.
				if (needsConnKeepAlive(gState.getRequestHeader())) {
					gState.getResponseHeader().addField("Connection","Keep-Alive");
				}

			} catch (IPAccessException ipe) {				// IP Access exception
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run caught IPAccessException");
					logSocketDetails();
				}
				// The close is requested before the 403 is set, so the Connection: close header
				// goes out with the response.
				requestConnectionClose();
				gState.setResponse(403, HTTPMessages.getClientMessage("12"));

			} catch (HTTPServiceException hse) {							// HTTP Service Exception
				if (isDebug()){
					getDebugLogger().log("Dispatch.run caught in HttpServiceException");
					getDebugLogger().log(Strings.getErrorText(hse, false));
				}
				if (Strings.isEmpty(hse.getExceptionPhrase())) {
					String exceptionPhrase = String.valueOf(HTTPServiceException.HttpStatusCode.getRFCCodeAndPhrase(hse.getStatusCode()));
					gState.setResponse(hse.getStatusCode(), exceptionPhrase);
				} else {
	                gState.setResponse(hse.getStatusCode(), hse.getExceptionPhrase());
				}
            } catch (HttpFormatException e) {				// bad request syntax, send back and drop connection
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run caught HttpFormatException");
					getDebugLogger().log(Strings.getErrorText(e, false));
					logSocketDetails();
				}
				thrownExc = e;
				
				requestConnectionClose();
				// Marks the header as bad so that finally still sends this error response even
				// though gDidReadHeader is false.
				gState.gDidReadHeaderFail = true;
				gState.setResponse(e.getCode(), e.getMessage());

				// Send ISC.0064.9111 error messages as text/html
				if(e.getMessage() != null && e.getMessage().contains("ISC.0064.9111")) {
					gState.gRespHdr.setField("Content-Type", "text/html");
				}
			} catch (HttpInterceptorException e) {		// http interceptor exception, send back and drop connection
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run caught HttpInterceptorException");
					logSocketDetails();
				}
				thrownExc = e;
				requestConnectionClose();
				gState.setResponse(e.getCode(), e.getMessage());
			} catch (AccessException e) {			// access denied exception
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run caught AccessException");
					logSocketDetails();
				}
				Boolean isGettingRedirectedToBlankPage = null;
				// Authentication failures are kept out of dispatch metrics, even when
				// handleRequest had already been reached.
				eligibleForMetrics = false; // do Not send auth denied. to metrics
				thrownExc = e;

				// Connection close is expected on Auth failures from Dispatch
				requestConnectionClose();

				boolean	oauthError = false;
				boolean passwordExpired = false;
				boolean accountLocked = false;
				boolean methodNotAllowed = false;
				boolean notFound = false;

				InvokeState invokeState = InvokeState.getCurrentState();
				if (invokeState != null && invokeState.getOAuthError() != null) {
					oauthError = true;
					boolean sagNoAuth = false;
					if (gState.getReqHdr().getFieldValue("SAG-Authentication-Not-Required") != null) {
						sagNoAuth = true;
					}

					// Populate the response from the pending OAuth error, then clear it.
					ResourceServer.getInstance().setOAuthError(gState, invokeState.getOAuthError(), sagNoAuth);
					// Cleared after being copied into the response so a stale OAuth error cannot
					// affect the next request on this thread.
					invokeState.setOAuthError(null);
				}
				
				String clientAuth = gContext.getString("clientAuth");
				
				if (gState.badSidPresented()) {
					Session session = InvokeState.getCurrentSession();
					if (session != null) {
						// *AccessException* thrown because SessionID in http request header is bad.
						// Clean up the session
						gState.cleanUpSession(session);
					}
					// With idProvider client auth, a bad session id does not produce a 401 here.
					if (!"idProvider".equals(clientAuth)) {
					  gState.setResponse(401, HTTPMessages.getClientMessage("2"));
					}
				}
				else if (e instanceof CSRFGuardException && (gState.getReqUrl() == null || !gState.getReqUrl().endsWith(".dsp"))) {
					// we are not sending 403 when request is towards *.dsp
					gState.setResponse(403, HTTPMessages.getClientMessage("13"));
				} else if (e instanceof EnterpriseGatewayCustomFilterException) {
					// Custom application level errors from Enterprise Gateway

					String respMsg = gState.getResponseMessage() ;
					HTTPInvokeHandlerUtil.getResponseContentHandler(null, gState);
					try {
						gState.gResponse.write(EncUtil.getNetBytes(respMsg));
					} catch(IOException ioe) {
						Server.logError(ioe);
					}
				} else if (e instanceof EnterpriseGatewayException) {		// Other Error from Enterprise Gateway

					// Send back 403 response with the localized message
					String lMsg = e.getLocalizedMessage(gState.getLocale());
					gState.setResponse(403, EncUtil.filterNewLineChars(lMsg));

					gState.safeCleanupSession(InvokeState.getCurrentSession());

					// Send the message as text/html
					gState.gRespHdr.setField("Content-Type", "text/html");
					try {
						gState.gResponse.write(EncUtil.getNetBytes(e.getLocalizedMessage()) ) ;
					} catch (IOException e1) {
						Server.logError(e1);
					}

				} else if (e instanceof PortAccessException) {
					gState.setResponse(403, e.getLocalizedMessage(gState.getLocale()));
					gState.safeCleanupSession(InvokeState.getCurrentSession());
				} else if (e instanceof UserNotFoundException) {
					
					gState.setResponse(401, e.getLocalizedMessage(gState.getLocale()));
					gState.safeCleanupSession(InvokeState.getCurrentSession());
				} else if(e instanceof NotFoundException) {

					notFound = true;
					gState.setResponse(404, e.getLocalizedMessage(gState.getLocale()));
				} else if (e instanceof MethodNotAllowedException) {

					methodNotAllowed = true;
					gState.setResponse(405, e.getLocalizedMessage(gState.getLocale()));
				} else if (e instanceof CORSException) {

					gState.setResponse(403, e.getLocalizedMessage(gState.getLocale()));
				} else if (e instanceof ThirdPartyAuthRequiredException) {
					// the response is left unchanged here
				} else if (e instanceof OAuthClientException) {
					gState.setResponse(400, e.getLocalizedMessage(gState.getLocale()));
				} else if (e instanceof PasswordExpiredException) {
					String msg = HTTPMessages.getClientMessage("32");

					gState.setResponse(403, msg);
					HTTPInvokeHandlerUtil.getResponseContentHandler(null, gState);
					try {
						gState.gResponse.write(EncUtil.getNetBytes(msg));
					} catch(IOException ioe) {
						Server.logError(ioe);
					}

					gState.safeCleanupSession(InvokeState.getCurrentSession());
					passwordExpired = true;
				} else if (e instanceof AccountLockedException) {

					populateAccountLockingResponse();

					gState.safeCleanupSession(InvokeState.getCurrentSession());
					accountLocked = true;
				} else if (e instanceof ChangeOnLoginException) {
					String defaultPkg = System.getProperty("watt.server.defaultPackage", "WmAdmin");
					gState.gRespHdr.setField("Location", "/"+defaultPkg);
					gState.setResponse(303, "See Other");
					gState.cleanUpSession(InvokeState.getCurrentSession());
				} else if (e instanceof AuthorizationException) {

					gState.setResponse(403, e.getMessage());
					
				} else {
					
					// For any other AccessException the failure is counted against the user, and a
					// lock can result from this very request.
					AccountDetails accountDetails = AccountLockingManager.getInstance().processFailedLogin(gState.getUserName());
					if (AccountLockingManager.getInstance().isAccountLocked(accountDetails)) {
						populateAccountLockingResponse();
						gState.safeCleanupSession(InvokeState.getCurrentSession());

						accountLocked = true;
					} else {
						/* If authentication failed and no error response code is set yet */
						if (gState.getResponseCode() < 400) {
							String reqUrl = gState.getReqUrl();
							gState.getUrlQuery();

							Boolean clientTimeDSPsCalled = null;
							String redirectURL = null;
							
							// The first argument to getProperty here is "false" and the property
							// name comes second, which is the reverse of the getProperty("", name)
							// call in isValidHostHeader.
							boolean clientTimeoutRedirect = Boolean.parseBoolean(Config.getProperty("false", "watt.server.clientTimeoutRedirect"));
							if(clientTimeoutRedirect) {

								// isEmpty() throws if getReqUrl() returns null.
								if (reqUrl.isEmpty()) {
									clientTimeDSPsCalled = null;
								} else if (reqUrl.endsWith("blankdsp.dsp")) {
									clientTimeDSPsCalled = true;
									isGettingRedirectedToBlankPage = true;
									gState.safeCleanupSession(InvokeState.getCurrentSession());
								} else if (reqUrl.endsWith("sessionTimeout_withCSRF.dsp")) {
									clientTimeDSPsCalled = true;
									isGettingRedirectedToBlankPage = false;
								} else if (reqUrl.endsWith(".dsp")) {
									// redirect other DSP requests to blankdsp.dsp
									clientTimeDSPsCalled = false;
									redirectURL = "/WmRoot/blankdsp.dsp";
								}
							}
							

							// Only plain DSP requests, those not aimed at the two timeout pages,
							// are redirected to blankdsp.dsp with a 302.
							if ( clientTimeDSPsCalled != null && !clientTimeDSPsCalled) {

								//populate response, for redirect
								isGettingRedirectedToBlankPage = true;
								Session curSession = gState.getInvokeState().getSession();
								gState.cleanUpSession(curSession);
								gState.setResponse(302, "Found");

								gState.setResponseFieldValue("Location", redirectURL);
							} else {
								gState.setResponse(401, e.getLocalizedMessage(gState.getLocale()));
								gState.safeCleanupSession(InvokeState.getCurrentSession());
								setNoAccessResponseMessage(gState);
							}
						} else {
							if( gState.getResponseMessage() == null || gState.getResponseMessage().equals("OK")){
								gState.setResponseMessage(e.getLocalizedMessage(gState.getLocale()));
							}
						}
					}
				}

				// isGettingRedirectedToBlankPage has three states: null means no DSP redirect took
				// place, true means a redirect to the blank page, and false means the
				// session-timeout page.
				if (//No WWW-Authenticate header if client auth is 'require'/'idProvider', unless redirecting to the session timeout page
						("require".equals(clientAuth) || "idProvider".equals(clientAuth)) && (isGettingRedirectedToBlankPage == null || isGettingRedirectedToBlankPage == true)
						) {
					//Found no need to get the client auth again from user

				}	else {

					if (isGettingRedirectedToBlankPage == null) {

						// Failures that already carry their own response (OAuth, expired password,
						// locked account, 405, 404) get no WWW-Authenticate challenge.
						if (!oauthError 
							&& !passwordExpired
							&& !accountLocked
							&& !methodNotAllowed
							&& !notFound
						) {
							//Added for IL users
							boolean respSet = false;
							if(Server.inILive() && InvokeState.getCurrentSession()!= null)
							{
								String tid = (String) gState.getInvokeState().getSession().get("tenantID");
								String sid = (String) gState.getInvokeState().getSession().get("stageID");
								
								
								//We will send WWWUAUTH only if the User is found, that means mere null TID/SID doesn't lead to 401
								
								User currentUser = gState.getInvokeState().getCurrentUser();
								// Only a resolved user who has both a tenant and a stage gets a
								// 403 instead of a 401 challenge.
								if(tid != null && sid != null && currentUser != null)
								{
									gState.setResponse(403, e.getLocalizedMessage(gState.getLocale()));
									gState.safeCleanupSession(InvokeState.getCurrentSession());
									respSet = true;

								}
							}
							if(!respSet)
							{
								gState.checkAndAddWWWAuthHeader();
							}
						}
					} else if (!isGettingRedirectedToBlankPage) { 
						gState.checkAndAddWWWAuthHeader();
					}
				}

				// Add to the auth failures list
				if (gState.getUserName() != null) {
					long now  = System.currentTimeMillis();
					// The stored "last deny" value ends up as the time elapsed since the previous
					// failure, not a timestamp. On the next failure that elapsed value is
					// subtracted from now, so the comparison below uses a mixed value; 0 means no
					// earlier failure.
					long lastDeny = getLastDeny() > (long)0 ? now - getLastDeny() : 0;
					setLastDeny(lastDeny);

					Session session = InvokeState.getCurrentSession();
					if (session != null && !(e instanceof NotFoundException))
					{
						session.setLastAuthFailed(true);
					}

					if (gLoginFailureLimit > 0) {
						if (lastDeny < gLoginFailureLimit) {
							incLoginFailures();
						}

						// The counter is reset before the mail is sent, so one alert goes out for
						// each time the limit is passed.
						if (getLoginFailures() > gLoginFailureLimit) {
							setLoginFailures(0);
							// notify by mail and alert
							ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.EmailMessageBundle");
							
							String subject = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_SUBJECT);
							String body = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_BODY);

							Integer iPort = gState.getLocalPort();
							String localPort = iPort.toString();

							Object subs [] = new Object[2];
							subs[0] = gState.getUserName();
							subs[1] = localPort;

							body = MessageFormat.format(body, subs);
							Server.sendMail(subject,body);

							// Issue ISAlert so the administrator(s) know about the brute-force attempt
							Server.emitAlert(AlertConstants.Channel.Authentication.getId(), AlertConstants.Severity.Error, subject, body);
						}
					}
					String rgClient = getRGClient();
					// log security login failure event.
					String[] logVals;
					if (rgClient == null) {
						logVals = new String[] { gState.getUserName() , gState.getLocalPort() + " -> '" + gState.getHttpRequestUrl() +"'", gState.getHostAddr() };
					} else {
						logVals = new String[] { gState.getUserName() , gState.getLocalPort() + " -> '" + gState.getHttpRequestUrl() +"'", rgClient, gState.getHostAddr() };
					}
					JournalLogger.logCritical(rgClient == null ? 2 : 12,
							53, logVals);
				}

				Session context = InvokeState.getCurrentSession();
				String ssnid = context != null ? context.getSessionID() : "system";

				// Send an alarm event for the access failure
				if(!gState.badSidPresented())
				{
					AlarmEvent event = new AlarmEvent(new Date(),
							  gState.getHttpRequestUrl(),
							  ssnid,
							  "type:" + e.getClass().getName() +
							  		" user:" + gState.getUserName() +
							  		" port:" + gState.getLocalPort() +
							  		"' from:" + gState.getHostAddr().toString() +
							  		" msg:" + e.getMessage()
							  	);
							  	
					EventManager.sendEvent(event);				
				}			

			} catch (IOException e) {
				thrownExc = e;
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run caught IOException");
					getDebugLogger().log(Strings.getErrorText(e, false));
					logSocketDetails();
				}
				if (e instanceof NetEOFException) {
					eligibleForMetrics = false;
				}
				forceConnectionClose();
				// A socket error or timeout sets the code to -1, and finally sends no response for
				// -1.
				if (e instanceof SocketException || e instanceof SocketTimeoutException) {
					gState.setResponse(-1, e.getMessage());
				} else {
					gState.setResponse(500, e.getMessage());
				}
			} catch (Throwable e) {      				// something completely unexpected								
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run caught Throwable");
					logSocketDetails();
				}
				thrownExc = e;
				forceConnectionClose();
				gState.setResponse(500, e.getMessage());
				JournalLogger.logDebugPlus(3, 3, 53, e.getLocalizedMessage());
				// Checked exceptions are recorded only in the journal; runtime exceptions and
				// Errors also go to the server error log.
				if (e instanceof RuntimeException || e instanceof Error) {
					Server.logError(e);
				}	
			} finally {
				// startTime is always set from the clock above, so the zero branch is never taken;
				// duration is the wall time of this one request in milliseconds.
				long duration = startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
				if (isDebug()) {
					getDebugLogger().log("Dispatch.run in finally: " + duration + ' ' + System.currentTimeMillis());
				}
				boolean saveSession = true;

				InvokeState state = gState.getInvokeState();
				Session sess = null;
				NSService srvc = null;
				if (state != null) {
					sess =  state.getSession();
					srvc = state.getService();
				}

				gState.cleanupForwardableHeaders();

				try {
					// Decide whether the session is kept
					if (sess != null && gState.isNewSession() && state.isDocHandlerStateless()) {
						if(gState != null && gState.getDirective() != null &&
								"web".equals(gState.getDirective())){
							saveSession = true;
						} else if (state.isOpenIDRequest()) { // For OpenId request we need to store the session for getting login page for further login and consequent auth request.
							saveSession = true;
						} else if (srvc == null) {
							saveSession = false;
						} else if(state.isSOAPServiceStateless()) {
							saveSession = false;
						} else if( srvc instanceof BaseService && (((BaseService)state.getService()).isStateless()) ) {
							saveSession = false;
						} else if(state.isStatelessSession()) {
							saveSession = false;
						}
					} else if (sess != null && gState.isNewSession() && srvc instanceof BaseService
							   && ((BaseService)srvc).isStateless() && !sess.isKeepSession()) {
						// no need to add a Set-Cookie header
						// for a brand new stateless session
						saveSession = false;
					}

					// state is assumed non-null here and below; a null invoke state would throw
					// inside this try, and the exception is caught as a generic Exception.
					if (state.closeSocket()) {
						requestConnectionClose();
					}
					if (!saveSession) {
						JournalLogger.logDebugPlus(3, 9999, 12, "clearing Set-Cookie header");
						gState.clearCookieID();
					}
					// A response is sent only after a header was read, or after a header read that
					// failed; a bare connection drop gets no response.
					if (gState.gDidReadHeader) {
						if (connectionShouldClose(gState.getRequestHeader())) {
							requestConnectionClose();
						}
						HTTPRequest request = gState.getRequest();
						if(request != null) {
							try {
								// Leftover body bytes are drained so that the next keep-alive
								// request starts on a clean stream.
								request.drainInput();
							} catch (IOException ioe) {
								thrownExc = ioe;
								if (ioe instanceof HttpFormatException) {
									gState.setResponse(((HttpFormatException)ioe).getCode(), ioe.getMessage());
									requestConnectionClose();
								}
							}
						}

						// if the LogOut Service is invoked ,then inform the client ,application to discard all resources.
						boolean shutdownSecurity = handleLogOutAndShutdownSecurity();
						if (shutdownSecurity) {
							saveSession = false;
						}

						HTTPResponse response = gState.getResponse();
						if (response != null) {
							if (gState.getResponseCode() != -1) {
								response.send();
								if (isDebug()) {
									getDebugLogger().log("Dispatch.run response sent (gDidReadHeader)");
								}
							}
						}
					}
					else if (gState.gDidReadHeaderFail) {
						HTTPResponse response = gState.getResponse();
						if (response != null) {
							if (gState.getResponseCode() != -1) {
								response.send();
								if (isDebug()) {
									getDebugLogger().log("Dispatch.run response sent (gDidReadHeaderFail)");
								}
							}
						}
					}

					// Flush any output. Socket close is handled below.
					if (gState.getResponseOutputStream() != null) {
						gState.getResponseOutputStream().flush();
						if (isDebug()) {
							getDebugLogger().log("Dispatch.run flushed outputstream");
						}
					}
					// without a socket, close the streams directly
					if (!gState.gLoop && gState.getSocket() == null) {
						if (gState.getInStream() != null) {
							gState.getInStream().close();
						}
						if (gState.getOutStream() != null) {
							gState.getOutStream().close();
						}
					}

					if (isDebug()) {
						getDebugLogger().log("Dispatch.run at end of try block");
					}
				} catch (IOException ex) {
					if (isDebug()) {
						getDebugLogger().log("Dispatch.run IOException - no flush/close: ");
						getDebugLogger().log(Server.getErrorText(ex));
						logSocketDetails();
					}
					thrownExc = ex;
					forceConnectionClose();   // don't check gLoop, just close it
				} catch (Exception ex) {
					if (isDebug()) {
						getDebugLogger().log(Server.getErrorText(ex));
						logSocketDetails();
					}
					thrownExc = ex;
					forceConnectionClose();
					Server.logError(ex);
					JournalLogger.logDebugPlus(3, 5, 53, ex.getLocalizedMessage());
				} finally {
					// remove the socket from the session
					if (sess != null) {
						// The socket is detached and the JAAS subject cleared even when sending
						// failed, so a saved session keeps neither.
						sess.setSocket(null);
						//clear jaas subject when request is completed.
						if (!Boolean.getBoolean("watt.server.auth.session.retainJaasSubject")) {
						    sess.setJaasSubject(null);
						}
					}
				}

				// HTTP log entry AFTER everything else and BEFORE the
				// session is saved or killed
				if (gState.gDidReadHeader) {
					HttpLoggerFactory.getHttpLogger().log(gState,startTime);
				}

				// Save context if required - only after everything
				if (!saveSession || state.isStatelessPort()) {
					if (isDebug()) {
						getDebugLogger().log("Dispatch.run killing session");
					}
					
					getSessionMgr().killContext(sess);
					
					state.setSOAPServiceStatelessStatus(false);

					// the session was killed, so no cookie is sent
					HttpHeader respHdr = gState.getRespHdr();
					// The Set-Cookie header is removed after the response is sent, so it affects
					// only headers built later.
					if (respHdr != null) {
						respHdr.clearField("Set-Cookie");
					}

				}
				else {
					if (sess != null && sess.isKeepSession()) {
						if (isDebug()) {
							getDebugLogger().log("Dispatch.run saving session");
						}
						StateManager.saveContext(sess);
					}
				}

				// Checked a second time because the session handling above may change what
				// closeSocket() returns.
				if (state.closeSocket()) {
					requestConnectionClose();
				}

				if (API.getAdmin().isEnabled() && eligibleForMetrics && EventManager.hasSubscribers("com.wm.app.b2b.server.event.ServiceDispatchEvent")) {
					ServiceDispatchEvent sde = new ServiceDispatchEvent(gState, thrownExc);
					sde.setDuration(duration);
					EventManager.sendEvent(sde);
				}

				// clear the state
				gState.clear();

			} // finally for main try

			if (isDebug()) {
				getDebugLogger().log("Dispatch.run at bottom of loop. gLoop=" + gState.gLoop);
			}
			if (gState.gLoop) {
				// doing gLoop - so clear out current envelope data if there is any
				InvokeState state = InvokeState.getCurrentState();
				if (state != null) {
					state.setEnvelopeData(null);
				}
			}
			if (isDebug() && gState.gLoop) {
				getDebugLogger().log("!!!!!! Dispatch.run LOOPING !!!!!!");
			}

		} while (gState.gLoop && !Thread.currentThread().isInterrupted());

		if (isDebug()) {
			getDebugLogger().log("Dispatch.run exited loop");
		}

		closeSocket(gState.getSocket());
		handleConnectionClose(gState.getSocket());
	}


	private void checkIPAccess() throws IPAccessException
	{
		ServerListenerIf listener = ListenerAdmin.getListener(gListenerKey);
		if ((listener instanceof HTTPServerListenerIf)) {

			boolean ignoreXForwardedForHeader = Config.getBooleanProperty(true, "watt.server.ports.ipaccess.ignoreXForwardedForHeader");
			String xForwardedFor = gState.getRequestHeader().getFieldValue("X-Forwarded-For");
			try {
				InetAddress addr = null;

				// By default the socket peer address is used. X-Forwarded-For is used only when
				// the property is false and the header is present.
				if (ignoreXForwardedForHeader || xForwardedFor == null) {
					addr = conn.getInetAddress();
				} else {
					String hostAddr = EnterpriseGatewayUtil.getHostAddr(gState, ignoreXForwardedForHeader);
					addr = InetAddress.getByName(hostAddr);   
				}

				boolean isAllowed = listener.isAccessAllowed(addr);
				if (!isAllowed) {
					JournalLogger.logWarning(7, 46, listener.getProtocol(), addr);
					throw new IPAccessException();				
				}
			} catch(UnknownHostException e) {
				Server.logError(e);
				// A forwarded address that cannot be resolved is treated as denied.
				throw new IPAccessException();
			}		
		}
	}	

	//see if this is an SSL connection and log the SSL session info once
	private void logSSLProps() throws IOException {
		// Logged at most once per connection, and only if the logger reports success.
		if (!sslLogged && conn instanceof SSLSocket ) {
			sslLogged = SSLSessionLogger.log(conn,gListenerKey,gState);
		}
	}

	private void populateAccountLockingResponse() {
		String msg = HTTPMessages.getClientMessage("33");
		msg = MessageFormatter.format(msg, new Object[]{ gState.getUserName() });

		gState.setResponse(403, msg);
		HTTPInvokeHandlerUtil.getResponseContentHandler(null, gState);

		try {
			gState.gResponse.write(EncUtil.getNetBytes(msg) ) ;
		} catch (IOException ioe) {
			Server.logError(ioe);
		}
	}

	/**
	 * HTTP/1.1 closes only on "close", which also marks that an explicit Connection: close header
	 * is needed. HTTP/1.0 closes unless the client sent Keep-Alive. Any other version always
	 * closes.
	 */
	protected boolean connectionShouldClose(HttpHeader header) {
		boolean retval = false;

		//if  a request is made in HTTP1.0 and no conn header, default is close...

		String connectionValue = header.getFieldValue("Connection");

		String version = header.getVersion();

		if ("HTTP/1.1".equalsIgnoreCase(version)) {
			// http1.1
			// keep alive should at least be there - unless a "close" header.
			if ("close".equalsIgnoreCase(connectionValue)) {
				retval = true;
				needsConnectionCloseHeader = true;
			}
		} else if ("HTTP/1.0".equalsIgnoreCase(version)) {
			// http1.0
			// should have "keep-alive" in the connection field
			// if there is none or the connection field is not set
			if (!"Keep-Alive".equalsIgnoreCase(connectionValue)) {
				retval = true;
			}
		} else {
			// http0.9 and others
			// no connection field is assumed

			retval = true;
		}
		return retval;
	}

	/**
	 * Writes a redirect to the configured no-access URL into the response, if one is set.
	 *
	 * @param state
	 */
	private void setNoAccessResponseMessage(ProtocolState state) {
		try {
			String noAccessUrl = Config.getProperty("watt.server.noAccessURL");
			if (!StringExt.isEmpty(noAccessUrl, true)) {
				// noAccessUrl is placed into the script as-is, without escaping.
				state.gResponse.write(EncUtil.getNetBytes("<script language=\"JavaScript\">window.location.href=\"" + noAccessUrl+ "\";</script>"));
			}
		} catch (IOException ioe) {
			// A failed write stops the keep-alive loop after this request.
			gState.gLoop = false;
			if (isDebug()) {
				getDebugLogger().log("Error while writing in response ");
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Returns true when the header is for a connection that would otherwise stay open: any
	 * HTTP/1.1 header, or HTTP/1.0 with Keep-Alive. Those are the cases where an explicit close
	 * must be sent.
	 */
	protected boolean needsConnClose(HttpHeader header) {
		boolean retval = false;
		if (header != null) {
			String version = header.getVersion();
			String connectionValue = header.getFieldValue("Connection");
			if ("HTTP/1.1".equalsIgnoreCase(version) ||
				"HTTP/1.0".equalsIgnoreCase(version) && "Keep-Alive".equalsIgnoreCase(connectionValue)) {
				retval = true;
			} 
		}
		return retval;
	}

	protected boolean needsConnKeepAlive(HttpHeader header) {
		boolean retval = false;

		if (header != null) {
			String version = header.getVersion();

			// keep-alive should only be set for http1.0
			// http1.1 treats all connections as keep-alive
			if ("HTTP/1.0".equalsIgnoreCase(version)) {
				String connectionValue = header.getFieldValue("Connection");
				if ("Keep-Alive".equalsIgnoreCase(connectionValue)) {
					retval = true;
				}
			}
		}
		return retval;
	}

	protected void addConnectionCloseHeader() {
		// Checks the response header's version, so HTTP/1.0 responses without Keep-Alive are left
		// without a close field.
		if (needsConnectionCloseHeader || needsConnClose(gState.getRespHdr())) {
			HttpHeader respHdr = gState.getRespHdr();
			if (respHdr != null) {
				respHdr.setField("Connection", "close");
			}
		}
	}
	
	protected void requestConnectionClose() {
  	forceConnectionClose();
  }

  /**
   * Make sure the current http req/resp sequence is the last one for this connection.
   */
  public final void forceConnectionClose() {
		if (isDebug()) {
			getDebugLogger().log("Dispatch: setting gLoop to false and adding \"Connection:close\" ");
		}
    // Clearing gLoop is what actually ends the loop; the header only tells the client.
    gState.gLoop = false;
    addConnectionCloseHeader();
  }

  /** Returns if this dispatch thread is waiting for the next request or still processing current request. */
  public boolean isWaitingForRequest() {
  	return isWaitingForRequest;
  }
  
  /** Force Dispatch to run in a while(gLoop) loop */
  public void setgLoop(boolean gLoop) {
  	this.gState.gLoop = gLoop;
  }

  /**
   * Check if the connection was from the RGroup.
   */
  protected String getRGClient(){
	  // A null return means the connection did not come from a relay group; subclasses override
	  // this.
	  return null;
  }

 /*
  * If the LogOut Service is invoked ,then inform the client ,application to discard all resources.
  */
  private boolean handleLogOutAndShutdownSecurity(){
     boolean shutdownSecurityisEnabled=false;
     //check whtr the LogOut Service is invoked
     InvokeState state = gState.getInvokeState();
 	 NSService srvc = null;
 	 if (state != null)
 	 {
 		 srvc = state.getService();
 		 if(srvc!=null) {
 			String serviceName = srvc.getNSName().getFullName();
 			if(serviceName!=null && serviceName.equals("wm.server:disconnect")) {
 				shutdownSecurityisEnabled=true;
 			   /*
 			    * Add "Cache-Control" response header to request client side applications to discard any resources
 			    * that it has obtained from the server.
 			    */
 				gState.setResponseFieldValue("Cache-Control", "private , must-revalidate");
 			   /*
 			    * This header is used for allowing the client side applications to discard
 			    * any data that it has obtained from the server after the expiration time
 			    * of the cache.
 			    */
 				gState.setResponseFieldValue("Expires", " 210000");
 				/*
 				 * Since there is no valid session, the session cookie is cleared
 				 */
 				gState.clearCookieID();
 			}
 		 }
 	 }

    return shutdownSecurityisEnabled;
  }


	/**
	 * Get the session manager
	 * 
	 * @return the session manager
	 */
	private static final SessionManager getSessionMgr() {
		// Lazy creation without synchronization can build the manager twice under concurrency. If
		// creation fails this returns null.
		if (sessMgr == null) {
			try {
				sessMgr = SessionManager.create();
			} catch(Exception e) {
				JournalLogger.logError(9998, 53, e);
			}
		}
		return sessMgr;
	}
	
	private static DebugLogger getDebugLogger() {
		// Unsynchronized lazy creation; concurrent first calls may each build a logger.
		if (dlog == null) {
			File dir = Server.getResources().getLogDir();
			File file = new File(dir, "DispatcherDebug.log");

            // uses the unsafe initializer rather than the dynamic load version
			dlog = DebugLogger.unsafeGetDebugLogger(file);
		}
		return dlog;
	}
	
	private static boolean isDebug() {
		return Config.getBooleanProperty(false, PROP_DEBUG);
	}
	
	private void logSocketDetails() {
		if (gState == null || gState.gSocket == null) {
			getDebugLogger().log("Either gState or gState.gSocket is NULL :(");
		} else {
			getDebugLogger().log("Dispatch: LocalSocketAddress: " + gState.gSocket.getLocalSocketAddress() + ", RemoteSocketAddress: " + 	gState.gSocket.getRemoteSocketAddress());
		}
	}

	/**
	 * Check if Host header is valid
	 * Using the below configuration properties:
	 * 	No checks required if whitelist not configured
	 * 	Host should be either localhost and system's IP 
	 *  or should match configured hosts ("*." entries match subdomains)
	 */
	private boolean isValidHostHeader(String hostHeader) throws UnknownHostException {
		String configHost = Config.getProperty("", "watt.server.security.allowedHostHeaders");
		if (Strings.isEmpty(configHost)) return true; // Whitelist not set.
		if (Strings.isEmpty(hostHeader)) return false;
		if (isDebug()) {
			getDebugLogger().log("Host header:" + hostHeader);
		}
		
		// exclude port from host header.
		String hostHeaderWithoutPort = hostHeader.matches("\\[[^\\]]*\\](:\\d+)?") ? hostHeader.substring(0, hostHeader.indexOf(']') + 1) : hostHeader.split(":")[0];
		
		String hostAddress = getLocalHost();
		if (isDebug()) {
			getDebugLogger().log("Host Address:" + hostAddress);
		}
		
		// Check if header is localhost/loopback address or system's IP 
		if (hostHeaderWithoutPort.equalsIgnoreCase("localhost") ||
		    hostHeaderWithoutPort.equals("127.0.0.1") ||
		    hostHeaderWithoutPort.equals("[::1]") ||
		    hostHeaderWithoutPort.equalsIgnoreCase(hostAddress)) {
			return true;
		}
		String[] whitelistedHosts = configHost.split(",");
		// The whitelist is compared against the full header, port included, so an entry of
		// "example.com" does not match "example.com:443".
		hostHeader = hostHeader.trim().toLowerCase(Locale.ROOT);
		for(String whitelistedHost : whitelistedHosts) {
			whitelistedHost = whitelistedHost.trim().toLowerCase(Locale.ROOT);
			if(whitelistedHost.equals(hostHeader)) {
				return true;
			}
			if(whitelistedHost.startsWith("*.")) {
				// "*.example.com" becomes ^(.+)\.example\.com$, which requires at least one label
				// before the domain, so the bare domain does not match.
				String domainPattern = whitelistedHost.substring(2).replace(".", "\\.");
				String regexPattern = String.format("^(.+)\\.%s$", domainPattern);
				if(hostHeader.matches(regexPattern)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Get the local HostAddress for host header validation
	 * @return the local host address, or "localhost" if it cannot be resolved
	 */
	 public static String getLocalHost()  
	 {  
	  String localhost = "localhost";
	  try {  
	   // Resolved on every call. If resolution fails the result is "localhost", which the loopback
	   // check already accepts.
	   InetAddress add = InetAddress.getLocalHost();  
	   localhost = add.getHostAddress();  
	  } catch (UnknownHostException e) {  
	   JournalLogger.logError(9998, 53, e);
	  }  
	  return localhost;  
	 }
}
