/*
 * Pairs a service name with the pipeline that Resubmission invokes it with; both fields are final
 * and set once, in the constructor.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * A service run to be submitted again: the service and its input pipeline.
 */
public class ResubmitData {
	private final NSName serviceName;
	private final IData pipeline;

	public ResubmitData(NSName serviceName, IData pipeline) {
		this.serviceName = serviceName;
		this.pipeline = pipeline;
	}

	public NSName getServiceName() {
		return serviceName;
	}

	public IData getPipeline() {
		return pipeline;
	}
}
