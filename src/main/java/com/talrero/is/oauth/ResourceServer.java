/*
 * Validates OAuth bearer tokens on incoming requests and returns the user the request should run
 * as. handleToken chooses a path from the auth server alias: "local" checks tokens held in
 * ConfigStore; any other alias either validates a JWT locally or introspects it, sends a plain
 * token to the external server's introspection endpoint, or, when no external server exists for
 * the alias, asks a remote server through pub.remote. Failures record an OAuth error on the
 * current InvokeState via setError, and setOAuthError later turns that record into the HTTP
 * status, challenge header and error body. Successful paths store owner, client, scope and the raw
 * response as OAuthRuntimeData on the invoke state. Several methods switch the current user or
 * client credentials for one call and restore them in finally blocks, and the static
 * timeToVisitEndpoint schedule is shared by every request.
 */
package com.talrero.is.oauth;

import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.talrero.is.jwt.JWTTokenValidator;
import com.talrero.is.jwt.JWTUtil;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.ExternalAuthServer;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.oidc.IdProviderHelper;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.HTTPInvokeHandlerUtil;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.security.ClientSecurityCredentials;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.security.PublicKey;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.login.LoginException;

/**
 * Holds no per-instance state; the singleton exists only so validateToken and the schedule
 * accessors can be called on an instance, while the other entry points are static.
 */
public class ResourceServer {
    /**
     * Service that validateTokenWithRemoteService invokes on the remote server; validateToken also
     * compares the current service against it before writing a security audit entry.
     */
    private static final String VALIDATION_SVC = "wm.server.oauth:validateAccessToken";
	private static final String secEventType = "AUTHENTICATION";
	private static final String FAILURE = "FAILURE";
    /**
     * Epoch milliseconds after which handleJWT next validates a JWT through the introspection
     * endpoint instead of locally. -1 means no schedule yet, and the first JWT request then sets
     * it to now plus the interval; one value serves all aliases and threads.
     */
    private static long timeToVisitEndpoint = -1;
	private static ResourceServer _instance;

	private ResourceServer() {

	}

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static ResourceServer getInstance() {
        if (_instance == null) {
            _instance = new ResourceServer();
        }
        return _instance;
    }

    /**
     * Looked up on each call with the current invocation's locale, so message text follows the
     * caller's locale.
     */
    private static ResourceBundle getBundle() {
		return BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle", InvokeState.getCurrentLocale());
	}

    public long getTimeToVisitEndpoint(){
        return timeToVisitEndpoint;
    }

    /**
     * Replaces the shared schedule read by handleJWT; setting -1 makes the next JWT request start
     * a new interval from its own time.
     */
    public void setTimeToVisitEndpoint(long time){
        timeToVisitEndpoint = time;
    }

	/**
	 * Checks in order: the access token exists in some store, its Token record exists, the owning
	 * client is enabled (unless the property below turns this off), and the token's scopes cover
	 * the resource. Each failing check records status and error through setError and sets
	 * errMsgKey, and one block at the end audits and throws. The InvokeState therefore already
	 * holds the error for setOAuthError when the LoginException propagates, and a Token is
	 * returned only when every check passed.
	 */
	public Token validateToken(String accessTokenId, String requestedResource) throws LoginException {
		String errMsgKey = null;
		String[] args = null;
		
        AccessToken accessToken = null;
        try {
        	accessToken = ConfigStore.getInstance().getAccessTokenFromAllStores(accessTokenId);

        } catch (Exception e) {
        	// Store lookup failures become a LoginException without any OAuth error being recorded
        	// on the invoke state.
        	throw new LoginException(e.getLocalizedMessage());
		}
		Token tokenInfo = null;
		if (accessToken == null) {
			// The token id is kept in args so that the debug journal entry for a missing token can
			// name it.
			args = new String[] { accessTokenId };
			errMsgKey = "ISS.0010.8044";
			setError("401", null, "invalid_token", errMsgKey, args);
		} else {
			// token exists
			args = new String[] { accessTokenId };
			// The Token is fetched by the id held in the AccessToken record, not by the raw string
			// the caller sent.
			tokenInfo = ConfigStore.getInstance().getToken(accessToken.getTokenId());
			if (tokenInfo == null) {
				errMsgKey = "ISS.0010.8044";
				setError("401", null, "invalid_token", errMsgKey, null);
			} else {
				// Defaults to "true", so the client check runs unless the property is set; any
				// value other than "true" (case-insensitive) skips it and goes straight to the
				// scope check.
				String checkClientEnabled_s = System.getProperty("watt.server.oauth.disableClient.disableTokens",
						"true");
				boolean checkClientEnabled_b = "true".equalsIgnoreCase(checkClientEnabled_s);
				if (checkClientEnabled_b) {
					ClientRegistration client = ConfigStore.getInstance().getClientRegistration(tokenInfo.getClientId());
					// A disabled client yields 400 invalid_request rather than the 401 used when
					// the token is unknown.
					if (!client.isEnabled()) {
						errMsgKey = "ISS.0010.8045";
						setError("400", null, "invalid_request", errMsgKey, null);
					} else {
						if (!isRequestInScope(tokenInfo.getScopes(), requestedResource)) {
			    			errMsgKey = "ISS.0010.8046";
			    			setError("403", null, "insufficient_scope", errMsgKey, null);
						}
					}
				} else {
	    			if (!isRequestInScope(tokenInfo.getScopes(), requestedResource)) {
		    			errMsgKey = "ISS.0010.8046";
		    			setError("403", null, "insufficient_scope", errMsgKey, null);
					}
				}
			}
		}
		// errMsgKey is non-null exactly when one of the checks above failed.
		if (errMsgKey != null) {
			if(AuditLogManager.isSecurityLogEnabled()){
				NSService svc = InvokeState.getCurrentService();
				// No audit entry is written when the current service is VALIDATION_SVC, the
				// service whose returned oauth_error validateTokenWithRemoteService audits on the
				// calling server.
				if(svc == null || !svc.toString().equals(VALIDATION_SVC)){
					String msg = OAuthUtil.formatMessage(errMsgKey, null);
					AuditLogManager.securityLog(secEventType, msg, FAILURE);
				}
			}
			// Only the token-not-found case goes to the debug journal, together with the token id.
			if(errMsgKey.equals("ISS.0010.8044")) {
				JournalLogger.logDebugPlus(18, 10, args);
			}
			throw new LoginException(OAuthUtil.formatMessage(errMsgKey, null, true));
		}
		return tokenInfo;
	}

