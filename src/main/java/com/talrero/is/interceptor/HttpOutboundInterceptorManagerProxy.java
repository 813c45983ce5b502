/*
 * An eagerly created singleton that holds the one outbound interceptor manager. The manager is
 * null until set.
 */
package com.talrero.is.interceptor;

/**
 * Where the HTTP client finds the outbound interceptor manager, which the server sets at start.
 */
public class HttpOutboundInterceptorManagerProxy {

	private static final HttpOutboundInterceptorManagerProxy instance = new HttpOutboundInterceptorManagerProxy();

	private volatile IHttpOutboundInterceptorManager manager;

	public static HttpOutboundInterceptorManagerProxy getInstance() {
		return instance;
	}

	public void setOutBoundInterceptorManager(IHttpOutboundInterceptorManager manager) {
		this.manager = manager;
	}

	public IHttpOutboundInterceptorManager getOutBoundInterceptorManager() {
		return manager;
	}

	/** True when a manager is set and its interceptor is on. */
	public boolean isEnabled() {
		// The field is read once into a local variable, so if another thread changes the manager
		// between the null test and the isEnabled call, this cannot throw NullPointerException.
		IHttpOutboundInterceptorManager m = manager;
		return m != null && m.isEnabled();
	}
}
