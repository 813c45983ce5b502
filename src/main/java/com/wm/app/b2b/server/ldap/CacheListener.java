/*
 * Logs each ehcache event on the LDAP Cache, whose constructor registers an instance on the
 * cache's event notification service. Every callback first checks JournalLogger.isLogEnabled(2, 5)
 * and only then logs the callback name, plus the element key where there is one. No callback
 * changes the cache or its elements, and the listener cannot be cloned.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.util.JournalLogger;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class CacheListener implements CacheEventListener
{
    /**
     * Required base methods
     *
     * @throws net.sf.ehcache.CacheException Method from ehcache
     */
    public void notifyElementRemoved ( Ehcache cache, Element element ) throws CacheException
    {
        // The guard means the message string is built only when that log level is on.
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.notifyElementRemoved: " + element.getObjectKey() );
        }
    }

    public void notifyElementPut ( Ehcache cache, Element element ) throws CacheException
    {
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.notifyElementPut: " + element.getObjectKey() );
        }
    }

    public void notifyElementUpdated ( Ehcache cache, Element element ) throws CacheException
    {
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.notifyElementUpdated: " + element.getObjectKey() );
        }
    }

    public void notifyElementExpired ( Ehcache cache, Element element )
    {
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.notifyElementExpired: " + element.getObjectKey() );
        }
    }

    public void notifyElementEvicted ( Ehcache cache, Element element )
    {
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.notifyElementEvicted: " + element.getObjectKey() );
        }
    }

    /**
     * Fires when Cache.clear calls removeAll. There is no single element, so no key is logged.
     */
    public void notifyRemoveAll ( Ehcache cache )
    {
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.notifyRemoveAll" );
        }
    }

    public void dispose ()
    {
        if ( JournalLogger.isLogEnabled ( 2, 5 ) )
        {
            JournalLogger.log( 0, 2, 5, "CacheListener.dispose" );
        }
    }

    /**
     * Always throws, so this listener can never be copied.
     */
    public Object clone () throws CloneNotSupportedException
    {
        throw new CloneNotSupportedException();
    }
}
