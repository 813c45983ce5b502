/*
 * The codec of one content type between HTTP bodies and pipelines: getInputValues turns the
 * request body into the service input, and putOutputValues writes the service output as the
 * response.
 */
package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes a request body of one content type into the input pipeline of a service, and encodes
 * the output pipeline into a response body of that type.
 */
public interface ContentHandler {

	String getContentType();

	Values getInputValues(InputStream is, InvokeState state) throws IOException;

	void putOutputValues(OutputStream os, Values out, InvokeState state) throws IOException;
}
