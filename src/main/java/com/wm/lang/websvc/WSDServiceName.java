package com.wm.lang.websvc;

import com.wm.lang.ns.NSName;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The web service named by a URL of the "ws" directive or by a service name of the SOAP stack:
 * "/ws/folder.sub:descriptor/portName?wsdl" names the web service descriptor
 * folder.sub:descriptor, its port and the query parameters.
 */
public class WSDServiceName {

	private final String serviceName;
	private final String portName;
	private final String location;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	public WSDServiceName(String s) {
		String u = s == null ? "" : s;
		int q = u.indexOf('?');
		if (q >= 0) {
			for (String p : u.substring(q + 1).split("&")) {
				if (!p.isEmpty()) {
					int eq = p.indexOf('=');
					parameters.put(decode(eq < 0 ? p : p.substring(0, eq)).toLowerCase(), eq < 0 ? null : decode(p.substring(eq + 1)));
				}
			}
			u = u.substring(0, q);
		}
		location = u;
		while (u.startsWith("/")) {
			u = u.substring(1);
		}
		if (u.startsWith("ws/")) {
			u = u.substring(3);
		}
		String[] segs = u.split("/");
		serviceName = decode(segs[0]);
		portName = segs.length > 1 ? decode(segs[1]) : null;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The service name as given, e.g. "folder.sub:descriptor". */
	public String getServiceName() {
		return serviceName;
	}

	/** The descriptor name, or null when the name does not name one (no ':'). */
	public String getWSDName() {
		return serviceName.indexOf(':') > 0 ? serviceName : null;
	}

	public NSName getWsdNSName() {
		return getWSDName() == null ? null : NSName.create(serviceName);
	}

	/**
	 * The name the stack serves the descriptor under: its full name, as the URL gives it (the
	 * local part alone is shared by descriptors of other folders).
	 */
	public String getNCName() {
		return serviceName;
	}

	public String getPortName() {
		return portName;
	}

	/** The value of a query parameter; null when it has none ("?wsdl") or is not given. */
	public String getParameter(String name) {
		return parameters.get(name.toLowerCase());
	}

	/** The location a WSDL's imports are relative to: the service's own URL, as given without its query. */
	public String getWSDLImportLocation() {
		return location;
	}
}
