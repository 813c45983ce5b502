/*
 * Hands out a new handler per call, as some handlers keep state between reading and writing one
 * request.
 */
package com.wm.app.b2b.server;

/**
 * Makes the content handler of one content type; ContentManager keeps one factory per type and
 * a new handler serves each request.
 */
public abstract class ContentHandlerFactory {

	public abstract ContentHandler create();
}
