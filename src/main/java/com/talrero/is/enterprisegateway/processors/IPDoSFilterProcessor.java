/*
 * Rate-limits clients keyed by host address and local port. For each key it keeps a queue of
 * recent request timestamps and a count of requests still in progress. processFilter skips trusted
 * hosts and reports hosts that are not allowed. It then trims timestamps older than the filter's
 * interval and rejects the request when either limit is passed, adding the host to the deny list
 * and throwing. decrementInprogressRequestForIP must be called when an accepted request finishes,
 * or the in-progress count keeps growing; both maps are only touched under one write lock, and a
 * stale-entry sweep runs at most every ten minutes.
 */
package com.talrero.is.enterprisegateway.processors;

import com.talrero.is.enterprisegateway.EnterpriseGatewayUtil;
import com.talrero.is.enterprisegateway.alert.EnterpriseGatewayAlert;
import com.talrero.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilter;
import com.talrero.is.enterprisegateway.framework.EnterpriseGatewayFilterProcessor;
import com.talrero.is.multipart.MultipartParsedContent;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.net.HttpHeader;
import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * IPDoSFilterProcessor class for validating the request made from an IP against the defined DoS filter parameters configuration 
 *
 */

public class IPDoSFilterProcessor implements EnterpriseGatewayFilterProcessor {
	/**
	 * Keys are host address, underscore, local port; values are request times in milliseconds,
	 * appended at the tail so the head is the oldest entry, which the trimming loops examine
	 * first.
	 */
	private ConcurrentHashMap<String, ConcurrentLinkedQueue<Long>> requestCountForInterval;
	/**
	 * Uses the same keys as requestCountForInterval and counts accepted requests not yet released
	 * by decrementInprogressRequestForIP; cleanup removes it together with the timestamp queue.
	 */
	private ConcurrentHashMap<String, Integer> inProgressRequest;
	/**
	 * Only the write lock is ever taken in this class, so filter calls, decrements and sweeps all
	 * run one at a time.
	 */
	private final ReentrantReadWriteLock readWriteLock;
	private final Lock writeLock;
	/**
	 * Starts at 0, so the first processFilter call always triggers a cleanup sweep.
	 */
	private long lastTimeCleaned;
	// lazily created singleton instance, see getInstance()
	public static IPDoSFilterProcessor instance; 

	private IPDoSFilterProcessor() {
		requestCountForInterval = new ConcurrentHashMap<>();
		inProgressRequest = new ConcurrentHashMap<>();
		readWriteLock = new ReentrantReadWriteLock();
		writeLock = readWriteLock.writeLock();
	}
	
	public static synchronized IPDoSFilterProcessor getInstance() {
		if (null == instance) {
			instance = new IPDoSFilterProcessor();
		}
		return instance;
	}
	
	/**
	 * The action is compared case-insensitively: "Block" passes false as the last argument and
	 * every other action passes true, then the event is written to the security log with code 329.
	 */
	private void handleDenyOrBlock(String remoteAddress, DenialOfServiceFilter dosIPFilter) throws IOException{
		if(dosIPFilter.getAction().equalsIgnoreCase("Block")) {
			DoSHandler.getInstance().addIPAddressToDenyList(dosIPFilter, remoteAddress, false);
		}else {
			DoSHandler.getInstance().addIPAddressToDenyList(dosIPFilter, remoteAddress, true);
		}
		EnterpriseGatewayUtil.doSecurityLogging("329", "SUCCESS", new Object[] {remoteAddress});
		
	}
	
	/**
	 * Builds the same host_port key as processFilter and lowers its count by one, never below
	 * zero; an unknown key or a count of 0 is left unchanged.
	 */
	public void decrementInprogressRequestForIP(HTTPState httpState) {
		try {
			writeLock.lock();
			String requestClient = (EnterpriseGatewayUtil.getHostAddr(httpState)) + "_" + httpState.getLocalPort();
			Integer inProgressCount = inProgressRequest.get(requestClient);
			if (null != inProgressCount && inProgressCount > 0) {
				inProgressRequest.put(requestClient, (inProgressCount - 1));
			}
		} finally {
			writeLock.unlock();
		}
	}
	
