/*
 * Starts at 1024 bytes unless a size is given and grows as ByteArrayOutputStream does; reset and
 * the contents come from that class.
 */
package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A growing in-memory byte buffer that can be written out to a stream and reset.
 */
public class ByteOutputBuffer extends ByteArrayOutputStream {

	public ByteOutputBuffer() {
		super(1024);
	}

	public ByteOutputBuffer(int size) {
		super(size);
	}

	/** Writes the bytes held to the stream. */
	public synchronized void writeToStream(OutputStream os) throws IOException {
		// Copies every byte written since the last reset; the buffer keeps them afterwards.
		writeTo(os);
	}

	@Override
	public void close() throws IOException {
		super.close();
	}
}
