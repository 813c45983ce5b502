/*
 * Names the HTTP request methods; getName returns each constant's own name, e.g. "PATCH".
 */
package com.wm.net;

/**
 * The HTTP request methods the server serves, named as on the request line.
 */
public enum HTTPMethod {
	GET, PUT, POST, HEAD, OPTIONS, DELETE, TRACE, PATCH;

	public String getName() {
		return name();
	}
}
