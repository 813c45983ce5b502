package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ilive.ILiveUtil;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 *Processor for Concurrent Requests With In flight task.
 * 
 */
public class ConcurrentRequestLimitProcessor implements InvokeChainProcessor {
 
	/**
	 * Rejects a top-level call when the service's in-flight count already meets its configured
	 * maximum. A rejected call does not invoke the rest of the chain, so the service never runs:
	 * an HTTP call gets status 503, any other call a ServiceException.
	 */
	public void process(Iterator chain, BaseService service, IData pipeline, ServiceStatus status) throws ServerException {
		InvokeState state = InvokeState.getCurrentState();
		if((!service.isSystemService() && status.isTopService() && (state == null || !state.shouldIgnoreServiceRequestLimit())) || ILiveUtil.isHybridService(service.getNSName().getFullName())) {
			ConcurrentRequestLimitConfig concurrentRequestLimitConfig = service.getConcurrentRequestLimitSettings();
			if(concurrentRequestLimitConfig!=null && concurrentRequestLimitConfig.isConcurrentRequestLimitEnabled()) {
				String serviceName = service.getNSName().getFullName();
				String errorMessage =  BundleUtil.getString(BundleUtil.getBundle(ServiceExceptionBundle.class.getName()), ServiceExceptionBundle.SVC_MAX_CONCURRENT_REQUESTS_REACHED, serviceName);
				long maxRequests = concurrentRequestLimitConfig.getMaxConcurrentRequests();
				long currentCount = Statistics.getInFlightServiceCount(service.getNSName());
				
				// The count includes calls already running, so this call would be one more. With
				// max 5 and 5 in flight, 6 > 5 and the call is rejected.
				if(currentCount + 1 > maxRequests) {
					
					// With no invoke state nothing is logged and no HTTP status is set; the
					// call fails below.
					if(state != null) {
						JournalLogger.logError(18, 26, serviceName);
						Server.logError("", errorMessage);
	
						ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
						if (protocolInfo instanceof ProtocolState) {
		
							ProtocolState protocolState = (ProtocolState) protocolInfo;
							protocolState.getRespHdr().setResponse(Integer.parseInt("503"), errorMessage);
							return;
						}	
					}
					throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SVC_MAX_CONCURRENT_REQUESTS_REACHED, "", serviceName);
				}
			}
		}
		// Hands off to the next processor only when this one did not reject the call.
		if (chain.hasNext()){
			((InvokeChainProcessor)chain.next()).process(chain, service, pipeline, status);
		}
	}
}
