/*
 * Presents a server HTTPResponse through the Axis2 response and transport-info interfaces, writing
 * straight through to it. Header changes go to both the base message, so the stack can read them
 * back, and the server response header, so they are sent.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPServerUtil;

import java.io.OutputStream;

import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.AbstractHttpMessage;

/**
 * The server's response to a SOAP request, as the SOAP stack writes responses: status, headers,
 * content type and body all go to the server's HTTPResponse.
 */
public class AxisHttpResponseAdapter extends AbstractHttpMessage implements AxisHttpResponse, OutTransportInfo {

	private final HTTPResponse response;

	public AxisHttpResponseAdapter(HTTPResponse response) {
		this.response = response;
	}

	public void setStatus(int code) {
		setStatus(code, null);
	}

	public void setStatus(int code, String message) {
		// With no message, the server's recommended reason phrase for the code is looked up.
		response.getHeader().setResponse(code, message != null ? message : HTTPServerUtil.getRecomendedReason(String.valueOf(code)));
	}

	public void sendError(int code, String message) {
		// Only sets the status line; no error body is written.
		setStatus(code, message);
	}

	public void sendError(int code) {
		setStatus(code);
	}

	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	public OutputStream getOutputStream() {
		return response.getOutputStream();
	}

	/** Drops what was written so far, before a fault is written instead. */
	public void clearResponseBytes() {
		response.clearResponseBytes();
	}

	public HttpVersion getHttpVersion() {
		// Any version other than HTTP/1.0, including none, counts as HTTP/1.1.
		return "HTTP/1.0".equalsIgnoreCase(response.getHeader().getVersion()) ? HttpVersion.HTTP_1_0 : HttpVersion.HTTP_1_1;
	}

	public ProtocolVersion getProtocolVersion() {
		return getHttpVersion();
	}

	@Override
	public void addHeader(String name, String value) {
		super.addHeader(name, value);
		response.getHeader().addField(name, value);
	}

	@Override
	public void addHeader(Header header) {
		// Header objects go through the string forms so that both header stores stay in step.
		addHeader(header.getName(), header.getValue());
	}

	@Override
	public void setHeader(String name, String value) {
		super.setHeader(name, value);
		response.getHeader().setField(name, value);
	}

	@Override
	public void setHeader(Header header) {
		setHeader(header.getName(), header.getValue());
	}
}
