/*
 * Pairs a parsed request header with the stream its body is read from; the constructor reads the
 * header from the stream at once, which leaves the stream at the start of the body.
 */
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;

import java.io.IOException;

/**
 * One request read from a connection: its header, read when the request is made, and its body,
 * read from the connection's input stream.
 */
public class HTTPRequest {

	private final HttpHeader header;
	private final HttpInputStream input;

	public HTTPRequest(HttpInputStream input) throws IOException {
		this.input = input;
		this.header = new HttpHeader(HttpHeader.REQUEST);
		// An error while reading the header propagates as IOException, and no request object is
		// created.
		header.read(input);
	}

	public HttpHeader getHeader() {
		return header;
	}

	public HttpInputStream getInputStream() {
		return input;
	}

	public String getRequestUrl() {
		return header.getRequestUrl();
	}

	public void overwriteReqUrl(String url) {
		// Rewrites the URL in the stored header, so later calls to getRequestUrl return the new
		// one.
		header.overwriteReqUrl(url);
	}

	/** Reads what the handler left of the body, so the next request of the connection can be read. */
	public void drainInput() throws IOException {
		input.drain();
	}
}
