/*
 * JAAS login module that resolves a SAML assertion from IS credentials into a security token and
 * accepts the login when the token carries a tenant and a principal name. Tokens are cached by
 * assertion text in a static map shared by all instances, each entry kept until its token's
 * not-after time. authenticate first reuses any token already under the plain shared-state key;
 * otherwise it checks the cache, resolves the assertion on a miss or expiry, and stores the token
 * under that key. commit reads the same key, adds the user and copies the user's name into the
 * shared credentials.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.talrero.sin.identity.WebmethodsSecurityToken;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLOSGiManager;
import com.wm.util.JournalLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

/**
 * SamlILiveDelegatedAuthLoginModule is used to authenticate delegated users from a SAML assertion,
 * caching resolved tokens until they expire.
 */
public class SamlILiveDelegatedAuthLoginModule extends
AbstractLoginModule {

	/**
	 * Shared-state flag set to "true" after success; the credential and OSGi SAML modules pass
	 * this key to continueWithAuthentication.
	 */
	protected final static String IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS = "IS_SamlILiveDelegatedAuthLoginModule_Success";
	/**
	 * Static, so cached tokens are shared across module instances and logins; the concurrent map
	 * lets parallel logins read and write it.
	 */
	private static Map<String,SAMLTokenCacheObject> samlCacheMap = new ConcurrentHashMap<>(); 

	@Override
	public boolean commit() throws LoginException {
	    WebmethodsSecurityToken token = (WebmethodsSecurityToken) sharedState.get("WebmethodsSecurityToken");
	    if (token != null) {
	    	User user = SamlILiveAuthUtil.addUser(token);
            if (user != null) {
                authnResult = UserManager.createAuthnResult(user);
                userId = user.getName();
                WebmethodsCredentials sagCreds = (WebmethodsCredentials) sharedState.get("com.talrero.sin.jaas.sagcredentials");
                sagCreds.setUserName(userId);
                return super.commit();
            }
	    }
		return false;
	}
	
	protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
		
		boolean retVal = false;
		if (!continueWithAuthentication(new String[] { "IS_BasicLoginModule_Success" }))
			return false;
		
        // Expired entries are purged at the start of each authentication, so the map keeps only
        // entries still valid at that moment.
        samlCacheMap.entrySet().removeIf(it -> {
        	return it.getValue().isExpired();
        	});
        
        // A token already placed under the plain key by an earlier module in the same login skips
        // the assertion lookup entirely.
        WebmethodsSecurityToken token = (WebmethodsSecurityToken) sharedState.get("WebmethodsSecurityToken");

        if (token == null && userCreds instanceof ISCredentials) {
        	JournalLogger.logDebugPlus(9999, 12, "####Executing DelegatedAuth SAML authentication token is  "+token);
                String samlAssertion = (String) ((ISCredentials) userCreds).getSamlAssertion();
	        if (samlAssertion != null) {
	        	try {
	        		SAMLTokenCacheObject samlCachedObject =  samlCacheMap.get(samlAssertion);
	        		if (samlCachedObject != null) {
	        			token = samlCachedObject.getSamlToken();
	        			JournalLogger.logDebugPlus(9999, 12, "Cached token");
	        			if (samlCachedObject.isExpired()) {//if token is present in cache and its expired make it null and fetch it again.
	        				token = null;
	        				JournalLogger.logDebugPlus(9999, 12, "Cached token expired");
	        			}
	        		} 
	        		// On a miss or an expired entry, the assertion is resolved and its cache entry
	        		// replaced.
	        		if (token == null) {
				        SAMLOSGiManager manager = SAMLOSGiManager.instance();
				         token = manager.getWebmethodsSecurityToken(samlAssertion);
				         JournalLogger.logDebugPlus(9999, 12, "Adding token in saml cache");
				         samlCacheMap.put(samlAssertion, new SAMLTokenCacheObject(token));
	        		}
			        // Stored under the plain key so that commit and SamlOSGiLoginModule reuse this
			        // token.
			        sharedState.put("WebmethodsSecurityToken",token); 
	        	} catch (Exception e) {
	        		JournalLogger.logError(12, 12, userId, e);
	        		userId = null;
	        		throw new LoginException(e.getLocalizedMessage());
	        	}
	        }
        }
        
        String tenantID = SamlILiveAuthUtil.getTenantID(token);
		String userName = SamlILiveAuthUtil.getUserPrincipalName(token);
		// The tenant must be non-empty and the name non-null; otherwise the module declines with
		// false.
		if ((tenantID == null) || (tenantID.isEmpty()) || (userName == null))
			return retVal;
		
		retVal = true;
		JournalLogger.log(9, 12, 6, userName);
        sharedState.put(IS_SAML_ILIVE_DELEGATED_AUTH_LM_SUCCESS, "true");

		return retVal;
	}
	
	/**
	 * Cache entry that pairs a token with its not-after time in milliseconds.
	 */
	private class SAMLTokenCacheObject {

		private WebmethodsSecurityToken samlToken;
		private long expiryTime;

		public SAMLTokenCacheObject(WebmethodsSecurityToken samlToken) {
			this.samlToken = samlToken;
			// Captured once, when the entry is created, from the token's not-after date in epoch
			// milliseconds.
			this.expiryTime = samlToken.getNotAfter().getTime();
		}

		public WebmethodsSecurityToken getSamlToken() {
			return samlToken;
		}

		public boolean isExpired() {
			// An entry expires only once the current time is strictly past the not-after time; at
			// equality it is still valid.
			return expiryTime < System.currentTimeMillis();
		}

	}
}
