/*
 * Maps the first path segment after the directive to a processor service, runs that service
 * through the invoke handler with a SOAP content handler, and turns error output into a fault. The
 * processor table is static and shared by all requests, and names are lower-cased, so registration
 * and lookup ignore case. While the service runs, the invoke state's protocol id is swapped and
 * then restored.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.saaj.SOAPConstants;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpFormatException;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Values;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SOAP directive (watt.server.SOAP.directive, "soap"): /soap/&lt;processor&gt; hands the
 * SOAP message, decoded by the SOAP content handler, to the service registered as that
 * processor; "rpc" (wm.server.soap:rpc) and "default" (wm.server.soap:envelope) are registered
 * from the start. A request that fails without a reply (an unknown processor, a body that is not
 * SOAP, an unknown service, a service error) is answered with a SOAP fault: Client for a 4xx
 * status, else Server. The answer, reply or fault, is of the request's SOAP version (by its
 * content type) and goes out with that version's content type.
 */
public class HTTPSOAPHandler implements HTTPHandler {

	/**
	 * A ConcurrentHashMap lets processors be registered or removed while requests look them up.
	 */
	private static final Map<String, NSName> processors = new ConcurrentHashMap<>();

	static {
		registerProcessor("rpc", NSName.create("wm.server.soap:rpc"));
		registerProcessor("default", NSName.create("wm.server.soap:envelope"));
	}

	public static void registerProcessor(String directive, NSName service) {
		// Because keys are lower-cased, "RPC" and "rpc" name the same processor; a second
		// registration replaces the first.
		processors.put(directive.toLowerCase(), service);
	}

	public static void unregisterProcessor(String directive) {
		processors.remove(directive.toLowerCase());
	}

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		String url = state.getHttpRequestUrl();
		// For example, soap/rpc/extra gives rpc/extra after the first slash, which is then cut at
		// the next slash to rpc; a URL with no slash at all uses default.
		int slash = url.indexOf('/');
		String name = slash < 0 ? "default" : url.substring(slash + 1);
		int end = name.indexOf('/');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		// An empty segment, as in soap/ or soap//x, also falls back to default.
		NSName svc = processors.get(name.isEmpty() ? "default" : name.toLowerCase());
		if (svc == null) {
			// The not-found text from the bundle is used both for the status and as the fault
			// text; because the status is 404 before fault runs, the fault is a Client one.
			String error = new HttpFormatException(HttpMessageBundle.class, HttpMessageBundle.OBJECT_NOT_FOUND, "", 404).getMessage();
			state.setResponse(404, error);
			// The content type is set before the body is written, so the fault carries the
			// request's SOAP version.
			state.setResponseFieldValue("Content-Type", contentType(state) + "; charset=UTF-8");
			state.write(fault(state, error));
			return true;
		}
		// the service a processor runs is the top one of a SOAP request (protocol 3) for the invoke manager
		InvokeState invokeState = state.getInvokeState();
		int protocolID = invokeState.getProtocolID();
		// The old id is saved so the finally block restores it, even when the service throws.
		invokeState.setProtocolID(3);
		try {
			return process(state, svc);
		} finally {
			invokeState.setProtocolID(protocolID);
		}
	}

	private static boolean process(ProtocolState state, NSName svc) throws IOException, AccessException {
		// the answer is SOAP whatever the client accepts: with no Accept header the request's handler below writes it
		state.getRequestHeader().clearField("Accept");
		// HTTPInvokeHandler performs the invoke; the anonymous content handler changes only how
		// the output is written.
		return new HTTPInvokeHandler()._process(state, new ContentHandler_SOAP(contentType(state)) {
			@Override
			public void putOutputValues(OutputStream os, Values out, InvokeState is) throws IOException {
				String error = out.getString("$error");
				// Output that has soapResponseData, or has no $error, is written by the normal
				// SOAP handler; only an error without a reply becomes a fault.
				if (out.get("soapResponseData") != null || error == null) {
					super.putOutputValues(os, out, is);
					return;
				}
				// The fault kind follows the response code at this moment: below 500 gives Client,
				// 500 and above gives Server.
				os.write(fault(state, error));
			}
		}, svc);
	}

	/** Whether the request is a SOAP 1.2 one, by its content type. */
	public static boolean isSOAP12(ProtocolState state) {
		// String.valueOf turns a missing content type into "null", which fails the test, so such
		// requests are handled as SOAP 1.1.
		return String.valueOf(state.getContentType()).startsWith(SOAPConstants.SOAP_1_2_CONTENT_TYPE);
	}

	/** The content type of the answer: that of the request's SOAP version. */
	private static String contentType(ProtocolState state) {
		return isSOAP12(state) ? SOAPConstants.SOAP_1_2_CONTENT_TYPE : SOAPConstants.SOAP_1_1_CONTENT_TYPE;
	}

	/** The error as a SOAP fault of the request's version: Client for a 4xx status, else Server. */
	private static byte[] fault(ProtocolState state, String error) {
		// For example, a 404 gives a Client fault and a 500 a Server fault; any code below 500
		// counts as Client. The envelope is encoded as UTF-8, matching the charset the not-found
		// path declares.
		return new SOAPException(state.getResponseCode() < 500 ? "Client" : "Server", SOAPExceptionBundle.REQUEST_FAILED,
				SOAP.getSOAPActor(), null, new Object[] {error}, null, null, true,
				isSOAP12(state) ? SOAPConstants.SOAP_1_2_PROTOCOL : SOAPConstants.SOAP_1_1_PROTOCOL).getFaultEnvelope()
				.getBytes(StandardCharsets.UTF_8);
	}
}
