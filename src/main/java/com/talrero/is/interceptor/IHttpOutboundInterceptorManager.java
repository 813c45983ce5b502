/*
 * Offers the same two calls as HttpInterceptorOutboundIFC plus isEnabled, which
 * HttpOutboundInterceptorManagerProxy.isEnabled asks only once a manager has been set.
 */
package com.talrero.is.interceptor;

import java.io.IOException;
import java.util.Map;

/**
 * Hands the outbound HTTP calls of the server to the configured outbound interceptor.
 */
public interface IHttpOutboundInterceptorManager {

	boolean isEnabled();

	void preProcess(String requestURL, String method, String httpVersion, Map<String, String> headers, byte[] data,
			String correlationID) throws HttpInterceptorException;

	void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] data,
			String correlationID) throws IOException;
}
