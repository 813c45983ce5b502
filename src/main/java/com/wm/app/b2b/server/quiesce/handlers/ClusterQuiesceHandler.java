/*
 * Stops clustering and the cache manager when the server is quiesced and restarts them at resume,
 * reporting results for the CLUSTER asset type. Quiescing records whether the server was clustered
 * before shutting both down and always reports success, choosing the message by that earlier
 * state. Resuming shuts both down again, initializes the cache manager before the cluster manager,
 * and only when both report initialized refreshes the session cache, server cache store, config
 * store and batch service manager. Failures get messages that differ by whether the configuration
 * asks for clustering.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.talrero.is.oauth.ConfigStore;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ostore.ServerCache;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.util.JournalLogger;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Implementation handler for Cluster
 *
 */

public class ClusterQuiesceHandler implements QuiesceAssetHandler {

	@Override
	public AssetType interestedAssetType() {
		return AssetType.CLUSTER;
	}

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {

		// isStatus is not consulted; the same steps run whatever state quiesce starts from.
		ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = null;
		// Read before shutdown so the chosen message reflects the state the server had when
		// quiesce began.
		boolean isCurrentlyClustered = ClusterManager.isCurrentlyClustered();
                ClusterManager.shutdown();
		CacheManagerConfig.shutdown();

		if (isCurrentlyClustered) {
		    JournalLogger.logInfo(200, 145);
		    report = new QuiesceAssetHandlerReport(AssetType.CLUSTER,
			errorMessageBundle.getString("145.200"));
		} else {
			JournalLogger.logInfo(204, 145);
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER,
				errorMessageBundle.getString("145.204"));
		}

		return report;
	}

	@Override
        public QuiesceAssetHandlerReport resumeAssets() {

		ResourceBundle errorMessageBundle = ResourceBundle.getBundle("com.wm.app.b2b.server.quiesce.resources.QuiesceModeMsgBundle");
		QuiesceAssetHandlerReport report = null;

		// Both are stopped first so the init calls below start from a stopped state; shutdown runs
		// cluster then cache, init runs in the reverse order.
		ClusterManager.shutdown();
		CacheManagerConfig.shutdown();

		try {
			CacheManagerConfig.init();
			ClusterManager.init();

			if (CacheManagerConfig.isInitialized()
					&& ClusterManager.isInitialized()) {

				if (ClusterManager.isCurrentlyClustered()) {
					report = new QuiesceAssetHandlerReport(
							AssetType.CLUSTER,
							errorMessageBundle.getString("145.201"));
					JournalLogger.logInfo(201, 145);
				} else {
					report = new QuiesceAssetHandlerReport(
							AssetType.CLUSTER,
							errorMessageBundle.getString("145.205"));
					JournalLogger.logInfo(205, 145);
				}
				// These refreshes run only on the success path; when initialization fails they are
				// skipped.
				SessionManager sessionManager = SessionManager.create();
				// create may return null, in which case only the session cache step is skipped.
				if(sessionManager != null) {
				    sessionManager.setSessionCache();
				}
				ServerCache.refreshCacheStore();
				ConfigStore.getInstance().init();
				BatchServiceManager.initBatchServiceManager();
			} else {
				// Neither a thrown error nor full success: the failure text depends on whether
				// clustering is configured.
				if(ClusterManager.isConfigForCluster()) {
					report = new QuiesceAssetHandlerReport(
						AssetType.CLUSTER);
					report.setStatusFailure(
						 errorMessageBundle
							 .getString("145.202"));
					JournalLogger.logInfo(202, 145);
				}
				else {
					report = new QuiesceAssetHandlerReport(
						AssetType.CLUSTER);
					report.setStatusFailure(
						 errorMessageBundle
							 .getString("145.206"));
					JournalLogger.logInfo(206, 145);
				}
			}
		} catch (Exception ex) {
			// The exception message is passed to MessageFormat as argument 0, filling any {0}
			// placeholder in the bundle pattern.
			report = new QuiesceAssetHandlerReport(AssetType.CLUSTER);
			if(ClusterManager.isConfigForCluster()) {
				String msg = errorMessageBundle.getString("145.203");
				MessageFormat format = new MessageFormat(msg);
				StringBuffer formattedMsg = new StringBuffer();
				format.format(new Object[] { ex.getMessage() }, formattedMsg, null);
				report.setStatusFailure(formattedMsg.toString());
				JournalLogger.logInfo(203, 145, ex);
			}
			else {
				String msg = errorMessageBundle.getString("145.207");
				MessageFormat format = new MessageFormat(msg);
				StringBuffer formattedMsg = new StringBuffer();
				format.format(new Object[] { ex.getMessage() }, formattedMsg, null);
				report.setStatusFailure(formattedMsg.toString());
				JournalLogger.logInfo(207, 145, ex);
			}
		}

		return report;
	}
}
