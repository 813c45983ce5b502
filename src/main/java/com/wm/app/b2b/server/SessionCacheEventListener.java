/*
 * Passes every cache entry that is put or updated, and whose value is a Values map, to the local
 * SessionManager through entryUpdated, so this node's copy of the session follows the shared
 * cache. Removal, expiry, eviction, remove-all and dispose events are ignored. A failure while
 * handing an entry over is logged and never thrown back into the cache's event delivery.
 */
package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;
import com.wm.util.Values;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

//----------------------------------------------------------------------------
// SessionCacheEventListener
//----------------------------------------------------------------------------

/**
  Hands sessions that another cluster node put or changed in the shared
  session cache to the local SessionManager.
*/
public class SessionCacheEventListener implements CacheEventListener, Cloneable
{
    public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
        update(element);
    }

    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
        update(element);
    }

    private void update(Element element) {
        // Null elements and values of any other type are dropped silently, so only entries stored
        // as Values reach the session manager.
        if (element == null || !(element.getObjectValue() instanceof Values)) return;
        // Any exception, including one from SessionManager.create(), is caught and logged, so one
        // bad entry cannot stop the listener from handling later events.
        try {
            SessionManager.create().entryUpdated((Values) element.getObjectValue());
        } catch (Exception e) {
            JournalLogger.logError(9998, 33, e);
        }
    }

    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
    }

    public void notifyElementExpired(Ehcache cache, Element element) {
    }

    public void notifyElementEvicted(Ehcache cache, Element element) {
    }

    public void notifyRemoveAll(Ehcache cache) {
    }

    public void dispose() {
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
