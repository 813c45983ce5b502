/*
 * Gives every authorization code in the Ehcache 3 cache the same lifetime, the global auth-code
 * lifetime in seconds from OAuthUtil, whether the code is created or replaced; the code itself is
 * not consulted.
 */
package com.talrero.is.oauth.cachev3;

import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.AuthCode;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

public class AuthCodeExpiryPolicy implements ExpiryPolicy<String, AuthCode> {
	
	@Override
	public Duration getExpiryForAccess(String inTokenId, Supplier<? extends AuthCode> inCodeSupplier) {
		return null;
		//for this cache, accessing a code does not extend its expiry
	}

	@Override
	public Duration getExpiryForCreation(String inTokenId, AuthCode inCode) {
		int ttlSecs = OAuthUtil.getGlobalAuthCodeLifetime();
		return Duration.ofSeconds(ttlSecs);
	}

	@Override
	public Duration getExpiryForUpdate(String inTokenId, Supplier<? extends AuthCode> inCodeSupplier, AuthCode inCode) {
    	// An update restarts the full lifetime from the update time: with 600 seconds, the code
    	// lives ten more minutes.
    	int ttlSecs = OAuthUtil.getGlobalAuthCodeLifetime();
    	return Duration.ofSeconds(ttlSecs);
	}

}
