package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.net.HttpFormatException;
import com.wm.resources.HttpMessageBundle;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SOAP directive (watt.server.SOAP.directive, "soap"): /soap/&lt;processor&gt; hands the
 * SOAP message, decoded by the SOAP content handler, to the service registered as that
 * processor; "rpc" (wm.server.soap:rpc) and "default" (wm.server.soap:envelope) are registered
 * from the start.
 */
public class HTTPSOAPHandler implements HTTPHandler {

	private static final Map<String, NSName> processors = new ConcurrentHashMap<>();

	static {
		registerProcessor("rpc", NSName.create("wm.server.soap:rpc"));
		registerProcessor("default", NSName.create("wm.server.soap:envelope"));
	}

	public static void registerProcessor(String directive, NSName service) {
		processors.put(directive.toLowerCase(), service);
	}

	public static void unregisterProcessor(String directive) {
		processors.remove(directive.toLowerCase());
	}

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
		String url = state.getHttpRequestUrl();
		int slash = url.indexOf('/');
		String name = slash < 0 ? "default" : url.substring(slash + 1);
		int end = name.indexOf('/');
		if (end >= 0) {
			name = name.substring(0, end);
		}
		NSName svc = processors.get(name.isEmpty() ? "default" : name.toLowerCase());
		if (svc == null) {
			throw new HttpFormatException(HttpMessageBundle.class, HttpMessageBundle.OBJECT_NOT_FOUND, "", 404);
		}
		return new HTTPInvokeHandler()._process(state, new ContentHandler_SOAP(), svc);
	}
}
