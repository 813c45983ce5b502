/*
 * Builds SAML tokens with the server's SAMLOSGiManager, and defines the cache key and the holder
 * that SAMLTokenGenerator uses to keep them.
 */
package com.talrero.wmio.utils;

import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.net.EncodeURL;
import com.wm.util.Base64;
import com.wm.util.JournalLogger;

import java.util.Map;

/**
 *  Util class to provide SAML token using SAMLOSGiManager
 */
public class SAMLTokenUtil {

	/**
	 * Generates the SAML token
	 * 
	 * @param userName,
	 * @param roles,
	 * @param samlAttributes
	 * @return SAMLTokenHolder, or null if generation fails
	 */
	public static SAMLTokenHolder generateSAMLToken(String userName, Map<String, String> roles,
			Map<String, String> samlAttributes) {
		try {
			SAMLOSGiManager samlManager = SAMLOSGiManager.instance();
			String assertion = samlManager.generateAssertion(userName, roles, samlAttributes);
			// The token that callCTP sends as its password is the assertion, Base64-encoded from
			// UTF-8, behind the prefix "SAMLAssertion="; the raw assertion is kept as well.
			String token = "SAMLAssertion=" + Base64.encodeUTF8(assertion);
			return new SAMLTokenHolder(token, assertion);
		} catch (Exception e) {
			// Failures are logged, and callers receive null rather than an exception.
			JournalLogger.logError(9999, 21,
					"Exception occured while generating SAML Token. Exception: ", e);
			return null;
		}
	}

	/**
	 * Gets the SAML cache key
	 * 
	 * @param tenantId,
	 * @param userName
	 * @return Cache Key
	 */
	public static String getSAMLCacheKey(String tenantId, String userName) {
		// For tenant "t1" and user "alice" the key is "t1#alice".
		return tenantId + "#" + userName;
	}

	/**
	 * SAMLTokenHolder class to hold SAML Token and its creation time to track TTL.
	 * The token is used as the password of CTP requests.
	 */

	public static class SAMLTokenHolder {
		private long timestamp;
		private String token;
		private String assertion;

		public SAMLTokenHolder(String token, String assertion) {
			// Set once at construction; SAMLTokenGenerator measures the ten-minute expiry from it.
			this.timestamp = System.currentTimeMillis();
			this.token = token;
			this.assertion = assertion;
		}

		public long getTimestamp() {
			return this.timestamp;
		}

		public String getToken() {
			return this.token;
		}

		public String getAssertion(boolean urlEncoded) {
			// Encoding applies to the raw assertion, not to the Base64 token.
			if (urlEncoded) {
				return EncodeURL.encode((this.assertion));
			}
			return this.assertion;
		}
	}

}
