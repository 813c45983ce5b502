/*
 * JAAS login module that, only in iLive mode, exchanges a user name and password for a SAML
 * assertion over REST, turns the assertion into a security token and signs the user in from it.
 * authenticate consults continueWithAuthentication with the basic and delegated success keys,
 * requires a non-empty user and password and a REST URL from a system property, and then calls the
 * nested RESTClient. The token is kept in an instance field rather than in the shared state, so
 * commit on the same module instance reads that field to add the user, set the shared credentials'
 * user name and call the superclass commit.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * SamlILiveCredentialAuthLoginModule is used to authenticate iLive users using SAML
 * credential
 */
public class SamlILiveCredentialAuthLoginModule extends
		AbstractLoginModule {

	/**
	 * Shared-state flag set to "true" after success; SamlOSGiLoginModule passes this key to
	 * continueWithAuthentication.
	 */
	protected final static String IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS = "IS_SamlILiveCredentialAuthLoginModule_Success";
	/**
	 * Name of the system property that holds the REST endpoint issuing assertions; when it is
	 * unset or blank, authenticate declines.
	 */
	public static final String ILIVE_AUTH_SAML_REST_URL = "watt.server.ilive.auth.saml.RESTURL";

	/**
	 * Set by authenticate as soon as the assertion is resolved, and read by commit on the same
	 * instance.
	 */
	private WebmethodsSecurityToken token = null;

	@Override
	public boolean commit() throws LoginException {

		if (token != null) {

			User user = SamlILiveAuthUtil.addUser(token);
			if (user != null) {
				authnResult = UserManager.createAuthnResult(user);
				userId = user.getName();
				WebmethodsCredentials sagCreds = (WebmethodsCredentials) sharedState
						.get("com.talrero.sin.jaas.sagcredentials");
				sagCreds.setUserName(userId);
				return super.commit();
			}
		}
		return false;
	}

	/**
	 * Fetches a SAML assertion for the user's credentials, validates it and
	 * returns a boolean status.
	 * 
	 * @param userCreds
	 *            WebmethodsCredentials object which contains all the
	 *            credentials.
	 * 
	 * @return status boolean. True indicates that the authentication has
	 *         succeeded and False indicates authentication has failed.
	 * @exception LoginException
	 *                thrown if the SAML assertion cannot be processed
	 */
	protected boolean authenticate(WebmethodsCredentials userCreds)
			throws LoginException {

		// Outside iLive mode the module declines before any other check.
		if (!Server.inILive())
			return false;

		boolean retVal = false;

		if (!continueWithAuthentication(new String[] {
				"IS_BasicLoginModule_Success",
				SamlILiveDelegatedAuthLoginModule.IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS }))
			return false;

		boolean userPresent = true;
		boolean passwordPresent = true;

		String username = userCreds.getUserName();
		// A null or empty user name or password makes the module decline without contacting the
		// REST endpoint.
		if ((null == username) || (0 == username.length()))
			userPresent = false;

		String password = null;
		if (null == userCreds.getPassword()) {
			passwordPresent = false;
		} else {
			// The password char array is turned into a String because the REST client takes String
			// credentials.
			password = new String(userCreds.getPassword());
		}

		if ((null == password) || (0 == password.length()))
			passwordPresent = false;

		if (!(userPresent && passwordPresent)) {
			return false;
		}

		String url = getILiveSAMLRESTURL();
		// A value of only spaces counts as unset because of the trim check.
		if (url == null || url.isEmpty() || url.trim().isEmpty())
			return false;

		// fetch SAML
		String samlAssertion = RESTClient.getSAMLAssertion(url, username,
				password);
		// A null assertion means the REST call failed or returned no assertion entry; the module
		// then returns false without throwing.
		if (samlAssertion != null) {
			try {
				SAMLOSGiManager manager = SAMLOSGiManager.instance();
				token = manager.getWebmethodsSecurityToken(samlAssertion);
				String tenantID = SamlILiveAuthUtil.getTenantID(token);
				String userName = SamlILiveAuthUtil.getUserPrincipalName(token);
				// The tenant must be non-empty, but only a null user name is rejected, so an empty
				// name still passes this check.
				if ((tenantID == null) || (tenantID.isEmpty())
						|| (userName == null)) {
					return retVal;
				}
				retVal = true;
				JournalLogger.log(9, 12, 6, userName);
				sharedState.put(IS_SAML_ILIVE_CREDENTIAL_AUTH_LM_SUCCESS,
						"true");

			} catch (Exception e) {
				// Any failure while resolving the token clears the user id and is rethrown as a
				// LoginException.
				JournalLogger.logError(12, 12, userId, e);
				userId = null;
				throw new LoginException(e.getLocalizedMessage());
			}

		}
		return retVal;
	}

	/**
	 * The property is read on each call, so a change takes effect on the next login.
	 */
	private static String getILiveSAMLRESTURL() {
		String url = System.getProperty(ILIVE_AUTH_SAML_REST_URL);
		return url;
	}

	/**
	 * Small HTTP client that sends a GET to the configured URL with the supplied credentials and
	 * takes the assertion entry out of a JSON response.
	 */
	public static class RESTClient {

		private static final String APPLICATION_JSON = "application/json";
		private static final String ASSERTION = "assertion";
		/**
		 * Status codes are compared as strings, as they come from the response header values.
		 */
		private static final List<String> HTTP_STATUS_OK_LIST = Arrays.asList(
				"200", "201", "202");

		/**
		 * Returns the SAML assertion fetched from the given URL, or null on
		 * failure.
		 */
		public static String getSAMLAssertion(final String url,
				final String username, final String password) {
			final HttpContext ctx = new HttpContext(username, password);
			ctx.setRequestHeader("Accept", APPLICATION_JSON);
			ctx.setConnectionContext(new Values());
			String assertion = null;
			try {
				IDataJSONCoder jsonCoder = new IDataJSONCoder();
				InputStream is = ctx.get(url);
				byte[] outArray = Streams.readFully(is);
				final HttpHeader httpHeader = ctx.getResponseHeader();
				// Without a response header the status can't be checked, so null is returned.
				if (null == httpHeader) {
					return assertion;
				}
				final Values header = httpHeader.getValues();
				final String responseStatus = header.getString("status");
				final String statusMessage = header.getString("statusMessage");

				// For example, status "201" decodes the body as JSON and returns its assertion
				// entry, while "401" only logs the status message and returns null.
				if (HTTP_STATUS_OK_LIST.contains(responseStatus)) {
					IData outParams = jsonCoder.decodeFromBytes(outArray);
					assertion = ValuesEmulator.getString(outParams, ASSERTION);
				} else {
					JournalLogger.logError(44, 12, url, statusMessage);
				}

			} catch (Exception e) {
				// Exceptions are logged and swallowed, so the caller sees null rather than an
				// exception.
				JournalLogger.logError(44, 12, url, e.getLocalizedMessage());

			} finally {
				// The context is closed on every path, including the early return above.
				if (null != ctx) {
					ctx.close();
				}
			}
			return assertion;
		}
	}
}
