/*
 * Caches SAML tokens per tenant and user for ten minutes, and issues new ones through
 * SAMLTokenUtil with fixed admin roles and tenant attributes.
 */
package com.talrero.wmio.utils;

import com.wm.app.b2b.server.InvokeState;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SAML token generator class with caching feature
 *
 */
public class SAMLTokenGenerator {	
	/**
	 * Keyed by tenantId#userName; compute on this ConcurrentHashMap makes the check-and-regenerate
	 * step atomic per key.
	 */
	private static final Map<String, SAMLTokenUtil.SAMLTokenHolder> SAML_CACHE = new ConcurrentHashMap<>();
	/**
	 * 600,000 ms, measured from the holder's creation time.
	 */
	private static final long CACHE_EXPIRY_DURATION = 10 * (60 * 1000); //10 minutes

	/**
	 * Generates the SAML token based on the userName, tenantId, iLiveUserId
	 * @param tenantId input tenantId
	 * @param userName the user in which SAML to be issued for
	 * @param userId Integration Live User UUID
	 * @return string of SAML token 
	 */
	public static String getSAMLToken(String tenantId, String userName, String userId) {
		String samlCacheKey = SAMLTokenUtil.getSAMLCacheKey(tenantId, userName);
		// The attributes are not part of the key, so a call with a different userId for the same
		// tenant and user gets the cached token, which carries the earlier userId, until it
		// expires.
		Map<String, String> samlAttributes = getSAMLAttributes(tenantId, userId);
		SAML_CACHE.compute(samlCacheKey, (k, v) -> {
		    // A token created 11 minutes ago is older than 600,000 ms and is regenerated; one
		    // created 9 minutes ago is reused.
		    if (v == null || (System.currentTimeMillis() - v.getTimestamp()) > CACHE_EXPIRY_DURATION) {
		        return SAMLTokenUtil.generateSAMLToken(userName, getAdminRoles(), samlAttributes);
		    }
		    return v;
		});
		return SAML_CACHE.get(samlCacheKey).getToken();
	}


	private static Map<String, String> getSAMLAttributes(String tenantId, String userId) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("X-WMIC-Authentication-Type", "internal");
		attributes.put("X-WMIC-Tenant", tenantId);
		// A null user id is sent as an empty string.
		attributes.put("X-WMIC-USER-ID", userId != null ? userId : "");
		return attributes;
	}

	public static String getUserIdfromInvokeState() {
		// Reads the iLiveUserID property of the user in the current invoke state and casts it to
		// String.
		return (String) InvokeState.getCurrentUser().getProperty("iLiveUserID");
	}

	/**
	 * User roles as input to the SAML
	 * @return map of roles
	 */
	private static Map<String, String> getAdminRoles() {
		Map<String, String> roles = new HashMap<>();
	    roles.put("Administrators", "Administrators");
	    roles.put("IntegrationLiveAdministrators", "IntegrationLiveAdministrators");
	    return roles;
	}

}
