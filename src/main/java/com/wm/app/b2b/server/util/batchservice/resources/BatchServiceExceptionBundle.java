/*
 * Supplies the message texts for batch-service errors under facility 86 and component S, as pairs
 * of code and text. Each code is a decimal string such as 9001, and {0} is filled from the
 * caller's arguments, for example the cache manager name for CACHE_CACHE_MANAGER_NOT_INITIALIZED.
 */
package com.wm.app.b2b.server.util.batchservice.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * 
 * Exception messages for BatchService package
 *
 */
public class BatchServiceExceptionBundle extends B2BListResourceBundle {

	public static final String CACHE_CACHE_MANAGER_NOT_INITIALIZED = String.valueOf(9001);
	public static final String BATCH_SERVICE_RESULTSETKEY_MISSING = String.valueOf(9002);
	public static final String EHCACHE_V3_UNSUPPORTED_OPERATION = String.valueOf(9003);
	
	public String getProdComponent() {
		return "S";
	}

	public int getFacility() {
		return 86;
	}

	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = { 
					{ BatchServiceExceptionBundle.CACHE_CACHE_MANAGER_NOT_INITIALIZED,
							"Cache manager {0} is not loaded or initialized." },
					{BatchServiceExceptionBundle.BATCH_SERVICE_RESULTSETKEY_MISSING,
							"The \"resultSetKey\" input parameter is optional."},
					{ BatchServiceExceptionBundle.EHCACHE_V3_UNSUPPORTED_OPERATION,
							"Ehcache 3 does not support per entry TTL" }
			};
}
