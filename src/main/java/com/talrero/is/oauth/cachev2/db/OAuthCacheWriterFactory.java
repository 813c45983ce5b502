/*
 * Answers the cache's request for a writer, but as the code stands it returns null for every
 * cache, whatever its name.
 */
package com.talrero.is.oauth.cachev2.db;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.CacheWriterFactory;

public class OAuthCacheWriterFactory extends CacheWriterFactory{

    @Override
    public CacheWriter createCacheWriter(Ehcache cache, Properties arg1) {

        if ("OAuthClients".equals(cache.getName())) {

        }

        return null;
    }

}
