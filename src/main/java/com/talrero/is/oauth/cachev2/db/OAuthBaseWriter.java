/*
 * Gives the concrete OAuth cache writers the batch and lifecycle parts of the CacheWriter
 * contract, so each subclass supplies only delete and write. Batches are replayed one item at a
 * time in the collection's order, and init, dispose and throwAway do nothing.
 */
package com.talrero.is.oauth.cachev2.db;

import com.talrero.is.oauth.cache.OAuthPersistor;

import java.util.Collection;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

public abstract class OAuthBaseWriter implements CacheWriter {

    @Override
    public CacheWriter clone(Ehcache arg0) throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    @Override
    public void deleteAll(Collection<CacheEntry> entries) throws CacheException {
        if (entries == null)
            return;

        // A CacheException from one delete ends the loop, so the entries after it are not deleted;
        // writeAll below stops the same way.
        for (CacheEntry entry : entries) {
            delete(entry);
        }
    }


    @Override
    public void dispose() throws CacheException {

    }


    @Override
    public void init() {

    }


    @Override
    public void throwAway(Element arg0, SingleOperationType arg1,
            RuntimeException arg2) {

    }


    @Override
    public void writeAll(Collection<Element> elements) throws CacheException {
        if (elements == null)
            return;

        for (Element element : elements) {
            write(element);
        }
    }

    /**
     * Subclasses pass their own numeric code to OAuthPersistor's static logger.
     */
    protected void logException(int code, Throwable t) {
        OAuthPersistor.logException(code, t);
    }
}
