/*
 * Links a running service to its HTTP exchange through the current thread's invoke state, from
 * which the protocol state is found. Status, reason and header fields are parked there as private
 * data until apply copies them to the response and clears them, so each setting is applied only
 * once. Body replacements are parked as output bytes or as a stream. Methods that need an invoke
 * state or an HTTP protocol state return early when there is none.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSignature;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * What a service run over HTTP may do with its HTTP request and response: read the method and
 * header fields, and set the status, header fields and body of the response. Settings made
 * with "now" false wait in the invoke state until the top-level service returns
 * (setResponseAndHeaders); with "now" true they go to the response at once. A status goes to
 * the response at once either way, since the REST handlers read it as they shape the output.
 */
public class HTTPServerUtil {

	/**
	 * The private-data keys under which a pending status, reason and header fields wait for apply.
	 */
	static final String RESPONSE_CODE = "$httpResponseCode";
	static final String RESPONSE_REASON = "$httpResponseReason";
	static final String RESPONSE_HEADERS = "$httpResponseHeaders";

	/** Input fields of a service that ask for the request's header fields and URL. */
	public static final String REQUEST_HEADERS_FIELD = "$httpHeaders";
	public static final String REQUEST_URL_FIELD = "$httpRequestUrl";

	/**
	 * Null when there is no invoke state or its protocol info is not an HTTP ProtocolState, as for
	 * a service invoked over another protocol.
	 */
	private static ProtocolState current() {
		InvokeState is = InvokeState.getCurrentState();
		ProtocolInfoIf p = is == null ? null : is.getProtocolInfoIf();
		return p instanceof ProtocolState ? (ProtocolState) p : null;
	}

	/** The method of the HTTP request the service runs for, or null. */
	public static String getHTTPMethod() {
		ProtocolState s = current();
		return s == null ? null : s.getRequestTypeAsString();
	}

	/** The reason phrase RFC 7231 gives the status code. */
	public static String getRecomendedReason(String code) {
		try {
			// The code is trimmed before parsing, so " 404 " is looked up as 404; a null or
			// non-numeric code gives an empty reason.
			return HTTPServiceException.HttpStatusCode.getRFCCodeAndPhrase(Integer.parseInt(code.trim())).toString();
		} catch (RuntimeException e) {
			return "";
		}
	}

	public static void setResponseStatus(String code, String reason) {
		// Wraps the two values as a pipeline, so this takes the same path as setResponseCode.
		IData d = IDataFactory.create(new Object[][] {{"responseCode", code}, {"reasonPhrase", reason}});
		setResponseCode(d, true);
	}

	/** Sets the status of the response from "responseCode" and "reasonPhrase". */
	public static void setResponseCode(IData pipeline, boolean now) {
		IDataCursor c = pipeline.getCursor();
		String code = IDataUtil.getString(c, "responseCode");
		String reason = IDataUtil.getString(c, "reasonPhrase");
		c.destroy();
		// Without a code nothing is recorded, even when a reason is given.
		if (code == null) {
			return;
		}
		if (reason == null || reason.isEmpty()) {
			// A missing or empty reason is filled from the RFC table; for example, 404 with no
			// reason gets the standard phrase for 404.
			reason = getRecomendedReason(code);
		}
		InvokeState is = InvokeState.getCurrentState();
		if (is != null) {
			// Stored trimmed, so apply can parse it with Integer.parseInt.
			is.setPrivateData(RESPONSE_CODE, code.trim());
			is.setPrivateData(RESPONSE_REASON, reason);
		}
		// Applied at once for either value of now; with no HTTP state the values stay parked in
		// the invoke state.
		apply(current());
	}

	/** Sets header fields of the response. */
	public static void setResponseHeaders(String[][] headers, boolean now) {
		InvokeState is = InvokeState.getCurrentState();
		if (headers == null || is == null) {
			return;
		}
		// Header fields accumulate in one document across calls until apply clears it; a later put
		// for the same name replaces the earlier value.
		IData h = (IData) is.getPrivateData(RESPONSE_HEADERS);
		if (h == null) {
			h = IDataFactory.create();
			is.setPrivateData(RESPONSE_HEADERS, h);
		}
		IDataCursor c = h.getCursor();
		for (String[] field : headers) {
			// Rows with fewer than two entries or a null name are skipped.
			if (field != null && field.length >= 2 && field[0] != null) {
				IDataUtil.put(c, field[0], field[1]);
			}
		}
		c.destroy();
		// With now false, the fields wait for setResponseAndHeaders or for a later call made with
		// now true.
		if (now) {
			apply(current());
		}
	}

