package com.wm.app.b2b.server;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

/**
 * Compresses and decompresses HTTP bodies with one content coding.
 */
public interface ICompressionAction {

	InputStream compress(InputStream input) throws IOException;

	InputStream decompress(InputStream input) throws IOException;

	/** Makes the request body of the state read decompressed. */
	void applyOnRequest(ProtocolState state) throws IOException;

	/** Compresses the buffered response body of the state and marks its coding. */
	void applyOnResponse(ProtocolState state) throws IOException;

	/** The threads that run compressions. */
	ExecutorService getGzipTCreator();
}
