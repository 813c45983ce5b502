/*
 * Handles the admin UI login and logout services. Login first strips the pipeline down to an
 * allowed key set. It then rejects an unconfigured SSO request or a locked account, and picks a
 * path: a SAML identity-provider user, a session flagged active by a request header, a credential
 * check, or an SSO redirect. On success it writes user, session and metadata values into the
 * pipeline. Rejections set an HTTP status and `$errorMessage`, and failed credentials feed account
 * locking. Logout kills the current session, clears its cookie and may hand back an SSO login URL.
 */
package com.talrero.is.auth;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.IDProviderUser;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerConfiguration;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.text.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Class used as a service handler for IS administrator's login/logout operations.
 */
public class ISAdminLoginHandler {

	/**
	 * Only static members are used, so no instance is ever created.
	 */
	private ISAdminLoginHandler() {

	}

	/**
	 * Pipeline key under which createResponse publishes the session's SSO login URL id; logout
	 * reads the same key back to look up the URL.
	 */
	private static final String SSO_REF_ID = "ssoRefId";

	/**
	 * Pipeline key holding the user name.
	 */
	public static final String STRING_USERNAME = "username";

	/**
	 * Pipeline key telling whether a SAML SSO login is requested.
	 */
	public static final String PARAM_SSO_REQUESTED = "ssoRequested";

	/**
	 * Pipeline key holding the password.
	 */
	public static final String PASSWORD = "password";

	/**
	 * Password rule settings, built once by createPasswordValidations on the first
	 * getPasswordValidations call and reused afterwards, so later property changes are not picked
	 * up.
	 */
	private static IData passwordValidations;

	/**
	 * Property holding the client session timeout in minutes; generateNewSession converts it to
	 * milliseconds.
	 */
	private static final String CLIENT_TIMEOUT_SETTING_NAME = "watt.server.clientTimeout";

	/**
	 * Event type passed to every security log call in this class.
	 */
	private static final String secEventType = "AUTHENTICATION";

	private static final String SUCCESS = "SUCCESS";

	private static final String FAILURE = "FAILURE";

