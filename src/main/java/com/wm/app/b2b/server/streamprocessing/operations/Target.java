package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.ForwardToConfig;
import com.wm.streamprocessing.operations.InvokeServiceConfig;
import com.wm.streamprocessing.operations.TargetConfig;

/***
 * Base class for the target operations for runtime execution.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public abstract class Target implements TargetConfig {

	/**
	 * Return a new instance of a Target operation corresponding to the specified
	 * TargetConfig
	 */
	public static Target newInstance(TargetConfig target) {
		// Maps each config type to its runtime operation. An unrecognised config returns null
		// rather than throwing, so callers must check the result.
		if (target instanceof InvokeServiceConfig) {
			return new InvokeService((InvokeServiceConfig)target);
		}else if (target instanceof ForwardToConfig) {
			return new ForwardTo((ForwardToConfig)target);
		}
		return null;
	}
	
	/**
	 * rowCountMessage is used only for logging by InvokeService; it is not read by ForwardTo.
	 */
	public abstract void performOperation(IData pipeline, String rowCountMessage, ProcessingRules rules, InvokeState sharedState) throws Exception;
	
	public abstract TargetConfig getConfig();
	
}
