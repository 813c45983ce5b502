/*
 * Holds the shared state a content handler fills while decoding a request: subclasses set the
 * content type, coder and service, and the charset arrives through setCharset. The two
 * transmission hooks are empty here, so calls around body reads do nothing unless a subclass
 * overrides them.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSService;
import com.wm.util.coder.Coder;

import java.io.InputStream;

/**
 * Base of the content handlers: the content type served, the coder of the body, the service
 * being invoked and the charset named by the request's Content-Type.
 */
public abstract class BaseContentHandler implements ContentHandler {

	protected String contentType;
	protected Coder coder;
	protected NSService service;
	protected String charset;

	@Override
	public String getContentType() {
		return contentType;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public String getCharset() {
		return charset;
	}

	/**
	 * Marks the start of reading a request body. No transmission rate is configured for
	 * content handlers, so the body is read as fast as it comes.
	 */
	protected void startTransmissionRateEnforcement(InputStream is) {
	}

	/** Marks the end of reading a request body. */
	protected void stopTransmissionRateEnforcement(InputStream is) {
	}
}
