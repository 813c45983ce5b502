/*
 * Contract for code that sees outbound HTTP traffic, with the same call shapes as the inbound
 * interface.
 */
package com.talrero.is.interceptor;

import java.io.IOException;
import java.util.Map;

/**
 * An outbound HTTP interceptor (watt.server.http.interceptor.outbound.impl): sees each request
 * the server sends and the response to it.
 */
public interface HttpInterceptorOutboundIFC {

	/**
	 * Refusal goes through HttpInterceptorException, the only exception here that carries a code.
	 */
	void preProcess(String requestURL, String requestType, String httpVersion, Map<String, String> headers,
			byte[] streamBytes, String correlationID) throws HttpInterceptorException;

	void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] bytes,
			String correlationID) throws IOException;
}
