/*
 * Contract for code that sees inbound HTTP traffic. preProcess gets the request line, headers,
 * bytes and correlation id; postProcess gets the response.
 */
package com.talrero.is.interceptor;

import java.io.IOException;
import java.util.Map;

/**
 * An inbound HTTP interceptor (watt.server.http.interceptor.impl): sees each request before it
 * is handled and each response after; the two calls of one request share a correlation id.
 */
public interface HttpInterceptorIFC {

	/**
	 * Only preProcess declares HttpInterceptorException, the exception that carries a code;
	 * postProcess declares plain IOException.
	 */
	void preProcess(String requestURL, String requestType, String httpVersion, Map<String, String> headers,
			byte[] streamBytes, String correlationID) throws HttpInterceptorException;

	void postProcess(int responseCode, String responseMessage, Map<String, String> headers, byte[] respBytes,
			String correlationID) throws IOException;
}
