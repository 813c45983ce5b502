/*
 * Forwards pipeline documents to a named event source. performOperation reads the configured
 * document path from the pipeline, wraps a single IData in a one-element array or takes an IData
 * array as it is, and passes the array with the event source name to the rules' invokable forward
 * call. The config is required at construction and backs the type, validate and getConfig calls.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.streamprocessing.operations.ForwardToConfig;
import com.wm.streamprocessing.operations.TargetConfig;

/***
 * Implementation of the "Forward To" target operation.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public class ForwardTo extends Target {
	
	private final ForwardToConfig config;

	public ForwardTo(ForwardToConfig config) {
		if (config == null) {
			throw new IllegalArgumentException("Cannot create InvokeService: Missing required input: ForwardToConfig");
		}
		this.config=config;
	}

	public TargetConfig.OperationType getType() {
		return config.getType();
	}

	/**
	 * Returns null; this target exposes no type data.
	 */
	public IData getTypeData() {
		return null;
	}
	
	public void setFromData(IData data) throws Exception {
		config.setFromData(data);
	}
	
	@Override
	public void performOperation(IData pipeline, String rowCountMessage, ProcessingRules rules, InvokeState sharedState) throws Exception {
		
		//parameters 
		String eventSourceName = config.getEventSourceName();
		
		String documentToSend = config.getDocumentToSend();
		
	    IDataCursor ic = pipeline.getCursor();
	    // The value at the document path decides the branch: an IData becomes one event, an IData
	    // array is sent whole.
	    Object data = IDataUtil.get(ic, documentToSend);
	    
	    IData[] events;
	    if (data instanceof IData ) {
	    	// forward the single event
	    	events = new IData[1];
	    	events[0] = (IData)data;
	    } else if (data instanceof IData[]) {
	    	events = (IData[]) data;
	    } else {
	    	throw new IllegalArgumentException("Cannot forward to topic: 'document to send' not found or is not IData.");
	    }

		// Send via the engine
	    rules.getInvokable().forward(events, eventSourceName);
	}

	@Override
	public void validate() {
		config.validate();
	}

	@Override
	public TargetConfig getConfig() {
		return config;
	}
}
