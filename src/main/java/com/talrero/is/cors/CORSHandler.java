/*
 * Singleton that computes a request's CORS headers in one private method, headers, used in two
 * ways. processRequest copies them onto the response and lets a refusal propagate as
 * CORSException. getCORSResponseHeaders catches the refusal and returns an empty map. Settings
 * come fresh from CORSConfig on each request.
 */
package com.talrero.is.cors;

import com.talrero.is.cors.resources.CORSErrorBundle;
import com.wm.app.b2b.server.HTTPState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks the Origin of cross-origin requests against the allowed origins and answers them with
 * the Access-Control-* response headers; a preflight (OPTIONS with
 * Access-Control-Request-Method) also gets the allowed methods and headers.
 */
public class CORSHandler {

	private static final CORSHandler instance = new CORSHandler();

	public static CORSHandler getInstance() {
		return instance;
	}

	/** Adds the CORS response headers of the request; throws CORSException when it is refused. */
	public void processRequest(HTTPState state) throws CORSException {
		for (Map.Entry<String, String> h : headers(state).entrySet()) {
			state.setResponseFieldValue(h.getKey(), h.getValue());
		}
	}

	/**
	 * The CORS response headers of the request: none when it has no Origin or when its origin or
	 * a header it asks for is not allowed.
	 */
	public Map<String, String> getCORSResponseHeaders(HTTPState state) {
		try {
			return headers(state);
		} catch (CORSException e) {
			return new LinkedHashMap<>();
		}
	}

	private Map<String, String> headers(HTTPState state) throws CORSException {
		// LinkedHashMap keeps the headers in insertion order, so they reach the response in that
		// order.
		Map<String, String> headers = new LinkedHashMap<>();
		String origin = state.getRequestFieldValue("Origin");
		if (origin == null) {
			return headers;
		}
		CORSConfig cfg = CORSConfig.getInstance();
		List<String> allowed = cfg.getAllowedOrigins();
		// A literal * among the allowed origins admits every origin; otherwise the Origin must
		// match an entry exactly, including case.
		boolean anyOrigin = allowed.contains("*");
		boolean credentials = cfg.isSupportsCredentials();
		if (!anyOrigin && !allowed.contains(origin)) {
			throw new CORSException(CORSErrorBundle.class, CORSErrorBundle.INVALID_ORIGIN_KEY, "", origin);
		}
		// With credentials allowed, the wildcard is never sent back. The request's own origin is
		// echoed and Vary: Origin is added. For example, allowed * with credentials off gives *,
		// but with credentials on and origin X it gives X.
		headers.put("Access-Control-Allow-Origin", anyOrigin && !credentials ? "*" : origin);
		if (!anyOrigin || credentials) {
			headers.put("Vary", "Origin");
		}
		if (credentials) {
			headers.put("Access-Control-Allow-Credentials", "true");
		}
		String method = state.getRequestFieldValue("Access-Control-Request-Method");
		// Request type 5 with an Access-Control-Request-Method header takes the preflight branch;
		// every other request gets only the exposed headers.
		if (state.getRequestType() == 5 && method != null) {
			headers.put("Access-Control-Allow-Methods", cfg.getSupportedMethods());
			String asked = state.getRequestFieldValue("Access-Control-Request-Headers");
			if (asked != null && !asked.trim().isEmpty()) {
				List<String> supported = cfg.getSupportedHeaders();
				// An empty supported list accepts any asked header. Otherwise each comma-separated
				// name must match one, ignoring case: asking X-A, x-b against X-A,X-B passes,
				// while asking X-C refuses the request.
				if (!supported.isEmpty()) {
					for (String h : asked.split(",")) {
						if (!containsIgnoreCase(supported, h.trim())) {
							throw new CORSException(CORSErrorBundle.class, CORSErrorBundle.INVALID_HEADER_KEY, "", h.trim());
						}
					}
				}
				// The asked list is echoed exactly as received, untrimmed, rather than the
				// configured list.
				headers.put("Access-Control-Allow-Headers", asked);
			}
			long maxAge = cfg.getMaxAge();
			// Zero is sent; only negative values, including the default -1, omit the header.
			if (maxAge >= 0) {
				headers.put("Access-Control-Max-Age", String.valueOf(maxAge));
			}
		} else {
			String exposed = cfg.getExposedHeaders().trim();
			if (!exposed.isEmpty()) {
				headers.put("Access-Control-Expose-Headers", exposed);
			}
		}
		return headers;
	}

	private static boolean containsIgnoreCase(List<String> l, String s) {
		for (String x : l) {
			if (x.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}
}
