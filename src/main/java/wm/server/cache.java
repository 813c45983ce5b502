/*
 * Clears the service results cache, either for one named service or for all services, and then
 * reports a fixed message.
 */
package wm.server;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * The wm.server.cache services of the service results cache.
 */
public class cache
{
    private cache()
    {
    }

    /** Drops the cached results of "serviceName", or of every service without one. */
    public static void resetCache(IData pipeline) throws Exception
    {
        IDataMap p = new IDataMap(pipeline);
        String svc = p.getAsString("serviceName");
        // An absent or empty name takes the no-argument reset, so calling with no input at all
        // wipes every service's cached results.
        if (svc == null || svc.length() == 0)
            ServerCache.resetCache();
        else
            ServerCache.resetCache(NSName.create(svc));
        p.put("message", "Cache reset.");
    }
}
