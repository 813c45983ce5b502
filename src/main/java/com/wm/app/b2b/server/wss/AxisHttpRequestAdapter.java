/*
 * Presents a server HTTPRequest through the Axis2 HTTP request interface. Headers are copied into
 * the base message once, at construction. Method, URI, content type, body and version are read
 * from the request on each call.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPRequest;
import com.wm.net.HttpHeader;

import java.io.InputStream;

import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.AbstractHttpMessage;

/**
 * A request the server read, as the SOAP stack's HTTP worker reads requests: method, URI,
 * headers, content type and body.
 */
public class AxisHttpRequestAdapter extends AbstractHttpMessage implements AxisHttpRequest {

	private final HTTPRequest request;

	public AxisHttpRequestAdapter(HTTPRequest request) {
		this.request = request;
		HttpHeader hdr = request.getHeader();
		for (int i = 0; i < hdr.getNumFields(); i++) {
			addHeader(hdr.getFieldName(i), hdr.getFieldValue(i));
		}
	}

	public String getMethod() {
		int type = request.getHeader().getRequestType();
		// A request type outside the name table gives null.
		return type >= 0 && type < HttpHeader.reqStrType.length ? HttpHeader.reqStrType[type] : null;
	}

	public String getRequestURI() {
		return request.getRequestUrl();
	}

	public String getContentType() {
		return request.getHeader().getFieldValue("Content-Type");
	}

	public InputStream getInputStream() {
		return request.getInputStream();
	}

	public ProtocolVersion getProtocolVersion() {
		// Any version other than HTTP/1.0, including none, is reported as HTTP/1.1.
		return "HTTP/1.0".equalsIgnoreCase(request.getHeader().getVersion()) ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1;
	}
}
