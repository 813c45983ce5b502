/*
 * Decodes remote-call pipelines in XML or binary form and answers in the form the request used.
 * The binary field keeps that choice between input and output.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.XMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Remote calls of the server's own clients: application/x-wmrpc carries the pipeline as Values
 * XML. The binary form (application/x-wmrpc-bin) is read by its leading bytes and answered in the
 * same form.
 */
public class ContentHandler_RPC extends BaseContentHandler {

	private boolean binary;

	public ContentHandler_RPC() {
		contentType = "application/x-wmrpc";
		coder = new XMLCoder();
	}

	@Override
	public String getContentType() {
		return binary ? "application/x-wmrpc-bin" : contentType;
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		// Peeking needs mark support, so other streams are wrapped; reset puts the byte back for
		// the decoder.
		InputStream in = is.markSupported() ? is : new java.io.BufferedInputStream(is);
		in.mark(1);
		int first = in.read();
		in.reset();
		// XML starts with '<' or whitespace, so any other first byte is taken as binary; an empty
		// stream (-1) goes the XML way.
		binary = first >= 0 && first != '<' && !Character.isWhitespace(first);
		return binary ? Values.use(new IDataBinCoder().decode(in)) : coder.decode(in);
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		// getInputValues must have run first on this instance, or the XML form is used.
		if (binary) {
			new IDataBinCoder().encode(os, out);
		} else {
			coder.encode(os, out);
		}
	}
}
