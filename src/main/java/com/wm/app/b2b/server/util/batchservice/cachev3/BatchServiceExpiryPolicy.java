/*
 * Gives each iterator results entry an expiry in seconds, read from its own data when it is
 * created and again when it is replaced. The value comes from $internal/timeToLive. With no data,
 * no $internal map or no timeToLive, 60 seconds is used: {$internal: {timeToLive: 300}} lasts 300
 * seconds, and an empty IData lasts 60.
 */
package com.wm.app.b2b.server.util.batchservice.cachev3;

import com.talrero.is.util.IDataMap;
import com.wm.data.IData;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

/**
 * 
 * Expiry policy to use with iterator entries for ehcache 3.
 *
 */
public class BatchServiceExpiryPolicy implements ExpiryPolicy<String, IData> {
	private static final long DEFAULT_TTL = 60;
	private static final String INTERNALS_KEY = "$internal";
	private static final String TTL_KEY = "timeToLive";

	public BatchServiceExpiryPolicy() {
	}

	/**
	 * In Ehcache 3 a null duration leaves the current expiry unchanged, so reads do not extend an
	 * entry.
	 */
	@Override
	public Duration getExpiryForAccess(String handleHandle, Supplier<? extends IData> data) {
		return null;
	}

	@Override
	public Duration getExpiryForCreation(String handleHandle, IData data) {
		long ttl = extractTtl(data);
		return Duration.ofSeconds(ttl);

	}

	@Override
	public Duration getExpiryForUpdate(String handleHandle, Supplier<? extends IData> expirySupplier, IData data) {
		long ttl = extractTtl(data);
		return Duration.ofSeconds(ttl);
	}

	private long extractTtl(IData data) {
		long rc = DEFAULT_TTL;
		if (data != null) {
			IDataMap internalsMap = extractInternals(data);
			if (internalsMap != null) {
				rc = internalsMap.getAsLong(TTL_KEY, Long.valueOf(rc));
			}
		}
		return rc;
	}
	
	private IDataMap extractInternals(IData data) {
		IData returnData = null;
		if (data != null) {
			IDataMap map = new IDataMap(data);
			returnData = map.getAsIData(INTERNALS_KEY);
		}		
		return returnData == null ? null : new IDataMap(returnData);
	}
}
