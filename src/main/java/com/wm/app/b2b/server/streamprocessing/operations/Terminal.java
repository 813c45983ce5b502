package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.streamprocessing.operations.CalculateConfig;
import com.wm.streamprocessing.operations.CollectConfig;
import com.wm.streamprocessing.operations.TerminalConfig;

/***
 * Base class for the terminal operations for runtime execution.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public abstract class Terminal implements TerminalConfig {

	/**
	 * Return a new instance of a Terminal operation corresponding to the specified
	 * TerminalConfig
	 */
	public static Terminal newInstance(TerminalConfig terminal) throws StreamingSubsystemException {
		// Maps each config type to its runtime operation. Unlike Target and Intermediate, an
		// unrecognised config throws here.
		if (terminal instanceof CalculateConfig) {
			return new Calculate((CalculateConfig)terminal);
		} else if (terminal instanceof CollectConfig) {
			return new Collect((CollectConfig)terminal);
		}

		// A null terminal reaches this line and fails on getType with a NullPointerException.
		throw new StreamingSubsystemException("Unsupported Terminal operation: " + terminal.getType());
	}
	
	public abstract boolean performOperation(IData pipeline, InvokeState invokeState);
}
