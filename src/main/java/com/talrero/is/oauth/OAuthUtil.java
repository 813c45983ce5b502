package com.talrero.is.oauth;

import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.ExternalAuthServer;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuthorizationException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.JSONCoder;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.text.Strings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

public class OAuthUtil {
	//Audit Log related Constants
	private static final String secEventType = "AUTHENTICATION";
	private static final String FAILURE = "FAILURE";
	
	public static boolean jwksDownloadSchedulerStarted = false;
	private static JWKSetDownloadManager jwksDownloadManager;

	// package visibility - only methods of this class should access this
	static ResourceBundle getBundle() {
		return BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle");
	}

	/**
	 * Garner OAuthSettings from property settings
	 * @param pipe see OAuthService doc
	 */
	public static void getOAuthSettings(IDataMap pipe) {
		pipe.put("requireHTTPS", Config.getProperty("watt.server.oauth.requireHTTPS"));
		pipe.put("requirePKCE", Config.getProperty("watt.server.oauth.requirePKCE"));
		pipe.put("authCodeLifetime", Config.getProperty("watt.server.oauth.authCode.expirySeconds"));
		pipe.put("accessTokenLifetime", Config.getProperty("watt.server.oauth.token.defaultExpirySeconds"));
		pipe.put("authServerAlias", Config.getProperty("local", "watt.server.oauth.authServer.alias"));
		pipe.put("tokenEndpointAuth", Config.getProperty("session", "watt.server.oauth.token.endpoint.auth"));
		pipe.put("validateJWTsLocally", Config.getProperty("false", "watt.server.oauth.jwt.validateInPlace"));
		// Defaults are passed as strings so unset properties still show a value, e.g. 120 seconds
		// introspection and 3600 seconds JWKS download.
		pipe.put("jwtIntrospectionInterval", Config.getProperty(Integer.toString(120), "watt.server.oauth.jwt.introspection.interval"));
		pipe.put("jwksDownloadInterval", Config.getProperty(Integer.toString(3600), "watt.server.oauth.jwks.download.interval"));
	}
	
	/**
	 * Return the globally configured access token lifetime
	 * @return access token lifetime in seconds
	 */
	public static int getGlobalAccessTokenLifetime() {
		return Config.getIntProperty(3600, "watt.server.oauth.token.defaultExpirySeconds");
	}
	
	/**
	 * Return globally configured authorization code lifetime 
	 * @return authorization code lifetime in seconds
	 */
	public static int getGlobalAuthCodeLifetime() {
		return Config.getIntProperty(600, "watt.server.oauth.authCode.expirySeconds");
	}
	
	/**
	 * Garner Approval Screen Settings from property settings
	 * @param pipe pipeline data to populate with minor Web UI settings needed to configure approval page
	 */
	public static void getApprovalPageSettings(IDataMap pipe) {
		pipe.put("approvalpg_title", Config.getProperty("watt.server.oauth.approvalpage.title"));
		pipe.put("approvalpg_logo_filename", makeAbsoluteURL(Config.getProperty("watt.server.oauth.approvalpage.logo")));
		pipe.put("approvalpg_heading", Config.getProperty("watt.server.oauth.approvalpage.header"));
		pipe.put("approvalpg_footer", Config.getProperty("watt.server.oauth.approvalpage.footer"));
		pipe.put("approvalpg_hostport", getHostAndPort());
	}
	
