/*
 * Called when a flow step throws. It finds the current thread's invoke state and resolves the
 * service at the root of the flow by its name. It then builds the error document from the
 * throwable, that service and the flow's pipeline through ErrorManager, and stores the document on
 * the invoke state.
 */
package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowExceptionHandler;
import com.wm.lang.flow.FlowState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Values;

/**
 * Records the exception a step of a flow raised as the invoke state's last
 * error, as the server formats service errors, so the steps that handle the
 * failure can read it.
 */
public class FlowExceptionHandlerImpl implements FlowExceptionHandler {

	public void handleException(FlowState state, FlowElement step, Throwable t) {
		InvokeState is = InvokeState.getCurrentState();
		// Without an invoke state there is nowhere to keep the error, so it is dropped.
		if (is == null)
			return;
		BaseService svc = null;
		// A flow with no named root leaves the service null, and handleError is then called
		// without one.
		if (state.getRoot() != null && state.getRoot().getNSName() != null)
			svc = Namespace.getService(com.wm.lang.ns.NSName.create(state.getRoot().getNSName()));
		Values errorInfo = ErrorManager.handleError(t, null, svc, Values.use(state.getPipeline()));
		is.setErrorInfo(errorInfo, false);
	}
}
