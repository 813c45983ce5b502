/*
 * Receives each row of a persistor's bulk load, one call per row.
 */
package com.talrero.is.oauth.cache.db;

import com.talrero.is.oauth.config.ConfigBase;

public interface CacheCallbackHandler<E extends ConfigBase> {
	public void process(E row);
}
