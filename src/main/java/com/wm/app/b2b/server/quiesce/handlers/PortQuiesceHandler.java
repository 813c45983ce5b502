/*
 * Quiesce walks every listener, records the diagnostic and quiesce ports as kept, and stops every
 * other port that is enabled and listening, remembering its key in stopped. Resume restarts the
 * keys that still exist and are enabled, then empties both sets. Both passes lock the handler, so
 * a quiesce and a resume never interleave, and isListenerPresent reads kept under the same lock. A
 * failure is recorded in the report instead of ending the pass.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

import java.util.HashSet;
import java.util.Set;

/**
 * Quiesce stops the ports that take requests, all but the diagnostic port and the quiesce port,
 * which stay for the administrator; resume starts again the ports it stopped.
 */
public class PortQuiesceHandler implements QuiesceAssetHandler {

	/**
	 * Quiesce does not clear this set, so keys stopped by an earlier quiesce that had no resume
	 * are restarted by the next resume.
	 */
	private final Set<String> stopped = new HashSet<>();
	private final Set<String> kept = new HashSet<>();

	@Override
	public QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		// The message is empty, and the failure stays null unless a port fails.
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(), "");
		String quiescePort = QuiesceModeManager.getInstance().getQuiescePort();
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		synchronized (this) {
			kept.clear();
			// A null listener list is treated as empty.
			for (ServerListenerIf l : listeners == null ? new ServerListenerIf[0] : listeners) {
				boolean diagnostic = ListenerManager.DIAGNOSTIC_LISTENER
						.equals(l.getProperties().getString(ListenerManager.LISTENER_TYPE_KEY));
				if (diagnostic || l.getKey().equals(quiescePort)) {
					kept.add(l.getKey());
				} else if (l.isEnabled() && l.isListening()) {
					try {
						l.stopListening();
						stopped.add(l.getKey());
					} catch (Exception e) {
						// The port's key is not added to stopped, so resume leaves that port
						// alone; only the last failure's text survives in the report.
						report.setStatusFailure(e.getLocalizedMessage());
					}
				}
			}
		}
		return report;
	}

	@Override
	public QuiesceAssetHandlerReport resumeAssets() {
		QuiesceAssetHandlerReport report = new QuiesceAssetHandlerReport(interestedAssetType(), "");
		synchronized (this) {
			for (String key : stopped) {
				ServerListenerIf l = ListenerAdmin.getListener(key);
				// A port removed or disabled in the meantime is not restarted.
				if (l != null && l.isEnabled()) {
					try {
						l.startListening();
					} catch (Exception e) {
						report.setStatusFailure(e.getLocalizedMessage());
					}
				}
			}
			// Both sets are emptied even when a restart failed, so the next resume does not retry
			// that port.
			stopped.clear();
			kept.clear();
		}
		return report;
	}

	/** True for a port that stays up during quiesce. */
	public synchronized boolean isListenerPresent(String key) {
		return kept.contains(key);
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.PORT;
	}
}
