/*
 * A single test that routes a gateway-port request to the API gateway.
 */
package com.wm.app.b2b.server;

/**
 * Decides whether a request on a gateway port is for the API gateway, which then serves it
 * instead of the server's own handlers.
 */
public interface APIGInvokeDecider {

	boolean isAPIGInvoke(HTTPState state);
}
