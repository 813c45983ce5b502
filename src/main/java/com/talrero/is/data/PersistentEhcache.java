/*
 * Supplies named IData instances by passing the requested name straight to EhcacheData.create.
 */
package com.talrero.is.data;

import com.wm.app.b2b.server.util.data.ehcache.EhcacheData;
import com.wm.data.DataException;
import com.wm.data.IData;

/**
 * The Persistent implementation of an Ehcache store.
 *
 */
public class PersistentEhcache implements Persistent {

	@Override
	public IData getIData(final String name) throws DataException {
		return EhcacheData.create(name);
	}

}
