package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.InvokeException;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.lifecycle.LifecycleHandler;

import java.util.Iterator;

/**
 * Invoke processors rarely differentiate between ISRuntimeExceptions and
 * ServerException. They just forward whatever exceptions they receive and rely
 * on the ServiceStatus object for results.
 * 
 * Here it is important to distinguish between the two except types. We want to
 * treat ISRuntimeExceptions differently so they must be caught and not rethrown
 * as ServerExceptions.
 * 
 */
public class StatisticsProcessor implements InvokeChainProcessor {
	
    static boolean running;

    public StatisticsProcessor() {
        StatisticsProcessor.init();
    }

    /**
     * Logs the startup message only on the first construction; later instances return early.
     */
    static synchronized void init() {
        if (running) {
            return;
        }
        JournalLogger.logInfo(22, 25);
        running = true;
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        NSName svcName = se.getNSName();
        boolean inCircuitBreaker = status.isInCircuitBreaker();
        Thread currentThread = Thread.currentThread();
        // Calls inside a circuit breaker skip start/end timing and transient error counts
        // entirely.
        if (!inCircuitBreaker) {
            status.setStartTime(Statistics.startInvoke(svcName));
            if (status.isTopService() && currentThread instanceof LifecycleHandler && ((LifecycleHandler)currentThread).canCancel()) {
                Statistics.startServiceThreadCount(svcName);
            }
        }
        // Statistics needs to be always kept for iLive hybrid services even though status.isTopService is false.
        boolean isHybridService = ILiveUtil.isHybridService(se.getNSName().getFullName());
        // Hybrid services are counted in flight whether or not they are the top service.
        if(isHybridService){
        	Statistics.addInFlightServiceCount(svcName);
        }
        
        InvokeState state = InvokeState.getCurrentState();
        // Both checks can be true for a top-level hybrid service, which is already counted above.
        if (status.isTopService() && (state == null || !state.shouldIgnoreServiceRequestLimit())) {           
        	if (!isHybridService) {
        		Statistics.addInFlightServiceCount(svcName);
        	}
        	
        	if (!se.isSystemService() && se.isConcurrentRequestLimitEnabled()) {	                 
            	long runningCount = Statistics.getInFlightServiceCount(svcName);
            	
        		// Throws NumberFormatException if the property is missing or not an integer.
        		Integer thresholdSet = Integer.parseInt(Config.getProperty("watt.server.control.serverThreadThreshold"));    
        		long maxConcurrentRequests = se.getConcurrentRequestLimitSettings().getMaxConcurrentRequests();
    			if (maxConcurrentRequests > 0) {
    				// Remaining capacity as a percentage, e.g. limit 10 with 8 running gives
    				// round(2/10*100) = 20; a notice is logged when this is at or below the
    				// threshold.
    				long availPercentage = (maxConcurrentRequests - runningCount);	
    				availPercentage = Math.round(availPercentage / (float)maxConcurrentRequests * 100);	
    				if (availPercentage <= thresholdSet) {
    					JournalLogger.logInfo(19, 26, new Object[]{availPercentage, se.getNSName().getFullName()});
    				}
    			}
	        	}	        
        }        
        try {

            if (chain.hasNext()) {
                ((InvokeChainProcessor)chain.next()).process(chain, se, pipeline, status);
            }
        }
        catch (ISRuntimeException isre) {
            // ISRuntimeException is counted as a transient error and rethrown unchanged rather
            // than wrapped.
            if (!inCircuitBreaker) {
                Statistics.addTransientError(se.getNSName());
            }
            throw isre;
        }
        catch (ServerException e) {
            // a service that threw: its error info, the error log and an Exception event
            if (!inCircuitBreaker) {
                Throwable t = e instanceof InvokeException && ((InvokeException) e).getWrappedException() != null
                        ? ((InvokeException) e).getWrappedException() : e;
                ErrorManager.processError(t, se, pipeline, status);
            }
            throw e;
        }
        finally {
            // The end of timing and the in-flight decrement run whatever the outcome, so the
            // counts stay balanced.
            if (!inCircuitBreaker) {
                Statistics.endInvoke(svcName, status.getStartTime(), status);
                if (status.isTopService() && currentThread instanceof LifecycleHandler && ((LifecycleHandler)currentThread).canCancel()) {
                    Statistics.endServiceThreadCount(svcName, status.getStartTime());
                }
            }
            if(status.isTopService() || isHybridService){
            	Statistics.decrementInFlightServiceCount(svcName);
            }
        }
    }
}
