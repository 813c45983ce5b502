/*
 * Converts between JSON bodies and pipelines with IDataJSONCoder; per-request settings from
 * InvokeState override the server properties.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.Streams;
import com.wm.util.Values;
import com.wm.util.coder.IDataJSONCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * JSON bodies (application/json): a JSON object becomes the input pipeline (or, by the request's
 * jsonFormat, else watt.server.http.jsonFormat, the body as "jsonStream" or "jsonBytes"), and the
 * output pipeline is written as a JSON object, pretty printed by the request's jsonPrettyPrint, else
 * watt.server.json.prettyPrint, with its dates in the request's jsonDateEncoding.
 */
public class ContentHandler_JSON extends BaseContentHandler {

	public ContentHandler_JSON() {
		contentType = "application/json";
	}

	@Override
	public Values getInputValues(InputStream is, InvokeState state) throws IOException {
		// Config.getProperty takes the default first, so with neither setting the format is
		// "parsed" and the body is decoded as a JSON object.
		String format = state == null ? null : state.getJsonFormat();
		if (format == null)
			format = Config.getProperty("parsed", "watt.server.http.jsonFormat");
		// In stream mode the body is handed over unread and without rate enforcement, so the
		// service itself must consume it.
		if ("stream".equalsIgnoreCase(format))
			return new Values(new Object[][] {{"jsonStream", is}});
		// Enforcement covers the full read in the bytes and parsed modes, and it is stopped in
		// finally even when parsing throws.
		startTransmissionRateEnforcement(is);
		try {
			if ("bytes".equalsIgnoreCase(format))
				return new Values(new Object[][] {{"jsonBytes", Streams.readFully(is)}});
			IData in = new IDataJSONCoder().decode(is);
			return in == null ? new Values() : Values.use(in);
		} finally {
			stopTransmissionRateEnforcement(is);
		}
	}

	@Override
	public void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException {
		IDataJSONCoder coder = new IDataJSONCoder();
		String pretty = state == null ? null : state.getJsonPrettyPrint();
		// Pretty printing is on only for "true" in any case; any other text turns it off.
		coder.setPrettyPrint(Boolean.parseBoolean(pretty != null ? pretty : Config.getProperty("false", "watt.server.json.prettyPrint")));
		coder.setDateEncoding(state == null ? null : state.getJsonDateEncoding());
		coder.encode(os, out == null ? new Values() : out);
	}
}
