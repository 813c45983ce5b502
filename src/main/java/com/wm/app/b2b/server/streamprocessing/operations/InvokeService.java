/*
 * Runs a configured service as a target operation on a pipeline. performOperation logs at debug
 * level, binds the shared InvokeState to the current thread, then invoke looks the service name up
 * in the namespace and runs it through the default InvokeManager with audit info built from the
 * rules' audit node. A null shared state, an unknown service or a missing InvokeManager each
 * raises an exception, so the service runs only after all three checks pass.
 */
package com.wm.app.b2b.server.streamprocessing.operations;

import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.streamprocessing.operations.InvokeServiceConfig;
import com.wm.streamprocessing.operations.TargetConfig;
import com.wm.util.JournalLogger;

/***
 * Implementation of the "Invoke Service" target operation.
 * <p>
 * This class is used internally by the server and is not
 * exposed publicly.
 */
public class InvokeService extends Target {
	
	private final InvokeServiceConfig config;

	/**
	 * Constructor
	 * @param config	InvokeServiceConfig 
	 */
	public InvokeService(InvokeServiceConfig config) {
		// Config is required, since performOperation, validate and the getters all read it.
		if (config == null) {
			throw new IllegalArgumentException("Cannot create InvokeService: Missing required input: config");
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
		JournalLogger.logDebugPlus(2, 140, 180, // logCode, logOp, event type
				 new Object[]{ rules.getName(), config.getServiceName(), rowCountMessage});
	
		// The state has to be on the thread before invoke runs so the service sees it: a
		// ServerThread holds it directly, any other thread gets it through InvokeState's
		// thread-local.
		if (sharedState != null) {
	        if( Thread.currentThread() instanceof ServerThread )
	        {
	                ServerThread svr_thread = (ServerThread) Thread.currentThread();
	                svr_thread.setInvokeState(sharedState);
	        } else
	        {
	                InvokeState.setStateInThreadLocal(sharedState);
	        }		
		} else {
			throw new RuntimeException("Target Operation/Invoke Service internal error: no shared state found.");
		}
		
		invoke(config.getServiceName(), pipeline, rules);
	}

	// Looks up the service and invokes it through the default InvokeManager
	private void invoke(NSName svc, IData inputs, ProcessingRules rules)
		throws Exception
	{
		BaseService baseService = Namespace.getService(svc);
		AuditRuntimeInfo art;
		
	    if (baseService == null)
	    {
	        // The service name is not in the namespace, so it is reported as unknown instead of
	        // being invoked.
	        throw new UnknownServiceException(UnknownServiceExceptionBundle.class,
	                                   UnknownServiceExceptionBundle.UNKNOWN_SERVICE,
	                                   "",
	                                   svc.toString());
	    }
		InvokeManager invokeManager = InvokeManager.getDefault();
		
		if (invokeManager != null) {
			// The audit info ties this invocation to the rules' audit node and the resolved
			// service.
			art = AuditRuntimeInfo.createAuditRuntimeInfo(rules.getAuditNSNode(), baseService);
			
	        invokeManager.invoke(svc, inputs, art);
		} else {

			throw new StreamingSubsystemException(StreamingBundle.TRIGGER_UNEXPECTED_ERROR, 
					new String[]{ rules.getName(), "Target Operation failed to invoke service: cannot get a reference to the InvokeManager."});
		}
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
