/*
 * Sets how long each access token stays in the Ehcache 3 cache, asking the ConfigStore for that
 * token's lifetime in seconds on creation and again on update.
 */
package com.talrero.is.oauth.cachev3;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.config.AccessToken;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

public class AccessTokenExpiryPolicy implements ExpiryPolicy<String, AccessToken> {
	
	@Override
	public Duration getExpiryForAccess(String inTokenId, Supplier<? extends AccessToken> inTokenSupplier) {
		return null;
		//for this cache, accessing a token does not extend its expiry
	}

	@Override
	public Duration getExpiryForCreation(String inTokenId, AccessToken inToken) {
    	int ttlSecs = ConfigStore.getInstance().getAccessTokenTTL(inToken);
    	// The lifetime is in seconds: 3600 becomes a one-hour Duration.
    	return Duration.ofSeconds(ttlSecs);
	}

	@Override
	public Duration getExpiryForUpdate(String inTokenId, Supplier<? extends AccessToken> inTokenSupplier, AccessToken inToken) {
		// A replaced token gets a full new lifetime counted from the update, not from its
		// creation.
		int ttlSecs = ConfigStore.getInstance().getAccessTokenTTL(inToken);
		return Duration.ofSeconds(ttlSecs);
	}

}
