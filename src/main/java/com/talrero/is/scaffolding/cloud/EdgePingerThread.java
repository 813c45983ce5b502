/*
 * Reports the runtime's status to the cloud on a timed loop. The thread sends the startup status
 * once, then pings repeatedly, choosing the after-startup or during-startup status by whether the
 * server is running. Each ping builds an OAuth request from the shared cloud properties, and a
 * null reply is turned into an exception. Repeated identical failures are throttled in the log.
 * All logging goes through one helper that picks the journal or the manifest logger by server
 * state.
 */
package com.talrero.is.scaffolding.cloud;

import com.google.protobuf.ServiceException;
import com.talrero.is.scaffolding.manifest.ManifestProcessorLogger;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.util.ResourceBundle;

/**
 * EdgePingerThread class is used to keep sending the current status of
 * the Cloud-enabled runtime into the Cloud.
 *
 */
public class EdgePingerThread extends Thread {	

	/**
	 * Fallback sleep between pings, in milliseconds, used when no positive ping interval is
	 * configured.
	 */
	private static final long EDGE_RUNTIME_PINGER_INTERVAL_DEFAULT = 60000;
	
	private EdgePingerParams params;
	
	private ResourceBundle bundle = BundleUtil.getBundle(
            "com.talrero.is.scaffolding.resources.ManifestProcessingMsgBundle");

	/**
	 * Constructor for EdgePingerThread
	 * 
	 * @param pingerParams
	 */
	public EdgePingerThread(EdgePingerParams pingerParams) {
		
		this.params = pingerParams;
	}	

	/**
	 * Run method.
	 */
	@Override
	public void run() {

		long lastExceptionTime = 0;
		String lastExceptionMsg = null;

		// The error log interval is given in minutes, so 3 becomes 3 * 60 * 1000 = 180000 ms
		// between repeats of the same failure message.
		long logInterval = params.getErrorLogInterval() * 60 * 1000;
        try {
            // The first ping happens before the loop, so a failure here is logged and never stops
            // the thread.
            sendStatusToCloud(this.params, params.getStatusDuringStartup());
        } catch(Exception e) {
            String logMessage =
            	BundleUtil.getString(
                    this.bundle,
                    "178.115",
                    params.getName(),
                    Server.isRunning() ? params.getStatusAfterStartup() : params.getStatusDuringStartup(),
                    e.getMessage());

            logMessage(116, 1, logMessage);
            
            // The error details are logged only at debug level
            if (JournalLogger.isLogEnabled(
                21, 8)) {
            	logMessage(9998, 8, Server.getErrorText(e));
            }
        }
		
		logMessage(8899, 5, String.format("%s pinger thread started.", params.getName()));
		
		// When runAfterStartup is false, the loop ends as soon as the server reports running, so
		// only startup statuses are sent.
		while (!isInterrupted() && (params.isRunAfterStartup() || !Server.isRunning())) {

			try {

				sendStatusToCloud(this.params, Server.isRunning() ? params.getStatusAfterStartup() : params.getStatusDuringStartup());

			} catch (Throwable t) {


				// A failure is logged when its message differs from the last one or the interval
				// has passed. A failure with a null message leaves lastExceptionMsg null, so every
				// such failure is logged.
				if( lastExceptionMsg == null || !lastExceptionMsg.equals(t.getMessage())
						|| (System.currentTimeMillis()-lastExceptionTime) >= logInterval) {
					
					lastExceptionTime = System.currentTimeMillis();
					lastExceptionMsg = t.getMessage();

					String logMessage;
					// A ServiceException from sendStatusToCloud already holds the formatted
					// 178.115 text, so it is logged as is instead of being wrapped again.
					if(t instanceof ServiceException) {
						logMessage = t.getMessage();
					} else {
						logMessage =
								BundleUtil
								.getString(
										this.bundle,
										"178.115",
										params.getName(),
										Server.isRunning() ? params.getStatusAfterStartup() : params.getStatusDuringStartup(),
										lastExceptionMsg);
					}

					logMessage(116, 1,
							logMessage);

					if (JournalLogger.isLogEnabled(
							21, 8)) {
						logMessage(9998, 8, Server.getErrorText(t));
					}
				}

			}

			try {

				// The control plane's ping interval (seconds) when it gave one, else the default.
				int seconds = params.getCloudProperties() == null ? 0 : params.getCloudProperties().getPingInterval();
				// The 1000L multiplier makes the product a long, so a ping interval of 30 seconds
				// becomes a 30000 ms sleep.
				Thread.sleep(seconds > 0 ? seconds * 1000L : EDGE_RUNTIME_PINGER_INTERVAL_DEFAULT);

			} catch (InterruptedException e) {

				logMessage(8899, 1, String.format("%s pinger thread got interrupted; exiting.", params.getName()));
				// Restoring the interrupt flag keeps the interruption visible after the thread
				// leaves the loop.
				Thread.currentThread().interrupt();
				break;

			} catch (Throwable t) {
				
				logMessage(9998, 1, Server.getErrorText(t));
			}
		}

		logMessage(8899, 1, String.format("%s pinger thread stopped.", params.getName()));

	}

	/**
	 * @param params - instance of EdgePingerParams
	 * @param statusDuringStartup - status to send
	 * @throws Exception
	 */
	private void sendStatusToCloud(EdgePingerParams params, String statusDuringStartup) throws Exception{
		logMessage(8899, 5, 
				String.format("%s pinger is attempting to send status %s", params.getName(), statusDuringStartup));

		// A new OAuth request is built on every call, so each ping reads the current URL and
		// access token from the cloud properties.
		IDataMap edgeRuntimePing = IDataMap.of(RequestHandler.oauthTokenRequest(
		        params.getCloudProperties().getCloudUrl(),
		        params.getCloudProperties().getAccessToken())
		        .edgeRuntimePing(params, statusDuringStartup));
		
		// A null ping response is treated as a failed HTTP call. The message it carries names the
		// status for the current server state, not necessarily the status that was passed in.
		if (edgeRuntimePing == null) {
			throw new ServiceException(BundleUtil
					.getString(this.bundle, "178.115", params.getName(),
							Server.isRunning() ? params.getStatusAfterStartup() : params.getStatusDuringStartup(),
							"The call to cloud failed with an error HTTP response code."));
		} else if (JournalLogger.isLogEnabled(21, 8)) {
			logMessage(8899, 8,	String.format(
							"%s pinger sent status message '%s' successfully", params.getName(), statusDuringStartup));
		}
		logMessage(8899, 3, 
				String.format("%s pinger successfully sent status %s", params.getName(), statusDuringStartup));
	}
	
	/**
	 * @param messageCode - error code.
	 * @param level - error level.
	 * @param message
	 */
	private static void logMessage(int messageCode, int level, String message) {
		// Before the server is running, messages go to the manifest logger at a fixed level 3, and
		// the given code and level are ignored.
		if(Server.isRunning()) {
			JournalLogger.log(messageCode, 178, level, message);
		} else {
			ManifestProcessorLogger.log(9999, 3, message);
		}
		
	}
	

}