	/**
	 * Logs in a user to the integration server.
	 * 
	 * @param pipeline The input parameter of the service.
	 */
	public static void login(IDataMap pipeline) throws ServiceException {

		boolean inputsValid = false;
		try {
			// On disallowed keys the validator has already removed them and set a 400 response, so
			// login only needs to stop.
			inputsValid = validateInputsToLoginService(pipeline);
		} catch (UnsupportedEncodingException ue) {
			// The only checked encoding failure comes from URL-encoding the rejected entries as
			// UTF-8.
			throw new ServiceException(ue);
		}

		if (!inputsValid) {
			return;
		}

		boolean isSSORequested = pipeline.getAsBoolean(PARAM_SSO_REQUESTED);
		String username = pipeline.getAsString(STRING_USERNAME);

		// SSO was asked for but is not configured: the request ends with a 500 whose reason phrase
		// is the bundle message for the missing samlsso.cnf.
		if (isSSORequested && !SAMLSSOHelper.isSsoConfigured(pipeline)) {

			JournalLogger.logError(72, 12, "samlsso.cnf");

			String message = BundleUtil.getString(ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle"), "12.72", "samlsso.cnf");

			if (AuditLogManager.isSecurityLogEnabled()) {

				AuditLogManager.securityLog(secEventType, "401", FAILURE, new Object[] { username, message });
			}

			// The flag is dropped so it is not carried forward in the returned pipeline.
			pipeline.remove(PARAM_SSO_REQUESTED);
			pipeline.put("$errorMessage", message);
			IDataMap dataMap = new IDataMap();
			dataMap.put("responseCode", "500");
			dataMap.put("reasonPhrase", message);
			// The response status and reason come from the IData built with responseCode and
			// reasonPhrase keys.
			HTTPServerUtil.setResponseCode(dataMap.getIData(), false);
			return;
		}

		// The lock check runs before any session work; if it throws, the error is only logged and
		// login continues as though the account were unlocked.
		boolean isAccountLocked = AccountLockingManager.getInstance().isAccountLocked(username);

		try {
			if (isAccountLocked) { // If the account is locked, answer with the account locked
									// message and a 403 response.

				JournalLogger.logDebugPlus(9999, 12, "User " + username + "'s account is currently locked. Login aborted.");

				if (AuditLogManager.isSecurityLogEnabled()) {
					AuditLogManager.securityLog(secEventType, "420", FAILURE, new Object[] { username });
				}

				// get rid of cleartext password in memory as soon as possible
				pipeline.remove(STRING_USERNAME);
				pipeline.remove(PASSWORD);

				// Client message 33 is formatted with the user name as its first argument.
				String msg = HTTPMessages.getClientMessage("33");
				msg = MessageFormatter.format(msg, new Object[] { username });
				pipeline.put("$errorMessage", msg);
				IDataMap dataMap = new IDataMap();
				dataMap.put("responseCode", "403");
				dataMap.put("reasonPhrase", msg);
				HTTPServerUtil.setResponseCode(dataMap.getIData(), false);
				return;
			}
		} catch (Exception e) {
			JournalLogger.logError(9999, 12, "Could not determine account locking status for user " + username + " due to error: " + e.getMessage());
		}

		SessionManager ssnMgr = null;
		boolean isActiveSession = false;
		boolean isnewSessionCreated = false;
		Session session = InvokeState.getCurrentSession();
		// Remembers the session id from entry, so that an old session replaced by
		// generateNewSession, or the session of a failed login, can later be killed by id.
		String ssnID = null;
		if (session != null) {
			ssnID = session.getSessionID();
		}

		try {
			ssnMgr = SessionManager.create();

			InvokeState is = InvokeState.getCurrentState();
			/*
			 * scenario 0 - When using SAML as AuthN mechanism.
			 */
			if (is != null && is.getUser() != null && is.getUser() instanceof IDProviderUser) {
				// An identity-provider user is already authenticated, so no password check runs; a
				// new session is always built for that user.
				session = generateNewSession(session, ssnMgr, is, is.getUser());
				isnewSessionCreated = true;
				/*
				 * scenario 1 - UI has an active session, signalled by a request header
				 */
			} else if (is != null) {
				ProtocolInfoIf pi = is.getProtocolInfoIf();
				if (pi instanceof ProtocolState) {
					ProtocolState ps = (ProtocolState) pi;
					HttpHeader reqHdr = ps.getReqHdr();
					// Boolean.parseBoolean gives true only for "true" in any letter case, and
					// false for null or any other value.
					isActiveSession = Boolean.parseBoolean(reqHdr.getFieldValue("X-Active-IS-Session"));
				}

				// The header is only trusted when the session already holds a non-Default user, so
				// a client cannot claim an active session just by sending it.
				if (isActiveSession && !hasAuthenticatedUser(session)) {
					// the header is only honoured for a session that already belongs to a logged in user
					isActiveSession = false;
				}

				// Credentials are checked only when there is neither a trusted active session nor
				// an SSO request.
				if (!isActiveSession && !isSSORequested) {

					// scenario 2 - User attempting to login

					User user = performLogin(pipeline);

					// Null means empty credentials or a failed authentication; it is turned into
					// an AccessException so the catch below applies the 401 and account locking
					// handling.
					if (user == null) {
						if (AuditLogManager.isSecurityLogEnabled()) {
							AuditLogManager.securityLog(secEventType, "401", FAILURE, new Object[] { username, "Invalid credentials" });
						}
						throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
					} else {
						// A session already owned by a different user name is replaced, so one
						// user's session is never reused for another. With no user or the same
						// name, the current session is kept.
						if (session != null && session.getUser() != null) {
							if (!session.getUser().getName().equals(user.getName())) {
								session = generateNewSession(session, ssnMgr, is, user);
								isnewSessionCreated = true;
							}
						}
					}

				} else {

					// scenario 3 - User attempting to login using SAML SSO

					if (isSSORequested) {
						// If the Login request is through SAML SSO and the user is the
						// anonymous default user, redirect to the SAML provider login
						if (is.getUser() != null && "Default".equals(is.getUser().getName())) {
							// The anonymous Default user asking for SSO is sent to the identity
							// provider; no login response is built here.
							performSAMLSSO(pipeline);
							return;
						}
					}
					// Reached for a trusted active session, or for an SSO request from a user who
					// is already authenticated.
					JournalLogger.logDebugPlus(9999, 12,
							String.format("LoginHandler is using an active session for user (%s); session id is: %s.", session.getUser().getSourceName(), session.getSessionID()));
				}

			}

			// At this point login operation is successful. Now updating the response
			// metadata.
			if (session != null) {
				// Pipeline output and the success audit entry happen only when a session exists.
				createResponse(pipeline, session);

				if (AuditLogManager.isSecurityLogEnabled()) {
					Object[] logVals = { username };
					AuditLogManager.securityLog(secEventType, "418", SUCCESS, logVals);
				}

				// The old session is killed only after the replacement has been built and the
				// response written.
				if (isnewSessionCreated) {
					ssnMgr.killContext(ssnID);
				}
			}
		} catch (AccessException ae) {
			try {
				if (session != null) {
					// A failed login also ends the session that was current at entry.
					ssnMgr.killContext(ssnID);
				}
			} catch (Exception exception) {
				Server.logError(exception);
			}

			try {
				// Records the failed attempt; the account locking manager decides from its
				// settings whether the account is now locked.
				AccountDetails accountDetails = AccountLockingManager.getInstance().processFailedLogin(username); // Here we catch the access exception if the password
																													// is wrong

				// Now let's see if the user just failed to login a sufficient number of times
				// where their account should be locked. The Account Locking manager will lock
				// the account if appropriate. Note, we don't present to the end user that their
				// account was locked, we just tell them that their credentials were wrong.
				if (AccountLockingManager.getInstance().isAccountLocked(accountDetails)) {
					JournalLogger.logDebugPlus(9999, 12, "User " + username + "'s account has been locked per the Account Locking settings.");
				}

			} catch (Exception e) {
				JournalLogger.logError(9999, 12, "(Login failure) Could not process account locking for user " + username + " due to error: " + e.getMessage());
			}

			// Credentials are removed here as well, because the failure may come from authenticate
			// rather than from performLogin.
			pipeline.remove(STRING_USERNAME);
			pipeline.remove(PASSWORD);
			pipeline.put("$errorMessage", ae.getMessage());
			IDataMap dataMap = new IDataMap();
			dataMap.put("responseCode", "401");
			dataMap.put("reasonPhrase", ae.getMessage());
			HTTPServerUtil.setResponseCode(dataMap.getIData(), false);
		} catch (Exception e) {
			// Any other exception is only logged; no response code or error message is set for it.
			Server.logError(e);
		}
	}

	/**
	 * Logs out the user.
	 * 
	 * @param pipeline The input parameter of the service.
	 */
	public static void logout(IDataMap pipeline) throws ServiceException {
		try {
			Session session = InvokeState.getCurrentSession();
			if (session != null) {
				// The user name is used only for the debug message, with "unknown" when the
				// session has no user.
				String userName = session.getUser() == null ? "unknown" : session.getUser().getSourceName();
				String msg = String.format("User (%s) is logged off; session %s is removed.", userName, session.getSessionID());
				SessionManager.create().killContext(session);

				InvokeState is = InvokeState.getCurrentState();
				if (is != null) {
					HTTPState state = (HTTPState) is.getProtocolInfoIf();
					// http session will be removed only if request is coming from a http client
					if (state != null) {
						// Clears the cookie id on the HTTP state so the client no longer refers to
						// the removed session.
						state.setCookieID(null, state.getSubProtocol());
					}
				}
				JournalLogger.logDebugPlus(9999, 12, msg);
			}
			// This is the id that createResponse returned at login; it is used to look up the SSO
			// login URL.
			String ssoRefId = pipeline.getAsString(SSO_REF_ID);
			if (!Strings.isEmpty(ssoRefId)) {
				String url = SessionManager.getSSOLoginUrlUsingID(ssoRefId);
				if (!Strings.isEmpty(url)) {
					// The pipeline is emptied so the caller receives only the login URL.
					pipeline.clear();
					pipeline.put("ssoLoginUrl", url);
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Builds a replacement session and carries over the CSRF token, user agent, stage id, tenant
	 * id and ID/user-info token claims. It rebinds the cookie and the invoke state to the new
	 * session, and the caller kills the old one afterwards.
	 */
	private static Session generateNewSession(Session session, SessionManager ssnMgr, InvokeState is, User user) {
		Resources gResources = new Resources(Server.getResources());
		// The first argument is the server default and the second the property name. For example,
		// a value of 90 minutes gives 90 * 60 * 1000 = 5,400,000 ms. A non-numeric value throws
		// NumberFormatException.
		Long clientTimeout = Long.parseLong(Config.getProperty((String) ServerConfiguration.getDefaults(gResources).get(CLIENT_TIMEOUT_SETTING_NAME), CLIENT_TIMEOUT_SETTING_NAME)) * 60 * 1000;

		HTTPState state = (HTTPState) is.getProtocolInfoIf();
		Object csrfToken = session.get("secureCSRFToken");
		Object userAgent = session.get("userAgent");
		Object stageID = session.get("stageID");
		Object tenantID = session.get("tenantID");
		IData idToken = session.getIdTokenClaims();
		IData uiToken = session.getUserInfoTokenClaims();

		// The new session is created with the computed timeout and the client's remote address.
		session = ssnMgr.createContext(clientTimeout, state.getRemoteAddr());
		session.put("secureCSRFToken", csrfToken);
		session.put("userAgent", userAgent);
		session.put("stageID", stageID);
		session.put("tenantID", tenantID);
		session.setIdTokenClaims(idToken);
		session.setUserInfoTokenClaims(uiToken);

		// The old cookie id is cleared before the new session id is set under the same
		// sub-protocol.
		state.clearCookieID();
		state.setCookieID(session.getSessionID(), state.getSubProtocol());
		session.setUser(user);
		session.setKeepSession();
		// The session's TOTP verification flag is taken from the user's TOTP-confirmed state.
		session.setNeedsTotpVerification(user.isTotpConfirmed());

		// update InvokeState vs user/session
		InvokeState.setCurrentSession(session);
		InvokeState.setCurrentUser(user);
		return session;
	}

	/*
	 * Puts the user and session details and the metadata into the pipeline.
	 */
	private static void createResponse(IDataMap pipeline, Session session) throws Exception {
		// Overwrites the input username with the session user's name, which may differ from what
		// was typed, for example for an identity-provider user.
		pipeline.put("username", session.getUser().getName());
		pipeline.put("userFQN", session.getUser().getSourceName());
		if (!Strings.isEmpty(session.getSsoLoginUrlId())) {
			pipeline.put(SSO_REF_ID, session.getSsoLoginUrlId());
		}
		pipeline.put("sessionId", session.getSessionID());
		// Metadata describes the server and the current user for the UI.
		pipeline.put("metadata", getMetaData(session).getIData());
		pipeline.put("needsTotpVerification", session.getNeedsTotpVerification());

		JournalLogger.logDebugPlus(9999, 12,
				String.format("ISAdminLoginHandler>>>User (%s) is logged in; session id is: %s.", session.getUser().getSourceName(), session.getSessionID()));
	}

	/*
	 * Tells whether the session belongs to a user other than the anonymous default user.
	 */
	private static boolean hasAuthenticatedUser(Session session) {
		return session != null && session.getUser() != null && !"Default".equals(session.getUser().getName());
	}

	private static User performLogin(IDataMap pipeline) throws AccessException {

		String username = pipeline.getAsString(STRING_USERNAME);
		String password = pipeline.getAsString(PASSWORD);

		// Credentials are removed before the emptiness check, so they leave the pipeline even when
		// the login is rejected.
		pipeline.remove(STRING_USERNAME);
		pipeline.remove(PASSWORD);

		if (Strings.isEmpty(username) || Strings.isEmpty(password)) {

			JournalLogger.logDebugPlus(9999, 12, "Login was invoked with NULL value for either username or password.");

			return null; // this will cause the login service to throw an access exception
		}

		Session session = InvokeState.getCurrentSession();

		// Authenticates against the current session and passes null as the third argument.
		return AuthenticationManager.authenticate(ISCredentials.create(username, password.toCharArray()), session, null);

	}

	private static void performSAMLSSO(IDataMap pipeline) throws ServiceException {
		// The redirect URL is computed by SAMLSSOHelper from the pipeline and is only logged here.
		String redirectUrl = SAMLSSOHelper.samlRedirect(pipeline);
		JournalLogger.logDebugPlus(9999, 12, "SAML SSO redirect URI is \n" + redirectUrl);
	}

	private static IDataMap getMetaData(Session session) {
		IDataMap out = new IDataMap();
		out.put("locale", getServerLocale());
		out.put("userType", getUserType());
		out.put("instanceName", Server.getResources().getInstanceName());
		// Boolean flags are stored as strings, such as "true" or "false".
		out.put("isMSRLicensed", Boolean.toString(Server.isMicroservicesLicensed()));
		out.put("isMSRInstalled", Boolean.toString(Server.isMicroservicesContainer()));
		out.put("isSafeMode", Boolean.toString(Server.isSafeBoot()));
		out.put("loginInfo", getLoginInfo());
		try {
			// If the local host cannot be resolved, hostName is simply left out.
			out.put("hostName", Config.getLocalHost().getHostName());
		} catch (UnknownHostException e) {
			// nothing to do here
		}
		if (session != null) {
			// The timeout is included only when a session exists.
			out.put("clientTimeout", session.getTimeout());
		}

		out.put("isQuiesceMode", Boolean.toString(QuiesceModeManager.getInstance().isQuiesceMode()));

		if (CSRFGuardManager.getInstance().isCSRFGuardEnabled()) {
			// The CSRF token is returned only when CSRF guarding is enabled.
			out.put("X-CSRF-TOKEN", CSRFGuardManager.getInstance().getTokenValue());
		}
		return out;
	}

	private static IData getServerLocale() {
		Locale locale = Locale.getDefault();
		// For example, a default locale of en_US gives language "en" and country "US".
		return IDataFactory.create(new Object[][] { { "language", locale.getLanguage() }, { "country", locale.getCountry() } });
	}

	private static IData getLoginInfo() {
		User user = InvokeState.getCurrentUser();

		// password validation
		boolean changeOnLogin = "Yes".equalsIgnoreCase(user.getChangeOnLogin());
		// Read from system properties, with "lax" when the property is unset.
		String passMode = System.getProperty("watt.server.password.mode", "lax");

		// Assemble the return

		return IDataFactory.create(new Object[][] { { "changeOnLogin", changeOnLogin }, { "validations", getPasswordValidations() }, { "watt.server.password.mode", passMode } });

	}

	private static IData getPasswordValidations() {

		// Lazy build on the first call; later calls return the cached map.
		if (passwordValidations == null) {
			createPasswordValidations();
		}

		return passwordValidations;
	}

	/**
	 * Each setting falls back to the same default when its value is not a number. For example,
	 * minLength "abc" becomes 8, and maxLength "x" becomes 64.
	 */
	private static synchronized void createPasswordValidations() {

		int minLength;

		try {
			minLength = Integer.parseInt(Config.getProperty("8", "watt.server.password.minLength"));
		} catch (NumberFormatException nfe) {
			minLength = 8;
		}

		int minUpperChars;

		try {
			minUpperChars = Integer.parseInt(Config.getProperty("0", "watt.server.password.minUpperChars"));
		} catch (NumberFormatException nfe) {
			minUpperChars = 0;
		}

		int minDigits;

		try {
			minDigits = Integer.parseInt(Config.getProperty("0", "watt.server.password.minDigits"));
		} catch (NumberFormatException nfe) {
			minDigits = 0;
		}

		int minSpecialChars;

		try {
			minSpecialChars = Integer.parseInt(Config.getProperty("0", "watt.server.password.minSpecialChars"));
		} catch (NumberFormatException nfe) {
			minSpecialChars = 0;
		}

		int minLowerChars;

		try {
			minLowerChars = Integer.parseInt(Config.getProperty("0", "watt.server.password.minLowerChars"));
		} catch (NumberFormatException nfe) {
			minLowerChars = 0;
		}

		int maxPassLength;

		try {
			maxPassLength = Integer.parseInt(Config.getProperty("64", "watt.server.password.maxLength"));
		} catch (NumberFormatException nfe) {
			maxPassLength = 64;
		}

		int maxIdenticalChars;

		try {
			maxIdenticalChars = Integer.parseInt(Config.getProperty("3", "watt.server.password.maxIdenticalCharsInARow"));
		} catch (NumberFormatException nfe) {
			maxIdenticalChars = 3;
		}

		int historyLength;

		try {
			historyLength = Integer.parseInt(Config.getProperty("0", "watt.server.password.historyLength"));
		} catch (NumberFormatException nfe) {
			historyLength = 0;
		}

		// The map keys are the property names, so the UI receives each limit under its own setting
		// name.
		passwordValidations = IDataFactory.create(new Object[][] { { "watt.server.password.minLength", minLength }, { "watt.server.password.minUpperChars", minUpperChars },
				{ "watt.server.password.minDigits", minDigits }, { "watt.server.password.minSpecialChars", minSpecialChars }, { "watt.server.password.minLowerChars", minLowerChars },
				{ "watt.server.password.maxLength", maxPassLength }, { "watt.server.password.maxIdenticalCharsInARow", maxIdenticalChars },
				{ "watt.server.password.historyLength", historyLength } });
	}

	/*
	 * Returns the administrator type of the current user.
	 */
	private static String getUserType() {
		User user = InvokeState.getCurrentUser();
		// The Administrators group is checked first, so a user who is both an administrator and a
		// read-only administrator is reported as "administrator".
		if (UserManager.getGroup("Administrators").hasMember(user)) {
			return "administrator";
		} else if (ACLManager.allow("ReadOnlyAdministrators", user)) {
			return "readOnlyAdministrator";
		} else
			return "nonAdministrator";
	}

	/*
	 * Check that pipeline only contains what is allowed.
	 */
	private static boolean validateInputsToLoginService(IDataMap pipeline) throws UnsupportedEncodingException, ServiceException {

		// Only credential, SSO flag and SAML setting keys may reach login; every other key is
		// removed.
		List<String> keysToBePreserved = List.of("username", "password", "ssoRequested", "redirectBinding", "idpUrl", "issuerId", "signRequest", "keystoreAlias", "signatureKeyAlias", "acsUrl",
				"relayState", "enabled");
		List<String> invalidEntryList = new ArrayList<>();
		// Each rejected entry is recorded as "key : value" before it is removed.
		pipeline.keySet().stream().filter(key -> !keysToBePreserved.contains(key)).forEach(key -> {
			invalidEntryList.add(key + " : " + pipeline.get(key));
			pipeline.remove(key);
		});

		if (!invalidEntryList.isEmpty()) {
			// URL-encoding turns "foo : 1" into "foo+%3A+1", and the commas between entries become
			// "%2C".
			String invalidEntries = URLEncoder.encode(String.join(",", invalidEntryList), "UTF-8");
			JournalLogger.logInfo(74, 12, new Object[] { invalidEntries, "wm.server:login" });
			AuditLogManager.securityLog(secEventType, "417", FAILURE, new Object[] { invalidEntries });
			pipeline.put("$errorMessage", "Unexpected variables found in pipeline : " + invalidEntries);
			IDataMap dataMap = new IDataMap();
			dataMap.put("responseCode", "400");
			dataMap.put("reasonPhrase", "Unexpected variables found in pipeline : " + invalidEntries);
			HTTPServerUtil.setResponseCode(dataMap.getIData(), false);
			// False makes login return at once, leaving the 400 response in place.
			return false;
		}
		return true;
	}

}
