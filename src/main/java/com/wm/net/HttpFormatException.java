/*
 * Carries, beside NetException's bundle message, the HTTP status a protocol error maps to;
 * HttpHeader throws it with 400 for a malformed header and 501 for an unknown method.
 */
package com.wm.net;

/**
 * An HTTP message that breaks the protocol, or a request refused before it reaches a handler.
 * It carries the status code the server answers with.
 */
public class HttpFormatException extends NetException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public HttpFormatException(Class bundleClass, String bundleKey, String sourceId, int code) {
		super(bundleClass, bundleKey, sourceId);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
