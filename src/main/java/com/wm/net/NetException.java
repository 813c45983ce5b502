/*
 * Wraps a localized HTTP connection failure, which can also carry the body stream of a failed
 * response.
 */
package com.wm.net;

import com.wm.util.LocalizedIOException;

import java.io.InputStream;

/**
 * An I/O failure on an HTTP connection. A failed response can carry the stream of its body, so
 * a caller can still read the error document the remote side sent.
 */
public class NetException extends LocalizedIOException {

	private static final long serialVersionUID = 1L;

	/**
	 * Null unless setResponseInputStream was called.
	 */
	private InputStream responseInputStream;

	public NetException(String msg) {
		super(msg);
	}

	public NetException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}

	public NetException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	public InputStream getResponseInputStream() {
		return responseInputStream;
	}

	public void setResponseInputStream(InputStream in) {
		responseInputStream = in;
	}
}
