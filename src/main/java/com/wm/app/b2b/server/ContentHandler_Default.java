/*
 * Fallback handler: the body is read through DefaultCoder, and the output is rendered by the same
 * template-or-HTML path as form posts.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The handler of content types the server does not know: the body goes to the service as
 * "contentStream"; the output is an HTML page, or the service's template.
 */
public class ContentHandler_Default extends BaseContentHandler {

	public ContentHandler_Default() {
		contentType = "text/html";
		coder = new DefaultCoder();
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		// Decoding is left wholly to DefaultCoder; the state is not consulted.
		return coder.decode(is);
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		ContentHandler_CGI.putHTML(os, out, state, coder);
	}
}
