package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.FilterConfig;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.TransformConfig;

/***
 * Base class for the intermediate operations for runtime execution.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public abstract class Intermediate implements IntermediateConfig {

	/**
	 * Return a new instance of an Intermediate operation corresponding to the
	 * specified IntermediateConfig
	 *
	 */
	public static Intermediate newInstance(IntermediateConfig intermediate) {
		// Maps each config type to its runtime operation. An unrecognised config returns null, so
		// callers must check the result.
		if (intermediate instanceof FilterConfig) {
			return new Filter((FilterConfig)intermediate);
        } else if (intermediate instanceof TransformConfig) {
            return new Transform((TransformConfig)intermediate);
		}
		return null;
	}
	
	/**
	 * Implementations may either throw or report errors in the returned result; Filter reports
	 * them in the result.
	 */
	public abstract IntermediateOperationResult performOperation(IData pipeline, ProcessingRules rules, InvokeState sharedState) throws Exception;
}
