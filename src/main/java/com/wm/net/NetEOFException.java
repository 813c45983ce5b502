/*
 * Signals the peer's close with the CONNECTION_CLOSED message and an empty source id.
 */
package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;

/**
 * The peer closed the connection before a request or response started.
 */
public class NetEOFException extends NetException {

	private static final long serialVersionUID = 1L;

	public NetEOFException() {
		super(NetExceptionBundle.class, NetExceptionBundle.CONNECTION_CLOSED, "");
	}
}
