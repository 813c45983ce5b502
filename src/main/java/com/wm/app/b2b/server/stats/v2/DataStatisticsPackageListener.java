/*
 * Ties the statistics engine's lifecycle to package events. After WmRoot loads, it subscribes
 * statistics to service events, starts the monitor engine and stores server details and current
 * server stats. Before WmPublic unloads, it stores a stop event and then stops the engine.
 * sendServerDetails takes the current server details event from the monitor API and stamps it with
 * a start or stop time, the cluster name, the product version and build, and the installed updates
 * before inserting it. Failures in these steps are caught and logged, so package loading and
 * unloading carry on.
 */
package com.wm.app.b2b.server.stats.v2;

import com.talrero.is.monitor.api.API;
import com.talrero.is.monitor.api.IMonitorEvent;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.JournalLogger;

import java.util.Arrays;

public class DataStatisticsPackageListener implements PackageListener
{
	private static final String WM_ROOT = "WmRoot";
	private static final String WM_PUBLIC = "WmPublic";
	
	@Override
	public void preload(String pkgName) throws Exception {
	}

	@Override
	public void postload(String pkgName) throws Exception {
		// Only WmRoot triggers startup; postload for every other package does nothing.
		if (WM_ROOT.equals(pkgName)) {
			// start engine
			Statistics.serviceSubscription();
			JournalLogger.log(9999, 45, 5, getClass().getName() + " received  WmRoot postload event");
			DataStatisticsPackageListener.startEngine();
			// go ahead and kick-off server details now
			try {
				// send server details
				DataStatisticsPackageListener.sendServerDetails(System.currentTimeMillis(), 0);
				// go ahead and persist server statistics
				API.get().insertData(API.get().getCurrentServerStats());
			} catch (Throwable t) {
				// Catches Throwable, not only Exception, so even errors here stay inside postload;
				// only the stack frames are logged, not the message.
				JournalLogger.log(9998, 45, 5, Arrays.toString(t.getStackTrace()));
			}
		}
	}
	
	public static void startEngine() {
		JournalLogger.logDebugPlus(4, 9999, 45, new Object[] { "DataStatisticsPackageListener starting statistics collector "});
		try {
			// The start is skipped when collection is disabled or the engine is already open, but
			// the details and stats below are sent in every case.
			if (API.get().isEnabled() && !API.get().isOpened()) {
				API.getAdmin().startEngine(false);
			}
			// send server details
			DataStatisticsPackageListener.sendServerDetails(System.currentTimeMillis(), 0);
			// go ahead and persist server statistics
			API.get().insertData(API.get().getCurrentServerStats());
		} catch (Throwable t) {
			JournalLogger.log(9998, 45, 5, Arrays.toString(t.getStackTrace()));
		}
	}
	
	public static void stopEngine() {
		JournalLogger.logDebugPlus(4, 9999, 45, new Object[] { "DataStatisticsPackageListener stopping statistics collector "});
		// Nothing is sent or stopped unless collection is enabled and the engine is open; the stop
		// event is sent first, while the engine is still open.
		if (API.get().isEnabled() && API.get().isOpened()) {
			try {
				// send server details
				DataStatisticsPackageListener.sendServerDetails(System.currentTimeMillis(), 1);
				// close engine
				API.getAdmin().stopEngine(true);
			} catch (Throwable t) {
				JournalLogger.log(9998, 45, 5, Arrays.toString(t.getStackTrace()));
			}
		}
	}

	@Override
	public void preunload(String pkgName) throws Exception {
		// Shutdown hangs on the WmPublic preunload, not on WmRoot; unloads of other packages are
		// ignored.
		if (WM_PUBLIC.equals(pkgName)) {
			JournalLogger.log(9999, 45, 5, getClass().getName() + " received  WmPublic preunload event");
			DataStatisticsPackageListener.stopEngine();
		}
	}

	@Override
	public void postunload(String pkgName) throws Exception {
	}
	
	// eventType : 0 = start | 1 = stop
	public static void sendServerDetails(long now, int eventType) {
		try {
			// send statistics
			JournalLogger.logDebugPlus(8, 6, 109, new Object[] {"server statistics","IS_SERVER_STATS",""});
			// Fields set below are added to this event before it is inserted.
			IMonitorEvent monEvent = API.get().getCurrentServerDetails();
			
			// An eventType other than 0 or 1 adds neither a start nor a stop time, but the rest of
			// the snapshot is still stored; e.g. eventType 2 stores only the cluster, version and
			// update fields.
			switch (eventType) {
			case 0:
				monEvent.setLongValue("start", now); // marked as started
				break;	
			case 1:
				monEvent.setLongValue("stop", now); // marked as stopped
				break;
			default:
				break;
				
			}
			
			// set cluster name
			String clusterName = ""; // default
			// With clustering disabled, memberName is stored as an empty string and the API's
			// cluster name is left as it was.
			if (ClusterManager.isEnabled()) {
				clusterName = ClusterManager.getName();
				API.get().setClusterName(clusterName);
			}
			monEvent.setStringValue("memberName", clusterName);
			// add IS version + build
			monEvent.setStringValue("isProdVer", String.format("%s/%s", Build.getVersion(), Build.getBuild()));
			// add FixCore install set
			String versionInfo = System.getProperty("wm.server.updates", "");
			// An unset wm.server.updates property is stored as an empty string, not null.
			monEvent.setStringValue("fixCoreVer", versionInfo);
			// persist snapshot
			API.get().insertData(monEvent);
			
			JournalLogger.logDebugPlus(8, 7, 109, new Object[] {"server details","IS_SERVER_DETAILS",
										"Details: " + String.valueOf(monEvent.getStoredProps())});
			
		} catch (Exception se) {
			// Errors are only logged at debug level, so callers such as startEngine and stopEngine
			// continue even when no snapshot was stored.
			JournalLogger.logDebugPlus(4, 9998, 109, se.getLocalizedMessage(), se);
		}
	}
}
