/*
 * Reads and writes pipelines in the IData XML format with IDataXMLCoder, creating a new coder for
 * each call.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Remote calls in the IData XML form (application/x-wmrpc2).
 */
public class ContentHandler_RPC2 extends BaseContentHandler {

	public ContentHandler_RPC2() {
		contentType = "application/x-wmrpc2";
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		IData in = new IDataXMLCoder().decode(is);
		// A null decode result becomes an empty pipeline, and a null output is likewise written as
		// an empty one.
		return in == null ? new Values() : Values.use(in);
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		new IDataXMLCoder().encode(os, out == null ? new Values() : out);
	}
}
