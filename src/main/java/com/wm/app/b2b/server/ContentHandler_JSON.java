package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JSON bodies (application/json): a JSON object becomes the input pipeline, and the output
 * pipeline is written as a JSON object.
 */
public class ContentHandler_JSON extends BaseContentHandler {

	public ContentHandler_JSON() {
		contentType = "application/json";
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		startTransmissionRateEnforcement(is);
		try {
			IData in = new IDataJSONCoder().decode(is);
			return in == null ? new Values() : Values.use(in);
		} finally {
			stopTransmissionRateEnforcement(is);
		}
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		new IDataJSONCoder().encode(os, out == null ? new Values() : out);
	}
}
