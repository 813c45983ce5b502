/*
 * Builds the key of an HTTP or HTTPS listener from protocol, optional host and port.
 */
package com.wm.app.b2b.server;

/**
 * Builds the keys of HTTP(S) listeners: "HTTPListener@5555", "HTTPSListener@5543", and with a
 * host "HTTPListener@host.example:5555".
 */
public class ListenerKeyGenerator {

	public static String getHttpPortKey(String protocol, String host, int port) {
		// Only "HTTPS", in any case, selects the HTTPS root; any other protocol, null included,
		// gives HTTP.
		String root = "HTTPS".equalsIgnoreCase(protocol) ? "HTTPSListener@" : "HTTPListener@";
		if (host == null || host.trim().isEmpty()) {
			return root + port;
		}
		return root + host.trim() + ":" + port;
	}
}
