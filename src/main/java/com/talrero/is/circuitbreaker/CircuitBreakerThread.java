/*
 * Runs one service as a ServiceThread job: the inherited execute path calls invokeService, which
 * hands the stored service and input to ServiceManager.invoke.
 */
package com.talrero.is.circuitbreaker;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceManager;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;

public class CircuitBreakerThread extends ServiceThread {

	public CircuitBreakerThread() {
	}

	public CircuitBreakerThread(boolean useLatch) {
		super(useLatch);
	}

	@Override
	protected IData invokeService() throws Exception {
		return ServiceManager.invoke(this.service, this.input, false, true);
	}

	@Override
	protected void init(Session session) {
		this.session = session; // assure invocation proper
		// Reads the invoke state of the thread calling init, so init must run on the invoking
		// thread.
		this.state = InvokeState.getCurrentState();
	}

	@Override
	protected void execute() throws Exception {
		super.execute();
	}


}