	@Override
	public void processFilter(HTTPState httpState, EnterpriseGatewayFilter filter, EnterpriseGatewayAlert alertConfig,
			HttpHeader internalRequestHeader, List<MultipartParsedContent.PartContent> multiPartsPayload)
			throws EnterpriseGatewayException {
				
        DenialOfServiceFilter dosIPFilter = (DenialOfServiceFilter) filter;
		
		if (JournalLogger.isLogEnabled(149, 5))
		        JournalLogger.logDebugPlus(4, 149, new Object[] {
		            dosIPFilter.getName()});
		
		  long currentTime = System.currentTimeMillis();
		
		try {
			writeLock.lock();
			String hostAddr = EnterpriseGatewayUtil.getHostAddr(httpState);
			
			// Trusted hosts return at once without being counted; the finally block still runs the
			// cleanup check and releases the lock.
			if (DoSHandler.getInstance().isIPTrusted(hostAddr, dosIPFilter.clone())) {
				return;
			}else if(! DoSHandler.getInstance().isIPAllowed(hostAddr)) {
				String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.506"), new Object[] {hostAddr});
	        	EnterpriseGatewayUtil.processError(dosIPFilter, failureMessage, alertConfig);
			}
		
			String requestClient = hostAddr  + "_" + httpState.getLocalPort();
			ConcurrentLinkedQueue<Long> ipQueue = requestCountForInterval.get(requestClient);
			if(null != ipQueue) {//IP details are available in the map
				// Drops head entries older than the interval: with an interval of 60 seconds, an
				// entry 61500 ms old gives 61 and is removed, while one 60999 ms old gives 60
				// after integer division and stops the loop.
				while(!ipQueue.isEmpty()) {
					Long d = (Long) ipQueue.peek();
					long timeDiff = (currentTime - d) / 1000;
					if(timeDiff <= dosIPFilter.getMaxRequestInterval()) {
						break;
					}else {
						ipQueue.poll();//remove the oldest entry
					}
				}
				// The current request is counted before the limit test, so with a limit of 5 the
				// sixth request inside the window makes the size 6 and is rejected.
				ipQueue.offer(currentTime);//new request count IP is added
				requestCountForInterval.put(requestClient, ipQueue);
				Integer inProgressCount = inProgressRequest.get(requestClient);
				
				// Accepts only when the window size is within its limit and an in-progress count
				// exists and is within its limit; the count is raised only on acceptance, so a
				// rejected request does not raise it.
				if(ipQueue.size() <= dosIPFilter.getMaxRequestsInInterval() && 
						null != inProgressCount && inProgressCount <= dosIPFilter.getMaxRequestInProgress()) {//proceed further as this is a valid request
					inProgressRequest.put(requestClient, inProgressCount+1);
					return;
				}else {//either the inprogress or requestsInInterval exceeds the threshold value
					// The in-progress limit is tested first, so when both limits are passed the
					// message names only that one.
					String reason = "";
					if(inProgressCount > dosIPFilter.getMaxRequestInProgress()) {
						reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.11"), new Object[] {hostAddr, dosIPFilter.getMaxRequestInProgress()});
					}else if(ipQueue.size() > dosIPFilter.getMaxRequestsInInterval()) {
						reason = MessageFormatter.format(BundleUtil.getString(bundle, "149.14"), new Object[] {hostAddr, dosIPFilter.getMaxRequestsInInterval(), dosIPFilter.getMaxRequestInterval()});
					}
					
					String failureMessage = MessageFormatter.format(BundleUtil.getString(bundle, "149.7"), new Object[] {reason});
					handleDenyOrBlock(hostAddr,dosIPFilter);
		        	EnterpriseGatewayUtil.processError(dosIPFilter, failureMessage, alertConfig);
		        	if(dosIPFilter.getAction().equalsIgnoreCase("Block")){
		        		JournalLogger.logWarning(9, 149, new Object[] { hostAddr,dosIPFilter.getBlockInterval() });
        			}
		        	// A rejected request always ends with the parent rule's error message,
		        	// whatever processError did before.
		        	throw new EnterpriseGatewayException(filter.getParentRule().getErrorMessage());
				}				
			}else {//no entries are available in the map
				// The first request seen for a key starts a new queue and sets its in-progress
				// count to 1 without any limit test.
				ipQueue = new ConcurrentLinkedQueue<Long>();
				boolean requestEntered = ipQueue.offer(currentTime);
				if(requestEntered) {
					requestCountForInterval.put(requestClient, ipQueue);
					inProgressRequest.put(requestClient, 1);	
				}				
			}
		} catch (IOException e) {
			throw new EnterpriseGatewayException(e);
		} catch (CloneNotSupportedException e) {
			throw new EnterpriseGatewayException(e);
		} finally {
			// Runs on every exit, including early returns and exceptions, while the lock is still
			// held, so a sweep never overlaps a filter call.
			initDosCleaner(dosIPFilter,currentTime);
			writeLock.unlock();
		}
	}	
	/**
	 * Perform the map cleaner task
	 * . Reset 'lastTimeCleaned' attribute if it is identified that more than 10 minutes has elapsed
	 * 
	 */
	private void initDosCleaner(DenialOfServiceFilter dosFilter, long currentTime) {
		//Cleanup runs at most every 10 mins.
		if((currentTime - lastTimeCleaned) > 600000L) {
			// The sweep trims every key using the interval of the filter on the current call, not
			// each key's own filter.
			clearMaps(dosFilter);
			lastTimeCleaned = currentTime;
		}			
	}
	/**
	 * Performs the actual map cleaner task
	 *
	 */
	public void clearMaps(DenialOfServiceFilter dosFilter) {
		// Takes no lock itself; when reached through initDosCleaner the caller already holds the
		// write lock.
		JournalLogger.logDebugPlus(12, 149, new Object[0]);
		if(null == requestCountForInterval || null == inProgressRequest) {
			return;
		}
		
			long currentTime = System.currentTimeMillis();
			Iterator<Map.Entry<String, ConcurrentLinkedQueue<Long>>> RequestCountForIntervalEntries = requestCountForInterval.entrySet().iterator();
		
			while (RequestCountForIntervalEntries.hasNext()) {
				Map.Entry<String, ConcurrentLinkedQueue<Long>> entry = RequestCountForIntervalEntries.next();
				ConcurrentLinkedQueue<Long> ipQueue = (ConcurrentLinkedQueue<Long>) entry.getValue();
				// Same head trimming as processFilter, but measured against a fresh clock reading
				// rather than the request time.
				while(!ipQueue.isEmpty()) {
					Long d = (Long) ipQueue.peek();
					long timeDiff = (currentTime - d) / 1000;
					if(timeDiff <= dosFilter.getMaxRequestInterval()) {
						break;
					}else {
						ipQueue.poll();//remove the oldest entry
					}
				}
				
				// A key whose timestamps have all expired is dropped from both maps through the
				// iterator, so its next request starts again with a new queue and a count of 1.
				if(ipQueue.isEmpty()) {
					String ipAddress = (String) entry.getKey(); 
					RequestCountForIntervalEntries.remove();
					inProgressRequest.remove(ipAddress); 
				}
			}	
		
	}

}
