/*
 * Writes HTTP messages on one connection. Header bytes go out unframed through writeHead, which
 * also decides whether later body writes are chunked: only for a chunked request, or a chunked
 * response with a code of 200 or more. After that, each write call becomes one chunk of its own
 * length, and flush(true) writes the last chunk once. setHeader resets this state between
 * messages.
 */
package com.wm.net;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The output side of an HTTP connection. The header is written as it is; body bytes written
 * after a header with "Transfer-Encoding: chunked" are sent as chunks, and flush(true) ends the
 * message (the last chunk) before flushing the connection.
 */
public class HttpOutputStream extends OutputStream {

	private final OutputStream out;
	private HttpHeader header;
	private boolean headerWritten = false;
	private boolean chunking = false;

	public HttpOutputStream(OutputStream out) {
		// Streams not already buffered get a buffer of HTTP_CHUNK_SIZE, so the small pieces of
		// each chunk are joined before they reach the socket.
		this.out = out instanceof BufferedOutputStream ? out : new BufferedOutputStream(out, HttpHeader.HTTP_CHUNK_SIZE);
	}

	public HttpOutputStream(OutputStream out, HttpHeader header) {
		this(out);
		this.header = header;
	}

	public HttpHeader getHeader() {
		return header;
	}

	/** Starts a new message with the given header, which is not written yet. */
	public void setHeader(HttpHeader header) {
		this.header = header;
		headerWritten = false;
		chunking = false;
	}

	/** Writes this stream's header; with flush the connection is flushed too. */
	public void writeHeader(boolean flush) throws IOException {
		// writeHead writes straight to out, so header bytes are never framed as a chunk.
		header.write(this);
		if (flush) {
			out.flush();
		}
	}

	void writeHead(HttpHeader h, byte[] bytes) throws IOException {
		header = h;
		out.write(bytes);
		headerWritten = true;
		int code = h.getResponseCode();
		// An interim (1xx) response has no body; the final one follows on the same stream.
		chunking = h.isChunked() && (h.isRequest() || code >= 200);
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return;
		}
		// Example: writing 300 bytes sends "12c\r\n", the data, then "\r\n". The len <= 0 check
		// above keeps an empty write from sending a zero chunk, which would end the body.
		if (chunking) {
			out.write(Integer.toHexString(len).getBytes(StandardCharsets.ISO_8859_1));
			out.write('\r');
			out.write('\n');
			out.write(b, off, len);
			out.write('\r');
			out.write('\n');
		} else {
			out.write(b, off, len);
		}
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Flushes the connection; with end the message is complete, and a chunked body gets its
	 * last chunk.
	 */
	public void flush(boolean end) throws IOException {
		if (end && headerWritten && chunking) {
			out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			// Cleared so that a second flush(true) does not write another last chunk.
			chunking = false;
		}
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