	/**
	 * Return the OAuth client ID associated with the current OAuth request (if any).
	 * The OAuth Client ID is stashed in the current InvokeState for easy reference. 
	 * @return client ID, or null if none
	 */
	public static String getCurrentClientId() {
		String clientId = null;
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
			if (oauthData != null) {
				clientId = oauthData.getClientId();
			}
		}
		return clientId;
	}
	
	/**
	 * Return the current resource owner. This should be same as the current user name for the session
	 * @return resource owner ID, or null if none
	 */
	public static String getCurrentResourceOwner() {
		String currentUser = null;
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
			if (oauthData != null) {
				currentUser = oauthData.getResourceOwnerId();
			}
		}
		return currentUser;
	}
	
	/**
	 * Return true if the current request being handled is an OAuth request, i.e. OAuth runtime data is attached
	 * or the Authorization header carries a Bearer or access_token credential.
	 * @return true for an OAuth request
	 */
	public static boolean isOAuthRequest() {
		boolean isOAuth = false;
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			OAuthRuntimeData oauthData = state.getOAuthRuntimeData();
			isOAuth = (oauthData != null && !oauthData.isEmpty());
		}
		// When no OAuth runtime data is attached, the Authorization header scheme is checked
		// instead, so requests handled by custom validators are still recognised.
		if (!isOAuth) {
			/* As currently we are allowing custom validators by this API, 
			 * we need to procure some hint about the custom validator. */
			InvokeState currentState = InvokeState.getCurrentState();
			if (null != currentState) {
				ProtocolInfoIf pi = currentState.getProtocolInfoIf();
				if (pi instanceof ProtocolState) {
					ProtocolState ps = (ProtocolState)pi;
					HttpHeader reqHdr = ps.getReqHdr();
					if (reqHdr != null) {
						String authHdr = reqHdr.getFieldValue("AUTHORIZATION");
						if (authHdr != null) {
							// Only the first space-separated token is compared, so "Bearer abc"
							// and "bearer" alone both count; an empty header yields one empty
							// token and no match.
							String[] authHdrTokens = authHdr.split(" ");
							if (	authHdrTokens[0].equalsIgnoreCase("Bearer")
								||	authHdrTokens[0].equalsIgnoreCase("access_token")) {
								isOAuth = true;
							}
						}
					}
				}
			}
		}
		return isOAuth;
	}

	/**
	 * Set an HTTP error response status, with no body.
	 * @param pipe				pipeline to receive code, reason and message
	 * @param code				HTTP response code, e.g. '500'
	 * @param reason			optional HTTP reason, e.g. 'Internal Server Error'. This can be null.
	 * @param msgKey			key to look up in OAuthErrorBundle
	 * @param args				optional arguments if key is a formatted message
	 * @throws ServiceException	most likely thrown when cannot write to services pipeline
	 */
	public static void setErrorResponse(IDataMap pipe, String code, String reason, String msgKey, Object args[]) throws ServiceException {
		if (reason == null) {
			reason = HTTPServerUtil.getRecomendedReason(code);
		}
		// The message is prefixed with "[key] " here, so the pipeline message and the
		// X-OAuth-Error header carry the bundle key.
		String message = formatMessage(msgKey, args, true); 
		try {
			IData responseCode = IDataFactory.create(new Object[][] {
					{ "responseCode", code },
					{ "reasonPhrase", reason },
			});
			Service.doInvoke("pub.flow", "setResponseCode", responseCode);

			String[][] headers;
			// This is a JVM system property, not a watt server property, so it must be set on the
			// JVM command line to take effect.
			if("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
				headers = new String[][] {{ "Content-Type", "application/json; charset=UTF-8" }, 
											{"X-OAuth-Error", message} };
			} else {
				headers = new String[][] {{ "Content-Type", "application/json; charset=UTF-8" } };
			}
			HTTPServerUtil.setResponseHeaders(headers, false);
			pipe.put("code", code);
			pipe.put("reason", reason);
			if (message != null) {
				pipe.put("message", message);
			}
		} catch (Exception e) {
			throwServiceException(e);
		}
	}
	
	/**
	 * Set an HTTP error response status, with a JSON OAuth2 error body.
	 * @param code				HTTP response code, e.g. '500'
	 * @param reason			optional HTTP reason, e.g. 'Internal Server Error'. This can be null.
	 * @param error				OAuth2 error code, e.g. 'invalid_client'
	 * @param errDescKey		Message key in the service resource bundle that describes the error
	 * @param errDescArgs		array of substitution values for error description, or null if none
	 * @throws ServiceException	most likely thrown when cannot write to services pipeline
	 */
	public static void setOAuthErrorResponse(String code, String reason, String error, String errDescKey, Object errDescArgs[]) throws ServiceException {
		String errDescription = formatMessage(errDescKey, errDescArgs, true); 
		setOAuthErrorResponse(code, reason, error, errDescription);
	}
	
	/**
	 * Set an HTTP error response status, with a JSON OAuth2 error body.
	 * @param code				HTTP response code, e.g. '500'
	 * @param reason			optional HTTP reason, e.g. 'Internal Server Error'. This can be null.
	 * @param error				OAuth2 error code, e.g. 'invalid_client'
	 * @param errorDescription	error description
	 * @throws ServiceException	most likely thrown when cannot write to services pipeline
	 */
	public static void setOAuthErrorResponse(String code, String reason, String error, String errorDescription) throws ServiceException {
		if (reason == null) {
			reason = HTTPServerUtil.getRecomendedReason(code);
		}
		try {
			IData responseCode = IDataFactory.create(new Object[][] {
					{ "responseCode", code },
					{ "reasonPhrase", reason },
			});
			Service.doInvoke("pub.flow", "setResponseCode", responseCode);
			
			if("true".equalsIgnoreCase(System.getProperty("watt.server.oauth.custom.responseHeader"))) {
				IData header   = IDataFactory.create(new Object[][] {
						{ "fieldName", "X-OAuth-Error" },
						{ "fieldValue", error + " " + errorDescription },
				});
				Service.doInvoke("pub.flow", "setResponseHeader", header);
			}
			// The error and description are appended without JSON escaping, so a description
			// containing a quote or backslash yields an invalid body.
			StringBuffer body = new StringBuffer();
			body.append("{\n");
			body.append("  \"error\" : \"").append(error).append("\",\n");
			if (errorDescription != null) {
				// No trailing comma after error_description; when the description is null, the
				// comma after "error" is still written.
				body.append("  \"error_description\" : \"").append(errorDescription).append("\"\n");
			}
			body.append("}");
			IData response = IDataFactory.create(new Object[][] {
					{ "responseString", body.toString() },
					{ "contentType", "application/json" },
					{ "encoding", "UTF-8" },
			});
			Service.doInvoke("pub.flow", "setResponse", response);
		} catch (Exception e) {
			throwServiceException(e);
		}
	}
	
	/**
	 * Garner a message from OAuthErrorBundle, and format with optional arguments
 	 * @param key				key to look up in OAuthErrorBundle
	 * @param args				optional arguments to be substituted in message.
	 * @return					Return formatted error message.
	 */
	public static String formatMessage(String key, Object[] args) {
		return formatMessage(key, args, false);
	}
	
	/**
	 * Garner a message from OAuthErrorBundle, optionally prefixed with "[key] ".
	 * Returns the key itself if no message is found.
	 */
	public static String formatMessage(String key, Object[] args, boolean includeKey) {
		String resource = null;
		try {
			resource = getBundle().getString(key);
			StringBuffer sb = new StringBuffer(); 
			if (includeKey) {
				sb.append('[').append(key).append("] ");
			}
			// MessageFormat is applied only when arguments are given, so a message with literal
			// braces or quotes is returned unchanged when args is null or empty.
			if (args != null && args.length > 0) {
				sb.append(MessageFormat.format(resource, args));
			} else {
				sb.append(resource);
			}
			resource = sb.toString();
		} catch (MissingResourceException mre) {
			// A missing key returns the bare key, without the "[key] " prefix even when includeKey
			// is true.
			resource = key;
		}
		return resource;
	}
		
	/**
	 * Convert Throwable to ServiceException and throw it				
	 * @param t	throwable to make service exception from
	 */
	public static void throwServiceException(Throwable t) throws ServiceException {
		if (t instanceof ServiceException) {
			throw (ServiceException)t;
		} else {
			// Only the localized message and stack trace are carried over; the original throwable
			// is not attached as a cause.
			ServiceException e = new ServiceException(t.getLocalizedMessage());
			e.setStackTrace(t.getStackTrace());
			throw e;
		}
	}
	
	/**
	 * Add an OAuth client user if "client_secret" is given and it matches the client config
	 * of a confidential client. The addUsers service is invoked as Administrator with access
	 * checks disabled; the original users and access check setting are restored afterwards.
	 * @param user Client Id
	 * @param password Client Secret
	 * @return true if user is validated
	 * @throws LoginException
	 */
	public static boolean checkAndCreateOAuthClientUser(String user, String password) throws LoginException {
		if (!Strings.isEmpty(user) && !Strings.isEmpty(password)) {
			ClientRegistration clientreg = ConfigStore.getInstance().getClientRegistration(user);
			// avoid potential side channel security attacks by using constant-time string comparison
			if ((clientreg != null) && ("confidential".equals(clientreg.getType())) && Strings.equalsConstantTime(clientreg.getClientSecret(), password)) {
				// The users value joins client ID and secret with a semicolon, so the caller's
				// values are passed through unchanged in that form.
				IData userIn = IDataFactory.create(new Object[][] { 
						{ "users", user + ";" + password }, 
						{ "$bPR", "true" } });
				User stateUser = null;
				User sessionUser = null;
				// Both the session user and the invoke-state user are raised to Administrator,
				// because addUsers is checked against either, and each original is kept for
				// restore.
				Session session = InvokeState.getCurrentSession();
				if(null != session){
					sessionUser = session.getUser();
					// To add the "Administrator" user to session
					if(null == sessionUser || !sessionUser.isAdministrator()){
						session.setUser(UserManager.getUser("Administrator"));
					}
				}
				
				stateUser = InvokeState.getCurrentUser();
				if(null == stateUser || !stateUser.isAdministrator()){
					InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
				}
				
				InvokeState invokeState =  InvokeState.getCurrentState();
				boolean origAccessCheck = false;
				// The finally block restores the access-check flag, session user and current user
				// even when addUsers fails, so the elevation never outlives this call.
				try {
					if(null !=  invokeState){
						origAccessCheck = invokeState.needAccessCheck();
						// To avoid the ACL check
						invokeState.setCheckAccess(false);
					}
					Service.doInvoke("wm.server.access", "addUsers", userIn);
				} catch (Exception e) {
					Server.logError(e);
					// Any failure from addUsers surfaces to the login path as a LoginException
					// carrying only the message; the full error goes to the server log.
					throw new LoginException(e.getMessage());
				} finally {
					if (null != invokeState) {
						invokeState.setCheckAccess(origAccessCheck);
					}
					if (null != session) {
						session.setUser(sessionUser);
					}
					InvokeState.setCurrentUser(stateUser);
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Derive host and port from the the invoke state, which holds
	 * information from the incoming request.
	 * @return host and port prefix path, e.g. https://localhost:5543
	 */
	private static String getHostAndPort() {
		// Assumes a current invoke state; returns an empty prefix for non-HTTP protocols, leaving
		// relative URLs relative.
		ProtocolInfoIf proto = InvokeState.getCurrentState().getProtocolInfoIf();
		if (proto instanceof HTTPState) {
			return ((HTTPState)proto).getHostAndPortInfo();
		}
		return "";
	}
	
	private static String makeAbsoluteURL(String url) {
		if (Strings.isEmpty(url)) {
			return url;
		}
		if (!url.toLowerCase().startsWith("http") && !url.toLowerCase().startsWith("file")) {
			url = getHostAndPort() + url;
		}
		return url;
	}
	
	/**
	 * Encode URL parameter value or redirect URI string, e.g. in case its needs to go into a
	 * URL query string or redirect URI query string.
	 * @param url
	 * @return encoded URL 
	 */
	public static String encodeUrlUTF8(String url) {
		String encodedURL = null;
		if (url != null) {
			try {
				// UTF-8 is always supported, so the empty catch cannot run; null input returns
				// null.
				encodedURL = URLEncoder.encode(url,"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return encodedURL;
	}
	
	/**
	 * Decode a part of a URL or redirect URI. This method assumes that the 
	 * received value has been UTF-8 encoded.
	 * @param url
	 * @return decoded URL
	 */
	public static String decodeUrlUTF8(String url) {
		String decodedURL = null;
		if (url != null) {
			try {
				decodedURL = URLDecoder.decode(url,"UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		return decodedURL;
	}
	
	public static IDataMap getJSONResponseContent(IDataMap httpResponse) throws InvalidDatatypeException, IOException {
		IData responseData = httpResponse.getIData();
		IData jsonData = getJSONResponseContent(responseData);
		return new IDataMap(jsonData);
	}
	
	/**
	 * Decode the JSON body bytes of an HTTP response.
	 * @param httpResponse
	 * @return decoded JSON content, or null if no response
	 */
	public static IData getJSONResponseContent(IData httpResponse) throws InvalidDatatypeException, IOException {
		IData jsonData = null;
		if (httpResponse != null) {
			IDataMap responseMap = new IDataMap(httpResponse);
			// A response without body bytes passes null to the decoder.
			byte[] bytes = (byte[]) responseMap.getNested(new Object[] { "body", "bytes" });

			JSONCoder coder = new JSONCoder();
			Values jsonValues = coder.decodeFromBytes(bytes);
			jsonData = jsonValues.getIData();
		}
		return jsonData;
	}
	
	/**
	 * Return the body bytes of an HTTP response as text.
	 * @param httpResponse
	 * @return response text, or null if no response
	 */
	public static String getResponseContent(IData httpResponse) {
		String responseText = null;
		if (httpResponse != null) {
			IDataMap responseMap = new IDataMap(httpResponse);
			byte[] bytes = (byte[]) responseMap.getNested(new Object[] { "body", "bytes" });
			// Decodes with the platform default charset, not the response charset.
			responseText = new String(bytes);
		}
		return responseText;
	}

	/**
	 * Set all of the standard OAuth2 HTTP response headers. In this static method
	 * we error if there an issue, because instead of the caller trying to handle
	 * the condition, it should simply return its error result, which should cause
	 * the response headers to get set.
	 * @throws ServiceException
	 */
    public static void setStandardOAuthResponseHeaders() throws ServiceException {
    	try {
			// construct keys and map
			IData headers[] = {
					IDataFactory.create(new Object[][] {
						{ "fieldName", "Content-type" },
						{ "fieldValue", "application/json;charset=UTF-8" },
					}),
					IDataFactory.create(new Object[][] {
						{ "fieldName", "Cache-Control" },
						{ "fieldValue", "no-store" },
					}),
					IDataFactory.create(new Object[][] {
						{ "fieldName", "Pragma" },
						{ "fieldValue", "no-cache" },
					}),

			};
			IDataMap input = new IDataMap();
			input.put("headers", headers);
			//invoke service
			Service.doInvoke("pub.flow", "setResponseHeaders", input.getIData());
    	} catch (Exception e) {
    		throwServiceException(e);
    	}
    }

    /**
     * Set web invoke state with an OAuth object indicating this request is OAuth. Also write a failure log to the audit
     * log with the given message key and args.
     * @param clientId 		OAuth client ID
     * @param bundleKey       Bundle Key as declared in the facility
     * @param args      OAuth audit format message substitution arguments (passed to set of audit string method)
     */
    public static void securityLog(String clientId, String bundleKey, Object args[]) {
		setOAuthRuntimeData(clientId);
		AuditLogManager.securityLog(secEventType, bundleKey, FAILURE, args);
    }
    
    /**
     * Set web invoke state with an OAuth object indicating this request is OAuth. Also write the message
     * to the audit log as a failure.
     * @param clientId 		OAuth client ID
     * @param message  message to log
     */
    public static void securityLog(String clientId, String message) {
		setOAuthRuntimeData(clientId);
        AuditLogManager.securityLog(secEventType, message, FAILURE);
    }
    
    /**
	 * formatMessage: returns message, as String, from OAuth service's Bundle
	 * which corresponds to the supplied message ID.  This message is
	 * optionally pre-formatted with an array of objects passed in as the 
	 * second arg.
	 * 
	 * @param inKeyId	An <code>int</code> which uniquely identifies the 
	 * 					the message to reference.
	 * @param inSubstitutions Placement parameters for the locale-specific message.
	 * @return	The formatted message as a <code>String</code>.
	 */
	public static String formatMessage(int inKeyId, Object... inSubstitutions)
	{
		// Returned only if no branch below assigns a value.
		String returnStr = "UNKNOWN";	
		try 
		{
			// Facility 10 is used both for the bundle lookup and for the formatter; any lookup or
			// format exception is turned into a descriptive string instead of being thrown.
			FacilityInfo facInfo = FacilityInfo.lookup(10);
			if (facInfo != null)
			{
				ResourceBundle bundle = BundleUtil.getBundle(facInfo.getBundleName(), OAuthUtil.class.getClassLoader());
				MessageFormatter mf = new MessageFormatter(bundle);
				returnStr = mf.format(10, inKeyId, inSubstitutions);
			}
			else
			{	
				StringBuilder buff = new StringBuilder("OAUTH message lookup/format for (")
							.append(inKeyId);
				buff.append(" failed, no ")
					.append(10)
					.append(" facility");
				returnStr = buff.toString();
			}
		}
		catch (Exception e)
		{
			StringBuilder buff = new StringBuilder("OAUTH message lookup/format for (")
						.append(inKeyId);
				buff.append(" in facility ")
				.append(10)
				.append(" failed; caught: ")
				.append(e.toString());
			returnStr = buff.toString();
		}
		return returnStr; 
	}

	/**
	 * Returns introspection request properties, masking password. 
	 * @param introspectionReq
	 * @return string form of the request with the password masked
	 */
	public static String getIntrospectionReqStringWithMaskedPassword(IData introspectionReq) {
		// The masking is a plain text replace on the whole string, so every occurrence of the
		// password text is masked, including inside other fields.
		String result = introspectionReq.toString();
		IDataCursor cursor = introspectionReq.getCursor();
		String plainPassword=null;
		if(cursor.first("auth")){
			IData authData = (IData) cursor.getValue();
			IDataCursor authCursor = authData.getCursor();
			if(authCursor.first("pass")){
				plainPassword = (String) authCursor.getValue(); 
			}
			authCursor.destroy();
		}
		cursor.destroy();
		// Without an auth entry holding a pass value, the request text is returned unmasked.
		if (plainPassword != null) {
			result = result.replace(plainPassword, "**masked**");
		}
	    return result;
	}

	/**
	 * Restricts registered OAuth clients to invoking "invoke/pub.oauth" URLs when
	 * watt.server.oauth.restrictCredentials is enabled.
	 * @param userName clientId of the incoming request
	 * @param httpRequestUrl the url being invoked by the server
	 * @throws AuthorizationException
	 */
	public static void validateClientCredentialsUse(String userName, String httpRequestUrl) throws AuthorizationException {
		// Off by default; only registered client IDs are restricted, other user names pass
		// through.
		if (!Config.getBooleanProperty(false, "watt.server.oauth.restrictCredentials")) {
			//configuration parameter is not set, no validation-of-use is performed
			return;
		}

		ClientRegistration clientRegistration = ConfigStore.getInstance().getClientRegistration(userName);
		if (clientRegistration != null) {
			// The prefix match is case-sensitive and has no leading slash, e.g.
			// "invoke/pub.oauth:token" passes and "/invoke/pub.oauth" does not.
			if (Strings.isEmpty(httpRequestUrl) || !httpRequestUrl.startsWith("invoke/pub.oauth")) {
				// limiting clients to "invoke/pub.oauth"
				JournalLogger.logWarning(21, 10, clientRegistration.getName(), httpRequestUrl);
				throw new AuthorizationException(AccessExceptionBundle.class, AccessExceptionBundle.OAUTH_CLIENT_CREDENTIALS_RESTRICTED, "", httpRequestUrl);
			}
		}
	}

	private static void setOAuthRuntimeData(String clientId){
		OAuthRuntimeData data = new OAuthRuntimeData();
		data.setClientId(clientId);
        // Requires a current user and invoke state; either being null throws NullPointerException.
        data.setResourceOwnerId(InvokeState.getCurrentUser().getName());
        
        InvokeState.getCurrentState().setOAuthRuntimeData(data);
	}
	
	/**
	 * Start the scheduler for downloading remote JWKS that runs periodically. 
	 * @param authServer - external authorization server from which remote JWKS should be downloaded
	 * @param interval - time interval in seconds between the consecutive resource downloads
	 */
	public static void startJwksDownloadScheduler(ExternalAuthServer authServer, long interval){
		JournalLogger.log(9999, 10, 4,"Calling start scheduler for download JWKS periodic task.");
		// Replaces any existing manager without stopping it, so a running task is no longer
		// reachable through stopJwksDownloadScheduler.
		jwksDownloadManager = new JWKSetDownloadManager();
		jwksDownloadManager.setAuthServer(authServer);

		// Initial delay 0 means the first download runs immediately, then every interval seconds.
		jwksDownloadManager.startRepeatingTask(0L, interval, TimeUnit.SECONDS);
		jwksDownloadSchedulerStarted = true;
	}

	/**
	 * Stop the previously started scheduler which is used for downloading remote jwks periodically
	 */
	public static void stopJwksDownloadScheduler(){
		if(jwksDownloadManager !=null){
			JournalLogger.log(9999, 10, 4,"Calling stop scheduler for download JWKS periodic task.");
			jwksDownloadManager.stopRepeatingTask();
		}
		// The flag is cleared even when no manager exists.
		jwksDownloadSchedulerStarted = false;
	}

	/**
	 * Reset the existing scheduler which is used for downloading remote jwks periodically
	 */
	public static void resetJwksDownloadScheduler(long interval){
		if(null!=jwksDownloadManager){
			JournalLogger.log(9999, 10, 4,"Scheduler for download JWKS periodic task is reset.");
			// Restarts with the new interval and an immediate first run; does nothing if no
			// manager was ever created.
			jwksDownloadManager.startRepeatingTask(0L, interval, TimeUnit.SECONDS);
		}
	}

	/**
	 * Create a scheduler to download JWKS just once from remote authorization server.
	 * @param authServer - external authorization server from which remote JWKS should be downloaded
	 */
	public static void startOneTimeScheduler(ExternalAuthServer authServer) {
		JournalLogger.log(9999, 10, 4,"Calling start scheduler for download JWKS one-time task.");
		// Also replaces the shared manager, so a later stop or reset acts on this one-time
		// manager.
		jwksDownloadManager = new JWKSetDownloadManager();
		jwksDownloadManager.setAuthServer(authServer);
		jwksDownloadManager.startOneTimeTask(0L, TimeUnit.SECONDS);		
	}

	/**
	 * This is to change the authorization server which the download manager is holding.
	 * @param authServer
	 */
	public static void resetAuthServerForDownloadManager(ExternalAuthServer authServer) {
		if(jwksDownloadManager != null){
			jwksDownloadManager.setAuthServer(authServer);
		}
	}
}
