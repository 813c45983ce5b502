/*
 * An IOException that carries a numeric code beside its message, so it can pass through methods
 * declared to throw IOException.
 */
package com.talrero.is.interceptor;

import java.io.IOException;

/**
 * Thrown by an HTTP interceptor to refuse a request; the server answers with its code and
 * message and closes the connection.
 */
public class HttpInterceptorException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int code;

	public HttpInterceptorException(String message, int code) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