	/**
	 * Makes a call to the introspection endpoint with an access token and
	 * returns the response from the endpoint.
	 *
	 * @param authServer	Represents the authorization server used to validate the access token.
	 * @param accessToken	The obtained access token.
	 * @param requestUri	The service name of resource which requires authorization from the access token.	
	 * @return Returns a IData containing data received from the introspection endpoint.
	 * @throws LoginException	Thrown when an error occurs during the introspection call.
	 */
	private static IData introspectExternalToken(ExternalAuthServer authServer, String accessToken, String requestUri) throws LoginException {
		// Status codes outside 200 to 299, for example 401 or 302, fail with the status line and
		// response body in the message; only a 2xx response body is parsed as JSON and returned.
		try {
            IData response = sendIntrospectionRequest(accessToken, authServer);
            IData introspectionData = null;
			IDataMap data = new IDataMap(response);

			String status = (String) data.getNested(new Object[] { "header", "status" });
			// A missing or non-numeric status makes parseInt throw NumberFormatException, which
			// the generic catch below turns into a LoginException.
			int statusCode = Integer.parseInt(status);

			if(statusCode <= 199 || statusCode >= 300){
				String statusMsg = (String) data.getNested(new Object[] { "header", "statusMessage" });

				String responseBody = OAuthUtil.getResponseContent(response);
				String msg = BundleUtil.getString(getBundle(), "ISS.0010.8071", status + " " + statusMsg, responseBody);		
				JournalLogger.log(9999, 10, 4, msg);
				throw new LoginException(msg);
			}
			else{
				introspectionData = OAuthUtil.getJSONResponseContent(response);
			}
			return introspectionData;
		} catch (LoginException le) {
			// LoginException is rethrown unchanged so it is not wrapped twice; any other exception
			// is wrapped with its original stack trace copied over.
			throw le;
		} catch (Exception e) {
			LoginException le = new LoginException(e.getLocalizedMessage());
			le.setStackTrace(e.getStackTrace());
			throw le;
		}
	}

	/**
	 * Sends a introspection request to the introspection endpoint of the
	 * external authorization server
	 *
	 * @param accessToken	The obtained access token.
	 * @param extAuthSrvr	Represents the authorization server used to validate the access token.
	 * @return Returns a IData representing the response from the introspection endpoint.
	 * @throws Exception	Thrown when an error occurs during the introspection call.
	 */
    private static IData sendIntrospectionRequest(String accessToken, ExternalAuthServer extAuthSrvr) throws Exception {
        // Runs as Administrator when there is no current user or the user is named Default, sends
        // the client id and decrypted secret as Basic auth, and uses keystore client credentials
        // when a keystore alias is set. It then turns off access checking and calls
        // pub.client:http. The finally block restores the access-check flag, the user and the
        // credentials whatever the outcome.
        User originalUser = InvokeState.getCurrentUser();
        // Changing the current user to administrator
        if (originalUser == null || "Default".equals(originalUser.getName())) {
            User admin = UserManager.getUser("Administrator");
            InvokeState.setCurrentUser(admin);
        }

        // Add authorization data to the request
        IData authData = IDataFactory.create(new Object[][] { { "type", "Basic" }, { "user", extAuthSrvr.getClientId() },
                { "pass", extAuthSrvr.getUnencryptedClientSecret() } });

		// Only the client id is logged here, never the secret.
		StringBuilder msg = new StringBuilder(
			  "Sending introspection request to ").append(extAuthSrvr.getAuthServerName()).append(" using basic auth: client_id=").append(extAuthSrvr.getClientId());
		JournalLogger.log(9999, 10, 5, msg.toString());

		InvokeState invokeState = InvokeState.getCurrentState();

		// Captured before any override so the finally block can put the caller's credentials back.
		ClientSecurityCredentials originalCreds = InvokeState.getClientSecurityCredentials();
		ClientSecurityCredentials creds = null;
		if (extAuthSrvr.getKeystoreAlias() != null) {
			creds = new ClientSecurityCredentials(extAuthSrvr.getKeystoreAlias(), extAuthSrvr.getKeyAlias());
			InvokeState.setClientSecurityCredentials(creds);
			msg = new StringBuilder(
				  "Sending introspection request to ").append(extAuthSrvr.getAuthServerName()).append(" using credentials from keystore alias ")
					.append(creds.getKeystoreAlias()).append(", key ").append(creds.getKeyAlias());
			JournalLogger.log(9999, 10, 5, msg.toString());
		}

		// Form body of the introspection call: the token plus token_type_hint=access_token.
		StringBuffer reqEntity = new StringBuffer();
        reqEntity.append("token=").append(accessToken);
		reqEntity.append("&token_type_hint=access_token");

		boolean originalAccessCheckSetting = invokeState.needAccessCheck();
        IData response = null;
        try{
            // The response is loaded as bytes, which OAuthUtil later reads for the error text or
            // the JSON content; trustStore names the truststore alias configured for the auth
            // server.
            IData introspectionReq = IDataFactory.create(new Object[][] {{ "url", extAuthSrvr.getIntrospectionEndpoint() },
                    { "method", "post" }, { "loadAs", "bytes" }, { "auth", authData },
                    { "headers", IDataFactory.create(new Object[][] { { "Accept", "application/json" },
                            { "Content-type", "application/x-www-form-urlencoded" } }) },
					{ "trustStore", extAuthSrvr.getTruststoreAlias() },
                    { "data", IDataFactory.create(new Object[][] { { "bytes", reqEntity.toString().getBytes() } }) } });


            // The full request is logged only when this journal level is enabled, and then with
            // the password masked by OAuthUtil.
            if (JournalLogger.isLogEnabled(10, 5)) {
                msg = new StringBuilder("Sending introspection request to ").append(extAuthSrvr.getAuthServerName()).append(": ").append(OAuthUtil.getIntrospectionReqStringWithMaskedPassword(introspectionReq));
                JournalLogger.log(9999, 10, 5, msg.toString());
            }

            // Access checking is switched off only for this invoke; the finally block puts back
            // the value read at 229.
            invokeState.setCheckAccess(false);
            response = Service.doInvoke("pub.client", "http", introspectionReq); // request to introspection endpoint
            introspectionReq = null;
            return response;
        } finally{
            // Restoring original access-check setting
            invokeState.setCheckAccess(originalAccessCheckSetting);

            // Restoring original user
            if ((originalUser == null || !InvokeState.getCurrentUser().getName().equals(originalUser.getName()))) {
                // Restores when the original was null, which sets the current user back to null,
                // or when the name differs from the one now current.
                InvokeState.setCurrentUser(originalUser);
            }

            // Credentials are restored only when this method replaced them, so the caller's
            // credentials are otherwise left untouched.
            if (creds != null) {
                InvokeState.setClientSecurityCredentials(originalCreds);
            }
        }
    }

