/*
 * Reads and writes pipelines in the binary IData format with IDataBinCoder, creating a new coder
 * for each call.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary IData bodies (application/x-wmidatabin), as the server's clients send pipelines.
 */
public class ContentHandler_IDAT extends BaseContentHandler {

	public ContentHandler_IDAT() {
		contentType = "application/x-wmidatabin";
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		IData in = new IDataBinCoder().decode(is);
		// A null result from the decoder gives an empty pipeline rather than null.
		return in == null ? new Values() : Values.use(in);
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		// A null output is sent as an empty pipeline, so the client always gets a decodable body.
		new IDataBinCoder().encode(os, out == null ? new Values() : out);
	}
}