	/**
	 * Makes the response body "responseString" (in "encoding"), "responseBytes" or
	 * "responseStream" instead of the coded output, with "contentType".
	 */
	public static void setResponse2(IData pipeline, boolean now) {
		InvokeState is = InvokeState.getCurrentState();
		if (is == null) {
			return;
		}
		IDataCursor c = pipeline.getCursor();
		String text = IDataUtil.getString(c, "responseString");
		Object bytes = IDataUtil.get(c, "responseBytes");
		Object stream = IDataUtil.get(c, "responseStream");
		String contentType = IDataUtil.getString(c, "contentType");
		String encoding = IDataUtil.getString(c, "encoding");
		c.destroy();
		if (text != null) {
			try {
				// The string takes precedence over responseBytes when both are given; it is
				// encoded in the given encoding, or in UTF-8 when none is given.
				bytes = text.getBytes(encoding == null ? "UTF-8" : encoding);
			} catch (UnsupportedEncodingException e) {
				// An unknown encoding name falls back to UTF-8 instead of failing.
				bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
			}
		}
		// Bytes take precedence over a stream; when neither is usable, an empty byte array is set,
		// so the response body is empty.
		if (bytes instanceof byte[]) {
			is.setPrivateData("$msgBytesOut", bytes);
		} else if (stream instanceof InputStream) {
			is.setPrivateData("$msgStreamOut", stream);
		} else {
			is.setPrivateData("$msgBytesOut", new byte[0]);
		}
		if (contentType != null) {
			// The content type goes through the header path, so it follows the same now rule as
			// other header fields.
			setResponseHeaders(new String[][] {{"Content-Type", contentType}}, now);
		}
	}

	/** Applies to the response the status and header fields the service set. */
	public static void setResponseAndHeaders(IData outputData) {
		apply(current());
	}

	private static void apply(ProtocolState s) {
		InvokeState is = InvokeState.getCurrentState();
		if (s == null || is == null) {
			return;
		}
		// A pending status is applied once and then cleared, so a later apply does not set it
		// again.
		String code = (String) is.getPrivateData(RESPONSE_CODE);
		if (code != null) {
			// A code that is not a number leaves the status unchanged and is still cleared.
			try {
				s.setResponse(Integer.parseInt(code), (String) is.getPrivateData(RESPONSE_REASON));
			} catch (NumberFormatException e) {
				// not a status code
			}
			is.setPrivateData(RESPONSE_CODE, null);
			is.setPrivateData(RESPONSE_REASON, null);
		}
		IData h = (IData) is.getPrivateData(RESPONSE_HEADERS);
		if (h != null) {
			IDataCursor c = h.getCursor();
			while (c.next()) {
				// Each field is set by name, with its value sent in string form.
				s.setResponseFieldValue(c.getKey(), String.valueOf(c.getValue()));
			}
			c.destroy();
			// Cleared after copying, so fields are not sent twice and a later set starts from an
			// empty document.
			is.setPrivateData(RESPONSE_HEADERS, null);
		}
	}

	/** True when the service's input declares the request's header fields or URL. */
	public static boolean isRequestHeadersInputPresent(BaseService se) {
		NSSignature sig = se == null ? null : se.getSignature();
		NSRecord in = sig == null ? null : sig.getInput();
		if (in == null) {
			return false;
		}
		NSField headersField = in.getFieldByName(REQUEST_HEADERS_FIELD);
		NSField urlField = in.getFieldByName(REQUEST_URL_FIELD);
		// Either field is enough; a service that declares only $httpRequestUrl counts.
		return headersField != null || urlField != null;
	}

	/** Puts the request's header fields and URL into the input. */
	public static void setRequestHeadersAndUrlinPipeline(IData input, boolean overwrite) {
		ProtocolState s = current();
		if (s == null || input == null) {
			return;
		}
		IDataCursor c = input.getCursor();
		// Without overwrite, a field already in the input is left as it is; with overwrite, the
		// request's values replace it.
		if (overwrite || !c.first(REQUEST_HEADERS_FIELD)) {
			IDataUtil.put(c, REQUEST_HEADERS_FIELD, s.getRequestHeaderAsValues());
		}
		if (overwrite || !c.first(REQUEST_URL_FIELD)) {
			IDataUtil.put(c, REQUEST_URL_FIELD, s.getRequestUrl());
		}
		c.destroy();
	}
}