	/**
	 * Checks if the resource being access by the access token is in the
	 * scope values obtained from the introspection response or in the default
	 * scope defined in the authorization server properties.
	 *
	 * @param introspectionMap	The map of key/value pairs included in the response from the introspection endpoint.
	 * @param requestedResource	The service name of resource which requires authorization from the access token.
	 * @param extAuthServer		External authorization server
	 * @return	Returns true if the service of the resource is in scope. False otherwise.
	 * @throws LoginException 	Thrown when an error is encountered during the check.
	 */
	private static boolean isRequestInScopeForExternalToken(IDataMap introspectionMap, String requestedResource, ExternalAuthServer extAuthServer) throws LoginException { 
		// Uses the introspection "scope" field when present and the server's default scope only
		// when that field is absent. A token whose own scope does not match is not retried with
		// the default scope.
		boolean inScope = false;              
		String scopeStr = introspectionMap.getAsString("scope");
        if(scopeStr != null){
            inScope = inActualOrDefaultScope(requestedResource, scopeStr);
        }
        else{
            String defaultScope = extAuthServer.getDefaultScope();
            if(defaultScope != null){
                inScope = inActualOrDefaultScope(requestedResource, defaultScope);
            }
        }

        // A failure is logged with the scope string when the token had one, or with just the
        // server name when only the default scope was tried.
        if(!inScope){
            String asName = extAuthServer.getAuthServerName();
            if(scopeStr == null){        
                JournalLogger.log(17, 10, 4, new String[]{ asName });
            }
            else{
                JournalLogger.log(16, 10, 4, new String[]{ asName, scopeStr });
            }
        }
        return inScope;
	}


	/**
	 * Splits on single spaces, for example "read write" into "read" and "write", and tries each
	 * name that has a ConfigStore mapping. URL templates must equal the resource exactly, and
	 * values go to scopeMatcher, which treats every value as a prefix pattern even when it
	 * contains a colon.
	 */
	private static boolean inActualOrDefaultScope(String requestedResource, String scopeStr) {
        String[] scopes = scopeStr.split(" ");
        for (String scopeName : scopes) {
            Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
            if (scope != null) {
                if(scope.getUrlTemplates() != null && scope.getUrlTemplates().length > 0) {
                    for (String scopeValue : scope.getUrlTemplates()) {
                        if (scopeValue.equals(requestedResource)) {
                            return true;
                        }
                    }
                }
                if (scopeMatcher(scope.getValues(), requestedResource)) {
                    return true;
                }
            }
        }
        return false;
	}

    /**
     * This method matches the scope value with the req URI.
     */
    private static boolean scopeMatcher(String[] values, String requestedResource) {
        // Returns true on the first value that matches the start of the resource; a null array
        // gives false.
        boolean inScope = false;
        if(values != null){
            for (String scopeValue : values) {
                if(scopeMatchesStartOfRequest(requestedResource, scopeValue, true)){
                    inScope = true;
                    break;
                }
            }
        }
        return inScope;
    }

