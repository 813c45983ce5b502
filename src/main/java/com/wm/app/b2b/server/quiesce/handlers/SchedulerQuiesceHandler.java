/*
 * Records, while a quiesce is in force, whether the quiesce parameters say the scheduler was
 * paused, and clears that record on resume. All three accessors share one field and are
 * synchronized on the handler, so a reader sees either the recorded value or null.
 */
package com.wm.app.b2b.server.quiesce.handlers;

import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandlerReport;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.framework.QuiesceParams;
import com.wm.app.b2b.server.quiesce.framework.profile.AssetType;

/**
 * The scheduler is paused by the quiesce manager before the handlers run; this handler keeps
 * whether that quiesce paused it, so the resume that follows resumes only a scheduler it paused.
 */
public class SchedulerQuiesceHandler implements QuiesceAssetHandler {

	private Boolean schedulerPaused;

	@Override
	public synchronized QuiesceAssetHandlerReport quiesceAssets(IS_STATUS isStatus) {
		QuiesceParams params = QuiesceModeManager.getInstance().getQuiesceParams();
		// Null params leave the flag null, the same value as when no quiesce is in force;
		// otherwise the primitive is boxed.
		schedulerPaused = params == null ? null : Boolean.valueOf(params.isSchedulerPaused());
		return new QuiesceAssetHandlerReport(interestedAssetType(), "");
	}

	@Override
	public synchronized QuiesceAssetHandlerReport resumeAssets() {
		// Cleared before reporting, so isSchedulerPaused returns null once the resume has run.
		schedulerPaused = null;
		return new QuiesceAssetHandlerReport(interestedAssetType(), "");
	}

	/** Whether the last quiesce paused the scheduler; null when no quiesce is in force. */
	public synchronized Boolean isSchedulerPaused() {
		return schedulerPaused;
	}

	@Override
	public AssetType interestedAssetType() {
		return AssetType.SCHEDULED_TASK;
	}
}
