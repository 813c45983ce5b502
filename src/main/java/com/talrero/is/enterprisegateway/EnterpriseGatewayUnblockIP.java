package com.talrero.is.enterprisegateway;

import com.talrero.is.enterprisegateway.processors.DoSHandler;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Single background worker that lifts IP blocks once their block interval, in minutes, has passed.
 */
public class EnterpriseGatewayUnblockIP implements Runnable{
	
	// Ordered by the time each block ends, so the head is always the next block to lift.
	private PriorityBlockingQueue<EnterpriseGatewayBlockDetails> unBlockingQueue= new PriorityBlockingQueue<EnterpriseGatewayBlockDetails>(11,
			Comparator.comparingLong(d -> d.entryTime + d.blockInterval * 60*1000));
	/**
	 * Static and not volatile; shutdown() only takes effect when the loop condition is checked
	 * again, not while take() or wait() is waiting.
	 */
	private static boolean isRunning = true;
	private static EnterpriseGatewayUnblockIP singleInstance = new EnterpriseGatewayUnblockIP();
	
	private EnterpriseGatewayUnblockIP(){
	}
	
	public static synchronized EnterpriseGatewayUnblockIP getInstance ( ) {
	       return singleInstance;
	}
	
	@Override
	public void run() {
		EnterpriseGatewayBlockDetails enterpriseGatewayBlockDetails;
		while(isRunning && !Thread.interrupted()){
			 try {
				// Head is the entry whose block ends first.
				enterpriseGatewayBlockDetails = unBlockingQueue.take();//blocks if necessary
				long timeToSleep = System.currentTimeMillis() - enterpriseGatewayBlockDetails.entryTime;
				// blockInterval is in minutes; for example 5 minutes gives 300000 ms minus the
				// time already spent in the queue. The int multiply overflows past about 35791
				// minutes.
				timeToSleep = (enterpriseGatewayBlockDetails.blockInterval * 60*1000) - timeToSleep; //timeToSleep in milliseconds 
				if(timeToSleep > 0){
					// Back in the queue while waiting: an entry added meanwhile wakes the worker,
					// which then takes whichever block ends first.
					synchronized(this){
						unBlockingQueue.put(enterpriseGatewayBlockDetails);
						if(unBlockingQueue.comparator().compare(unBlockingQueue.peek(), enterpriseGatewayBlockDetails) >= 0){
							wait(timeToSleep);
						}
					}
					continue;
				}
				if(DoSHandler.getInstance().removeBlockedIPAddress(enterpriseGatewayBlockDetails.remoteAddress)){
					JournalLogger.logWarning(8, 149, new Object[] {enterpriseGatewayBlockDetails.remoteAddress});
				}
			} catch (InterruptedException e) {
				Server.logError(e);
                break;
			}
		}
		isRunning = false;
	}

	public void unBlockRequest(EnterpriseGatewayBlockDetails enterpriseGatewayBlockDetails) {
		// Avoid adding multiple entry for same IP
		// As all inputs for insertion is only in synchronize block, this check is enough.
		synchronized(this){
			if(!unBlockingQueue.contains(enterpriseGatewayBlockDetails)){
				unBlockingQueue.put(enterpriseGatewayBlockDetails);
				notifyAll();
			}
		}
	}
	public static void shutdown(){
		isRunning = false;
	}
	
	

	

}