    /**
     * Determine if required service/resource is in scope by checking
     * for a matching URI string in the scopes.
     *
     * URL templates must equal the requested URI. Values containing a colon
     * must equal the requested URI; other values are matched as a pattern
     * against the start of the requested URI.
     *
     * @param scopes - from the client request
     * @param requestURI
     * @return true if requested service is allowed to be accessed.
     */
    private static boolean isRequestInScope(String[] scopes, String requestURI) throws LoginException {

        // Scope names with no mapping are skipped, so a token carrying only unmapped names is
        // never in scope.
        for (String scopeName : scopes) {
            Scope scope = ConfigStore.getInstance().getScopeMapping(scopeName);
            if (scope == null) {
                continue;
            }

            if(scope.getUrlTemplates() != null && scope.getUrlTemplates().length > 0) {
                for (String scopeValue : scope.getUrlTemplates()) {
                    if (scopeValue.equals(requestURI)) {
                        return true;
                    }
                }
            }

            if(scope.getValues() != null && scope.getValues().length > 0) {
                for (String scopeValue : scope.getValues()) {
                    // Does the value have a : colon in it. If so then its a specific service like wm.server.ping:ribbit
                    if(scopeValue.indexOf(':') > 0) {  // means a colon in it.
                        if(scopeValue.equals(requestURI)){    //  matches completely  wm.ipo.served.foo:method
                            return true;
                        }
                    } else {
                        //  leading text in scopeValue matches start of the URI
                        if(scopeMatchesStartOfRequest(requestURI, scopeValue, true)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;

    }

    /**
     * The scope value is compiled as a regular expression and lookingAt anchors the match only at
     * the start of the URI, so trailing text is allowed and '.' matches any character. An invalid
     * pattern throws PatternSyntaxException to the caller.
     */
    private static boolean scopeMatchesStartOfRequest(String requestURI, String scope, boolean replace) {
        String toMatch = scope;
        if(replace){
            scope.replaceAll("/", ".").replaceAll(":", ".");
        }

        Pattern pattern = Pattern.compile(toMatch);
        Matcher matcher = pattern.matcher(requestURI);

        // attempt to match the beginning of the input sequence with the pattern
        return matcher.lookingAt();

    }

	/**
	 * Reads back the keys that setError writes (code, reason, error, msgKey, msgArgs), sets the
	 * status and headers, and then writes the body.
	 */
	public void setOAuthError(HTTPState state, IData oauthError, boolean sagNoAuth) {
		IDataMap pipe = new IDataMap(oauthError);
		int code = pipe.getAsInteger("code");
		String reason = pipe.getAsString("reason");
		String error = pipe.getAsString("error");
		Object args = pipe.get("msgArgs");
		String msg = OAuthUtil.formatMessage(pipe.getAsString("msgKey"), args == null ? null : (Object[])args, true);
		setOAuthErrorHeaders(state, code, reason, error, msg, sagNoAuth);
		setOAuthErrorBody(state, error, msg);
	}

	private void setOAuthErrorHeaders(HTTPState state, int code,
			String reason, String error, String msg, boolean sagNoAuth) {
		HttpHeader respHdr = state.getRespHdr();
		respHdr.setResponse(code, reason);
		// Only a 401 gets a Bearer challenge, for example Bearer realm="...", encoding="...",
		// error="invalid_token", error_description="...". sagNoAuth suppresses just the header,
		// and the cookie id is cleared either way.
		if (code == 401) {
			StringBuilder sb = new StringBuilder("Bearer");
			sb.append(" realm=\"").append(Config.getHttpSecurityRealm());
			sb.append("\" encoding=\"").append(Config.getHttpAuthEncoding());
			sb.append("\", error=\"").append(error);
			sb.append("\", error_description=\"").append(msg).append("\"");
			if(!sagNoAuth){
				respHdr.setField("WWW-Authenticate", sb.toString());
			}
			// clear any possible session cookie ID since this is not
			// session token based authentication
			state.clearCookieID();
		}
		// When the property is "true", the message is also sent as X-OAuth-Error for every status
		// code, not only 401.
		if("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))){
			respHdr.setField("X-OAuth-Error", msg);
		}
	}

	/**
	 * The body carries error and error_description and is written through the response content
	 * handler chosen for this request, so its format follows that handler; write failures are
	 * logged and not rethrown.
	 */
	private void setOAuthErrorBody(HTTPState state, String error, String msg) {
		Values out = new Values();
		out.put("error", error);
		out.put("error_description", msg);
		ContentHandler responseCHandler = HTTPInvokeHandlerUtil.getResponseContentHandler(null, state);
		try {
			responseCHandler.putOutputValues(state.getResponseOutputStream(), out, state.getInvokeState());
		} catch (IOException e) {
			Server.logError(e);
		}
	}

	/**
	 * The code stays a string such as "401"; a null reason is replaced by the recommended reason
	 * phrase for that code before the error is stored on the current InvokeState.
	 */
	private static void setError(String code, String reason, String error, String msgKey, String[] args) {
		if(reason == null){
			reason = HTTPServerUtil.getRecomendedReason(code);
		}
		InvokeState.getCurrentState().setOAuthError(IDataFactory.create(new Object[][]{
			new Object[]{"code", code},
			new Object[]{"reason", reason},
			new Object[]{"error", error},
			new Object[]{"msgKey", msgKey},
			new Object[]{"msgArgs", args}
		}));
	}

	/**
	 * Uses the configured alias, which defaults to "local" when the property is unset.
	 */
	public static String handleToken(String accessToken, String requestedResource) throws LoginException {
		String authServerAlias = Config.getProperty("local", "watt.server.oauth.authServer.alias");
		return handleToken(accessToken, requestedResource, authServerAlias);
	}

	/**
     * This api is used to validate the token and get the owner id.
	 */
	public static String handleToken(String accessToken, String requestedResource, String authServerAlias) throws LoginException {
		try {
			// "local" means tokens issued by this server; any other alias is treated as an
			// external or remote authorization server.
			if("local".equals(authServerAlias)){
				Token token = getInstance().validateToken(accessToken, requestedResource);
				// validateToken throws on every failure, so a non-null Token here has passed all
				// checks.
				if(token != null) {
					IDataMap map = new IDataMap();
					token.getAsMap(map);
					updateOAuthRuntimeData(token.getOwnerId(), OAuthRuntimeData.AuthServerType.THIS_IS, map);
					return token.getOwnerId();
				}
			}
			else{
				if(JWTUtil.isJWTToken(accessToken)) {
					JournalLogger.log(9999, 10, 4, "accessToken is a JWT.");
					return handleJWT(accessToken, requestedResource, authServerAlias);
				} else {
					return handleExternalAccessToken(accessToken, requestedResource, authServerAlias);
				}
			}
		} catch(LoginException e) {
			// Boolean.getBoolean reads a JVM system property; the exception is rethrown whether or
			// not it is logged.
			if(Boolean.getBoolean("watt.server.oauth.log.authErrors")) {
				Server.logError(e);
			}
			throw e;
		}
		// Reached only when local validation returned null; the caller then has no owner id.
		return null;
	}

	private static String handleExternalAccessToken(String accessToken, String requestedResource, String authServerAlias)
			throws LoginException {
		ExternalAuthServer extAuthServer = ExternalAuthServer.getAuthorizationServer(authServerAlias);

		// A configured external server is asked through its introspection endpoint; otherwise the
		// alias is treated as a remote server alias for pub.remote.
		if(extAuthServer != null){
			IData introspectionData = introspectExternalToken(extAuthServer, accessToken, requestedResource);
			return checkExternalTokenActiveAndInScope(accessToken, requestedResource, introspectionData, extAuthServer);
		} else{
			return validateTokenWithRemoteService(accessToken, requestedResource, authServerAlias);
		}
	}

	/**
	 * Checks for the the validity of the access token and whether it is in scope.
	 *
	 * @param accessToken	The obtained access token.
	 * @param requestUri	The service name of resource which requires authorization from the access token.	
	 * @param introspectionData	The IData containing the data from the response of the introspection endpoint
	 * @param extAuthServer	Represents the authorization server used to validate the access token.
	 * @return	Returns the username of the owner of the access token. Returns null if the access token is not valid or current service is not in scope.
	 * @throws LoginException
	 */
	private static String checkExternalTokenActiveAndInScope(String accessToken, String requestUri, IData introspectionData, ExternalAuthServer extAuthServer) throws LoginException {
		// Returns the owner only when the response is active and in scope; otherwise it returns
		// null without throwing.
		String ownerId = null;
		IDataMap introspectionMap = new IDataMap(introspectionData);

		// Checking the "active" field in the reponse
		if("true".equals(introspectionMap.getAsString("active"))){
			// Only the exact string "true" in the active field counts; a missing field or "false"
			// reaches the logging branch instead.
			if(isRequestInScopeForExternalToken(introspectionMap, requestUri, extAuthServer)){
				// The owner is the user name configured on the external server entry, not a value
				// taken from the token.
				ownerId = extAuthServer.getUserName();
				updateOAuthRuntimeData(ownerId, OAuthRuntimeData.AuthServerType.EXTERNAL, introspectionMap);
			}
		} 
		else{
			String asName = extAuthServer.getAuthServerName();

			JournalLogger.log(15, 10, 4, new String[]{ asName, accessToken });
		}
		return ownerId;
	}

	/**
	 * Raises both the session user and the invoke-state user to Administrator, invokes
	 * VALIDATION_SVC on the remote alias, and restores both users in finally. An oauth_error in
	 * the output is copied to this invoke state, audited and thrown; otherwise resource_owner is
	 * returned.
	 */
	private static String validateTokenWithRemoteService(String accessToken, String requestedResource, String authServerAlias) throws LoginException {
		IData input = IDataFactory.create(new Object[][]{
			new Object[]{"token", accessToken},
			new Object[]{"request_uri", requestedResource}
		});
		IDataMap pipe = new IDataMap(input);
		User stateUser = null;
		User sessionUser = null;
		Session session = InvokeState.getCurrentSession();
		if(session != null) {
			sessionUser = session.getUser();
			if(sessionUser == null || !sessionUser.isAdministrator()) {
				session.setUser(UserManager.getUser("Administrator"));
			}
		}
		stateUser = InvokeState.getCurrentUser();
		if(stateUser == null || !stateUser.isAdministrator()) {
			InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
		}
		// $close and $scope SESSION are pub.remote settings for this call, and $service names the
		// remote validation service.
		pipe.put("$close", "true");
		pipe.put("$alias", authServerAlias);
		pipe.put("$service", VALIDATION_SVC);
		pipe.put("$scope", "SESSION");
		IData output = null;
		try {
			output = Service.doInvoke("pub.remote", "invoke", pipe.getIData());
		} catch (Throwable t) {
			// Any failure of the remote call is recorded as a 500, logged with its stack text, and
			// rethrown as OAuthLoginException.
			setError("500", null, "28", "ISS.0010.8050", new String[] { authServerAlias, t.getLocalizedMessage() });
			String message = OAuthUtil.formatMessage("ISS.0010.8050", new String[] { authServerAlias, t.getLocalizedMessage() }, true);
			Server.logError(Server.getErrorText(t), message);
			throw new OAuthLoginException(message);
		} finally {
			if(session != null) {
				// The saved session user is put back even when it was null.
				session.setUser(sessionUser);
			}
			InvokeState.setCurrentUser(stateUser);
		}
		if(output != null) {
			IDataMap outpipe = new IDataMap(output);
			IData oauthError = outpipe.getAsIData("oauth_error");
			if(oauthError != null) {
				// The remote error is stored unchanged, so setOAuthError later renders the remote
				// server's status and message.
				InvokeState.getCurrentState().setOAuthError(oauthError);
				IDataMap err = new IDataMap(oauthError);
				Object args = err.get("msgArgs");
				String msg = OAuthUtil.formatMessage(err.getAsString("msgKey"), args == null ? null : (Object[])args, true);
				AuditLogManager.securityLog(secEventType, msg, FAILURE);
				throw new OAuthLoginException(msg);
			}
			String ownerId = outpipe.getAsString("resource_owner");
			outpipe.getAsString("client_id");
			outpipe.getAsString("scopes");
			// ANOTHER_IS makes updateOAuthRuntimeData read scope under the "scopes" key of the
			// remote output.
			updateOAuthRuntimeData(ownerId, OAuthRuntimeData.AuthServerType.ANOTHER_IS, outpipe);
			return ownerId;

		}
		return null;
	}

	/**
	 * With validateInPlace off, every JWT is introspected. With it on, JWTs are validated locally
	 * and the introspection endpoint is visited at most once per interval. With the default 120
	 * seconds, the first JWT at time t sets the schedule to t+120000 ms and is validated locally,
	 * and the first request after that is introspected and pushes the schedule forward.
	 */
	private static String handleJWT(String accessToken, String requestedResource, String authServerAlias)
			throws LoginException {
		JournalLogger.log(9999, 10, 4, "Handling a JWT.");
		ExternalAuthServer extAuthServer = ExternalAuthServer.getAuthorizationServer(authServerAlias);

		if (Boolean.getBoolean("watt.server.oauth.jwt.validateInPlace")) {
			JournalLogger.log(9999, 10, 4, "The watt property watt.server.oauth.jwt.validateInPlace is set to true.");
			long JwtIntrospectionInterval = Long.getLong("watt.server.oauth.jwt.introspection.interval", 120L);
			long intervalMillis =  JwtIntrospectionInterval * 1000;
			long currentTime = System.currentTimeMillis();
			if (timeToVisitEndpoint == -1) {
				timeToVisitEndpoint = currentTime + intervalMillis;
			}

			// An interval of zero or less never reaches the introspection branch, so every JWT is
			// then validated locally.
			if (intervalMillis > 0 && currentTime > timeToVisitEndpoint) {
				JournalLogger.log(9999, 10, 4, "Validating JWT by visiting introspection endpoint, since current time is greater than the time to visit introspection endpoint.");
				timeToVisitEndpoint = currentTime + intervalMillis;
				String ownerId = handleExternalAccessToken(accessToken, requestedResource, authServerAlias);
				// When introspection yields no owner, the JWKS is reloaded so later local checks
				// use current keys; null is still returned for this request.
				if (ownerId == null && extAuthServer != null) {
					try {
						//Reload the latest keys from JWKS document.
						extAuthServer.loadJWKSet();
					} catch (Exception e) {
						JournalLogger.log(9999, 10, 4, "Error occurred during download JWKS task execution : "+e.getLocalizedMessage());
					}
				} else {
					JournalLogger.log(9999, 10, 4, "Validating JWT by visiting introspection endpoint is done successfully.");
				}
				return ownerId;
			} else {
				JournalLogger.log(9999, 10, 4, "Validating JWT locally.");
				validateJwtInPlace(accessToken, extAuthServer, requestedResource);
				JournalLogger.log(9999, 10, 4, "Validating JWT locally is done successfully.");
				// As with introspection, the owner is the user name configured on the external
				// server entry.
				return extAuthServer.getUserName();
			}
		} else {
			JournalLogger.log(9999, 10, 4, "Validating JWT by visiting introspection endpoint, since the watt property watt.server.oauth.jwt.validateInPlace is set to false.");
			return handleExternalAccessToken(accessToken, requestedResource, authServerAlias);
		}
	}

	private static void validateJwtInPlace(String token, ExternalAuthServer extAuthServer, String requestedResource)
			throws LoginException {
		// The signature is checked first, then the header, then the claims; the first failure
		// throws.
		verifySignature(token, extAuthServer);

		try {
			JWSHeader tokenHeader = JWTUtil.getJWTHeader(token);
			validateTokenHeader(tokenHeader, extAuthServer);

			JWTClaimsSet jwtClaimsSet = JWTUtil.getClaimsSet(token);
			validateTokenClaims(jwtClaimsSet, extAuthServer, requestedResource);

		} catch (Exception e) {
			writeLogAndThrowException("ISS.0010.9044", new String[] {extAuthServer.getAuthServerName(), e.getLocalizedMessage()});
		}
	}

	public static void verifySignature(String token, ExternalAuthServer extAuthServer) throws LoginException {
		JournalLogger.log(9999, 10, 4, "Verify JWT signature.");
		// With a key id, the matching public key from the server's JWKS is used; without one,
		// JWTUtil's issuer-to-certificate mapping is tried.
		boolean sigVerified = false;
		if (Strings.isEmpty(token)){
			writeLogAndThrowException("ISS.0010.9040", extAuthServer.getAuthServerName());

		} else if (extAuthServer == null){
			writeLogAndThrowException("ISS.0010.9041");

		} else {
			try {
				SignedJWT jwsObject = SignedJWT.parse(token);
				String keyID = jwsObject.getHeader().getKeyID();

				if (!Strings.isEmpty(keyID)) {
					JournalLogger.log(9999, 10, 4, "Key Id is available. Verifying signature with public key.");
					sigVerified = JWTUtil.verifyJWTSignature(jwsObject, getPublicKey(keyID, extAuthServer));

				} else {
					JournalLogger.log(9999, 10, 4, "Key Id is missing in header. Verifying with issuer to certificate mapping.");
					sigVerified = JWTUtil.verifyUsingIssuerToCertificateMapping(jwsObject);
				}

				if (sigVerified){
					JournalLogger.log(9999, 10, 4, "Signature verification done successfully.");

				} else {
					writeLogAndThrowException("ISS.0010.9042", extAuthServer.getAuthServerName());
				}
			} catch (Exception e) {
				writeLogAndThrowException("ISS.0010.9044", new String[] {extAuthServer.getAuthServerName(), e.getLocalizedMessage() });
			}
		}
	}

	public static void validateTokenHeader(JWSHeader jwsHeader, ExternalAuthServer extAuthServer)
			throws LoginException {
		JournalLogger.log(9999, 10, 4, "Validating JWT header.");
		if (jwsHeader == null) {
			writeLogAndThrowException("ISS.0010.9045", extAuthServer.getAuthServerName());

		} else {
			// typ must be "at+jwt" or "application/at+jwt", and alg must be non-empty, not "none",
			// and accepted by JWTUtil.validateSupportedAlgo.
			Map<String, Object> headerMap = jwsHeader.toJSONObject();
			String type = (String) headerMap.get("typ");
			String alg = (String) headerMap.get("alg");

			if(Strings.isEmpty(type) || (!type.equals("application/at+jwt") && !type.equals("at+jwt")) ) {
				writeLogAndThrowException("ISS.0010.9046");
			} if(Strings.isEmpty(alg) || alg.equals("none")) {
				writeLogAndThrowException("ISS.0010.9047");
			} else  {
				try {
					JWTUtil.validateSupportedAlgo(alg);
				} catch(ServiceException e) {
					writeLogAndThrowException("ISS.0010.9044", new String[] {extAuthServer.getAuthServerName(), e.getLocalizedMessage() });
				}
			}
			JournalLogger.log(9999, 10, 4, "Validating JWT header is done successfully.");
		}
	}

	public static void validateTokenClaims(JWTClaimsSet claims, ExternalAuthServer extAuthServer, String requestedResource)
			throws LoginException {
		JournalLogger.log(9999, 10, 4, "Validating JWT claims.");
		if (claims == null) {
			writeLogAndThrowException("ISS.0010.9053", extAuthServer.getAuthServerName());

		} else {
			// Claims are checked in order: issuer, audience, subject, expiry, not-before, scope,
			// then client association; the first failure throws.
			Map<String, Object> claimsMap = claims.getClaims();
			String issuer = (String) claimsMap.get("iss");
			Object audience = claimsMap.get("aud");
			// aud may be a single string or a list; non-string list entries are dropped, and any
			// other type gives an empty list, which the audience check then rejects.
			List<String> audList = getListOfStringFromObject(audience);
			String sub = claims.getSubject();
			Date nbf = (Date) claimsMap.get("nbf");
			Date expiryTime = (Date) claimsMap.get("exp");
			String scopeStr = (String) claimsMap.get("scope");

			// The server must have an issuer configured, and the token's iss must validate against
			// it through IdProviderHelper.
			if(Strings.isEmpty(extAuthServer.getIssuer()) || !IdProviderHelper.validate(issuer, extAuthServer.getIssuer())) {
				writeLogAndThrowException("ISS.0010.9048", IdProviderHelper.getValue(issuer), extAuthServer.getAuthServerName());
			} else {
				String[] audArray = audList.toArray(new String[audList.size()]);
				if(Strings.isEmpty(extAuthServer.getAudience()) || !IdProviderHelper.validate(audArray, extAuthServer.getAudience())) {
					writeLogAndThrowException("ISS.0010.9049", IdProviderHelper.getValue(audList));
				} else if (Strings.isEmpty(sub)) {
					writeLogAndThrowException("ISS.0010.9060");

				} else {
					Date currentTime = Date.from(Instant.now());
					// A missing exp fails, and expiry is checked with zero tolerance against the
					// current time.
					if(expiryTime == null || !JWTTokenValidator.verifyExpTimeClaim(expiryTime, currentTime, 0)) {
						String[] subs = expiryTime != null ? new String[] {extAuthServer.getAuthServerName(), expiryTime.toString(), currentTime.toString()}
								: new String[] {extAuthServer.getAuthServerName(), null, currentTime.toString()};

						writeLogAndThrowException("ISS.0010.9051", subs);

					} else if (!JWTTokenValidator.verifyNotBeforeTimeClaim(nbf, currentTime, 0)) { // Not before time
						String[] subs = {extAuthServer.getAuthServerName(), nbf.toString(), currentTime.toString()};
						writeLogAndThrowException("ISS.0010.9052", subs);

					} else { // Check scope
						// An empty scope claim falls back to the server's default scope; without a
						// default the token is rejected.
						if (Strings.isEmpty(scopeStr)) {
							if (Strings.isEmpty(extAuthServer.getDefaultScope())) {
								writeLogAndThrowException("ISS.0010.9050", extAuthServer.getAuthServerName());
							} else {
								scopeStr = extAuthServer.getDefaultScope();
							}
						}

						String[] scopes = scopeStr.split(" ");
						if (!isRequestInScope(scopes, requestedResource)) {
							writeLogAndThrowException("ISS.0010.9054", scopeStr, extAuthServer.getAuthServerName(), requestedResource);
						} else {
							// The client is the registration whose id equals the external server's
							// client id; at least one token scope must be allowed for it.
							ClientRegistration client = ConfigStore.getInstance().getClientRegistration(extAuthServer.getClientId());

							if (!existsScopeClientAssociation(scopes, client)) {
								writeLogAndThrowException("ISS.0010.8048", scopeStr, client.getName(), client.getVersion());
							} else {
								JournalLogger.log(9999, 10, 4, "Validating JWT claims is done successfully.");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reuses the runtime data already on the invoke state or creates it. EXTERNAL responses hold
	 * the scope under "scope", while local Token maps and remote outputs use "scopes".
	 */
	private static void updateOAuthRuntimeData(String ownerId, OAuthRuntimeData.AuthServerType asType, IDataMap introspectionResponse) {
		InvokeState state = InvokeState.getCurrentState();
		OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
		if (oauthData == null)
			oauthData = new OAuthRuntimeData();

		String scopeKey = asType == OAuthRuntimeData.AuthServerType.EXTERNAL ? "scope" : "scopes";
		oauthData.setScope(introspectionResponse.getAsString(scopeKey));
		oauthData.setResourceOwnerId(ownerId);
		oauthData.setClientId(introspectionResponse.getAsString("client_id"));
		oauthData.setAuthServerType(asType);
		oauthData.setIntrospectionResponse(introspectionResponse);
		// The cookie id is cleared, as in setOAuthErrorHeaders, because this request is
		// authenticated by token rather than by session.
		if (state.getProtocolInfoIf() instanceof ProtocolState) {
			((ProtocolState)state.getProtocolInfoIf()).clearCookieID();
		}
		state.setOAuthRuntimeData(oauthData);
	}

	/**
	 * The first call with a positive interval (default 3600 seconds) starts the periodic JWKS
	 * download, guarded by OAuthUtil's started flag. The key for this kid is then parsed as an RSA
	 * JWK; a ParseException reports ISS.0010.9032 and any other failure reports ISS.0010.9031.
	 */
	private static PublicKey getPublicKey(String keyId, ExternalAuthServer extAuthServer) throws Exception {
		PublicKey publicKey = null;
		if (Strings.isEmpty(keyId)) {
			writeLogAndThrowException("ISS.0010.9030", new String[] {extAuthServer.getJwksUri(), extAuthServer.getAuthServerName()});

		} else { 
			try {
				//If the watt property watt.server.oauth.jwks.download.interval is > 0, 
				//schedule a task to download jwks periodically from /jwks endpoint.
				//This is executed only one time even though we call getPublicKey() multiple times.
				long jwksDownloadInterval = Long.getLong("watt.server.oauth.jwks.download.interval", 3600L);
				if(jwksDownloadInterval > 0 && !OAuthUtil.jwksDownloadSchedulerStarted){
					JournalLogger.log(9999, 10, 4, "Start scheduler to download public keys periodically from the jwks endpoint.");
					OAuthUtil.startJwksDownloadScheduler(extAuthServer, jwksDownloadInterval);
				}
				
				String jwk = extAuthServer.getPublicKeyForKid(keyId);
				RSAKey rsaKey = RSAKey.parse(jwk);
				publicKey = rsaKey.toPublicKey();

			} catch(ParseException pe) {
				writeLogAndThrowException("ISS.0010.9032", new String[] {keyId, extAuthServer.getJwksUri(), extAuthServer.getAuthServerName()});

			} catch (Exception e) {
				writeLogAndThrowException("ISS.0010.9031", new String[] { keyId, e.getLocalizedMessage() });
			}
		}
		return publicKey;
	}

	/**
	 * Never returns normally. The detailed message goes only to the journal, and the thrown
	 * exception carries the generic ISS.0010.9043 text, so every failure looks the same to the
	 * caller.
	 */
	public static void writeLogAndThrowException(String key, Object... params) throws LoginException {
		String message = BundleUtil.getString(getBundle(), key, params);
		JournalLogger.log(9999, 10, 4, message);
		throw new OAuthLoginException(BundleUtil.getString(getBundle(), "ISS.0010.9043"));
	}

	/**
	 * For example, ["api", 5] gives ["api"], "api" gives ["api"], and null gives an empty list.
	 */
	private static List<String> getListOfStringFromObject(Object objectList) {
		List<String> stringList = new ArrayList<String>();
		if(objectList instanceof List) {
			for(Object object: (List<Object>)objectList) {
				if(object instanceof String) {
					stringList.add((String) object);
				}
			}
		} else if(objectList instanceof String) {
			stringList.add((String) objectList);
		}
		return stringList;
	}

	/**
	 * True as soon as any one scope is allowed for the client; an empty array gives false.
	 */
	public static boolean existsScopeClientAssociation(String[] scopes, ClientRegistration client) {
		for(String scope : scopes) {
			if(client.isScopeAllowed(scope)) {
				return true;
			}
		}
		return false;
	}
}
