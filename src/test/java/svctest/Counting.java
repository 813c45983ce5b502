/*
 * An invoke chain processor that tallies calls by full service name in a shared map.
 */
package svctest;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An extension processor of the invoke chain (config/invokemanager.cnf): counts the services it
 * sees, by name, and hands each call on.
 */
public class Counting implements InvokeChainProcessor {

    public static final Map<String, Integer> seen = new ConcurrentHashMap<>();

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        // Counted before the call goes on, so a call is counted even if a later processor throws;
        // two calls of a:b leave a:b at 2.
        seen.merge(se.getNSName().getFullName(), 1, Integer::sum);
        // Handing on the same iterator lets the next processor continue the chain; when this
        // processor is the last, nothing more runs for the call.
        if (chain.hasNext()) {
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }
    }
}
