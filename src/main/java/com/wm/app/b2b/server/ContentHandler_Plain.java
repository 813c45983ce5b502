/*
 * Moves a whole text/plain body into and out of "$rootValue", using one charset for both
 * directions.
 */
package com.wm.app.b2b.server;

import com.wm.util.EncUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plain text bodies (text/plain) of OpenAPI requests and responses: the whole body is the
 * value "$rootValue" of the pipeline, in the request's charset (else the server's network
 * encoding).
 */
public class ContentHandler_Plain extends BaseContentHandler {

	public static final String ROOT_VALUE = "$rootValue";

	public ContentHandler_Plain() {
		contentType = "text/plain";
	}

	private String encoding() {
		// An empty charset counts as unset.
		return charset != null && charset.length() > 0 ? charset : EncUtil.getNetEncoding();
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		Values in = new Values();
		// A null stream gives an empty pipeline, and no rate enforcement is started.
		if (is == null) {
			return in;
		}
		startTransmissionRateEnforcement(is);
		try {
			in.put(ROOT_VALUE, new String(is.readAllBytes(), encoding()));
		} finally {
			stopTransmissionRateEnforcement(is);
		}
		return in;
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		Object v = out == null ? null : out.get(ROOT_VALUE);
		// With no "$rootValue", nothing is written and the body stays empty; values that are not
		// strings are written through toString.
		if (v != null) {
			os.write(v.toString().getBytes(encoding()));
		}
	}
}
