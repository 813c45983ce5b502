/*
 * Holds the transport headers, status code and status message of one response, all filled in by a
 * single setter call.
 */
package com.wm.app.b2b.server.wss;

import java.util.Map;

/**
 * Receives the transport details of a SOAP call's HTTP response (headers, status code and
 * message) for a caller that set it on the message context under "$IS.TRANSPORT.INFO.BEAN".
 */
public class TransportInfoBean {

	private Map<Object, Object> transportHeaders;
	private Integer status;
	private String statusMessage;

	public void setTranportInfo(Map<Object, Object> transportHeaders, Integer status, String statusMessage) {
		// The map is stored by reference, so later changes to it show through here.
		this.transportHeaders = transportHeaders;
		this.status = status;
		this.statusMessage = statusMessage;
	}
}
