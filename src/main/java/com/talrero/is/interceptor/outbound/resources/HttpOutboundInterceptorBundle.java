/*
 * Resource bundle of log messages for the outbound interceptor manager. Each key is built as
 * facility, a dot and a code. getFacility returns the same facility number, 167, that the manager
 * passes when logging. The int constants give the code part of each key.
 */
package com.talrero.is.interceptor.outbound.resources;

import java.util.ListResourceBundle;

public class HttpOutboundInterceptorBundle extends ListResourceBundle {

	@Override
	protected Object[][] getContents() {
		return contents;
	}

	public int getFacility() {
		return 167;
	}

	/**
	 * Each code must match a constant below. For example, OUT_INIT_SUCCESS = 2 selects key
	 * "167.2". Where a message contains {0}, it is filled from the logged argument.
	 */
	static final Object[][] contents = {
			{ "167.1", "HTTP Outbound Interceptor Manager initialization failed: {0}" }, { "167.2", "HTTP Outbound Interceptor Manager initialized." },
			{ "167.3", "HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Pre-Processing: {0}" },
			{ "167.4", "HTTP Outbound Interceptor Manager caught a Runtime Exception thrown from the Interceptor during Post-Processing: {0}" },
			{ "167.5", "HTTP Outbound Interceptor Manager initialization failed: No HTTPInterceptor Interface java implementation provided." }
	};

	public static final int OUT_INIT_FAILED = 1;
	public static final int OUT_INIT_SUCCESS = 2;
	public static final int OUT_PREPROCESS_ERROR = 3;
	public static final int OUT_POSTPROCESS_ERROR = 4;
	public static final int OUT_INIT_FAILED_NOINTERCEPTOR = 5;

}
