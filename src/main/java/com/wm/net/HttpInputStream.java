/*
 * Frames HTTP message bodies on one connection stream. setHeader (through frame) sets remaining,
 * chunked and bodyEnd, and readBody then gives only the current message's bytes. read takes bytes
 * from three places in order: the replay buffer filled by getClonedStream or reset, then
 * bodySource when setInStream gave one, then the inner body stream. The inner body stream first
 * gives rawReplay and then calls readBody. mark records whatever read returns, so reset can put it
 * in front of replay. drain clears every buffer and skips the rest of a framed body, so the next
 * header can be read with readLine.
 */
package com.wm.net;

import com.wm.net.resources.NetExceptionBundle;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The input side of an HTTP connection. Header lines are read with readLine; once a header has
 * been read, reads return its body only: Content-Length bytes, the decoded chunks of a chunked
 * body, or (for a response without either) the rest of the connection. At the end of the body
 * read returns -1, and the next header can be read from the same stream (keep-alive).
 */
public class HttpInputStream extends InputStream {

	/**
	 * Caps readLine: a line longer than 65536 chars without a LF throws BAD_HTTP_HEADER, carrying
	 * the line's first 64 chars.
	 */
	private static final int MAX_LINE = 65536;

	/**
	 * Always buffered, because the constructor wraps other streams; readLine and readChunkSize
	 * read one byte at a time from it.
	 */
	private final InputStream in;
	private HttpHeader header;
	/** Body bytes still to come; -1 while unknown (read to the end of the connection). */
	private long remaining = 0;
	/**
	 * When set, remaining counts the bytes left in the current chunk, and 0 means the next size
	 * line must be read first.
	 */
	private boolean chunked = false;
	/**
	 * Starts true, so a stream without a framed header gives -1 from readBody.
	 */
	private boolean bodyEnd = true;
	private boolean responseValid = false;

	/** Bytes already taken from the body and handed back by getClonedStream or reset. */
	private byte[] replay;
	private int replayPos;
	/** Length of the body copy getClonedStream made; null before it made one. */
	private Long clonedLength;
	/** Body bytes recorded since mark(), for reset(). */
	private ByteArrayOutputStream marked;
	/** Where the body is read from instead, e.g. a decompressing stream over it. */
	private InputStream bodySource;
	/** Copied body bytes as they came on the connection, given again by the body stream. */
	private byte[] rawReplay;
	private int rawReplayPos;
	/** The body as it comes on the connection (after the bytes of it a copy took). */
	private final InputStream body = new InputStream() {
		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			// Masks to 0-255 so that a 0xFF data byte is not mistaken for end of stream.
			return read(b, 0, 1) <= 0 ? -1 : (b[0] & 0xff);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) {
				return 0;
			}
			// Bytes that getInStream moved here come before anything new from the connection;
			// rawReplay is dropped once used, so later reads go to readBody.
			if (rawReplay != null) {
				int n = Math.min(len, rawReplay.length - rawReplayPos);
				System.arraycopy(rawReplay, rawReplayPos, b, off, n);
				rawReplayPos += n;
				if (rawReplayPos >= rawReplay.length) {
					rawReplay = null;
				}
				return n;
			}
			return readBody(b, off, len);
		}
	};

	public HttpInputStream(InputStream in) {
		// An existing BufferedInputStream is used as it is; any other stream is wrapped.
		this.in = in instanceof BufferedInputStream ? in : new BufferedInputStream(in);
	}

	public HttpInputStream(InputStream in, HttpHeader header) {
		this(in);
		// The header is only stored and frame is not called, so bodyEnd stays true until setHeader
		// is called.
		this.header = header;
	}

	public HttpHeader getHeader() {
		return header;
	}

	/**
	 * Sets the header whose body is read next. A header already read from this stream frames
	 * the body at once; an unread one frames it when it is read.
	 */
	public void setHeader(HttpHeader header) {
		// Clears everything left from the previous message, so its copied, marked or decoded bytes
		// cannot mix into the next body.
		this.header = header;
		replay = null;
		rawReplay = null;
		marked = null;
		bodySource = null;
		clonedLength = null;
		responseValid = header != null && header.wasRead();
		if (responseValid) {
			frame(header);
		} else {
			// A header not read from this stream gives no body until
			// setIgnoreHeaderReadCheck(true) opens the stream.
			remaining = 0;
			chunked = false;
			bodyEnd = true;
		}
	}

	private void frame(HttpHeader h) {
		// Chunked wins over Content-Length, and Content-Length wins over the response code.
		// Example: a 200 response without a length gives -1 (read to close), a 304 gives 0, and a
		// request without a length gives 0 (no body).
		chunked = h.isChunked();
		remaining = 0;
		bodyEnd = false;
		if (chunked) {
			remaining = 0;
			return;
		}
		String cl = h.getFieldValue("Content-Length");
		if (cl != null && !cl.trim().isEmpty()) {
			try {
				// A value that does not parse, such as "abc", counts as 0, so no body is read.
				remaining = Long.parseLong(cl.trim());
			} catch (NumberFormatException e) {
				remaining = 0;
			}
		} else if (!h.isRequest()) {
			int code = h.getResponseCode();
			// These responses never have a body; others without a length run to the close.
			remaining = (code < 200 || code == 204 || code == 304) ? 0 : -1;
		}
		// A zero-length body is marked ended at once, so the first read returns -1.
		bodyEnd = remaining == 0;
	}

	/** True when a header was read from this stream, i.e. the peer answered. */
	public boolean isResponseValid() {
		return responseValid;
	}

	/** Lets a stream whose header was never read give its bytes as they come. */
	public void setIgnoreHeaderReadCheck(boolean ignore) {
		// Has no effect when a header was read; otherwise the rest of the connection becomes the
		// body.
		if (ignore && !responseValid) {
			remaining = -1;
			chunked = false;
			bodyEnd = false;
		}
	}

	/** One header line without its CRLF (ISO-8859-1), or null at the end of the stream. */
	public String readLine() throws IOException {
		StringBuilder sb = new StringBuilder(80);
		int c;
		boolean any = false;
		// Reads straight from the connection and bypasses replay and framing; each byte becomes
		// one char, which amounts to ISO-8859-1.
		while ((c = in.read()) != -1) {
			any = true;
			if (c == '\n') {
				break;
			}
			// Checked before the append, so exactly MAX_LINE chars are kept, and one more char
			// before the LF throws.
			if (sb.length() >= MAX_LINE) {
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.BAD_HTTP_HEADER, "",
						new Object[] {sb.substring(0, 64)});
			}
			sb.append((char) c);
		}
		// Tells an empty line "\r\n" (which returns "") apart from end of stream (null). A last
		// line without a LF is still returned.
		if (!any) {
			return null;
		}
		int len = sb.length();
		// Only one trailing CR is removed; a bare LF also ends a line.
		if (len > 0 && sb.charAt(len - 1) == '\r') {
			sb.setLength(len - 1);
		}
		return sb.toString();
	}

	@Override
	public int read() throws IOException {
		byte[] b = new byte[1];
		int n = read(b, 0, 1);
		return n <= 0 ? -1 : (b[0] & 0xff);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int n;
		// A single call never spans replay and the source, so it can return fewer than len bytes
		// even when more are available.
		if (replay != null) {
			n = Math.min(len, replay.length - replayPos);
			System.arraycopy(replay, replayPos, b, off, n);
			replayPos += n;
			if (replayPos >= replay.length) {
				replay = null;
			}
		} else {
			n = readSource(b, off, len);
		}
		// Bytes from either source are recorded, so reset gives back exactly what the caller saw.
		if (n > 0 && marked != null) {
			marked.write(b, off, n);
		}
		return n;
	}

	private int readSource(byte[] b, int off, int len) throws IOException {
		// When set, bodySource fully replaces the body stream, so rawReplay is not given through
		// this path.
		return bodySource != null ? bodySource.read(b, off, len) : body.read(b, off, len);
	}

	private int readBody(byte[] b, int off, int len) throws IOException {
		// Example for the chunked body "5\r\nhello\r\n0\r\n\r\n": the first call reads size 5,
		// returns up to 5 bytes and then consumes the CRLF. The next call reads size 0, skips the
		// trailers, sets bodyEnd and returns -1.
		if (bodyEnd) {
			return -1;
		}
		if (chunked) {
			if (remaining == 0) {
				remaining = readChunkSize();
				if (remaining == 0) {
					// trailer fields up to the empty line
					String line;
					// Trailer fields are read up to the empty line and dropped.
					while ((line = readLine()) != null && !line.isEmpty()) {
					}
					bodyEnd = true;
					return -1;
				}
			}
			// The cast cannot overflow, because the result of min is at most the int len.
			int n = in.read(b, off, (int) Math.min(len, remaining));
			if (n < 0) {
				throw new NetException(NetExceptionBundle.class, NetExceptionBundle.UNEXPECTED_EOF, "");
			}
			remaining -= n;
			if (remaining == 0) {
				// Consumed only once the chunk is fully read; its content is thrown away.
				readLine(); // CRLF after the chunk data
			}
			return n;
		}
		if (remaining < 0) {
			// For a body that runs to the close, end of stream is the normal end, not an error.
			int n = in.read(b, off, len);
			if (n < 0) {
				bodyEnd = true;
			}
			return n;
		}
		int n = in.read(b, off, (int) Math.min(len, remaining));
		if (n < 0) {
			// bodyEnd is set before the throw, so later reads return -1 instead of reading again.
			bodyEnd = true;
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.UNEXPECTED_EOF, "");
		}
		remaining -= n;
		if (remaining == 0) {
			bodyEnd = true;
		}
		return n;
	}

	private long readChunkSize() throws IOException {
		String line = readLine();
		if (line == null) {
			throw new NetException(NetExceptionBundle.class, NetExceptionBundle.UNEXPECTED_EOF, "");
		}
		int semi = line.indexOf(';');
		// Chunk extensions after ';' are ignored, and the size is hex: "1A;x=y" gives 26. A
		// negative or non-hex size throws HttpFormatException with status 400.
		String size = (semi < 0 ? line : line.substring(0, semi)).trim();
		try {
			long n = Long.parseLong(size, 16);
			if (n < 0) {
				throw new NumberFormatException(size);
			}
			return n;
		} catch (NumberFormatException e) {
			throw new HttpFormatException(com.wm.resources.HttpMessageBundle.class,
					com.wm.resources.HttpMessageBundle.BAD_REQUEST, "", 400);
		}
	}

	@Override
	public int available() throws IOException {
		// While replay holds bytes, only those are counted, not the bytes behind them.
		if (replay != null) {
			return replay.length - replayPos;
		}
		if (bodyEnd) {
			return 0;
		}
		int a = in.available();
		// For a chunked body, or one that runs to the close, the raw buffered count is returned,
		// and this can include chunk framing.
		return remaining > 0 && !chunked ? (int) Math.min(a, remaining) : a;
	}

	/**
	 * Reads the rest of the body (at most max bytes; all when max is negative) and returns a
	 * copy of it, leaving the same bytes to be read again from this stream.
	 */
	public InputStream getClonedStream(long max) throws IOException {
		// Example with max 10 and a 25-byte body: the loop copies 10 bytes into data and replay.
		// The one-byte probe then finds more bytes and throws "Size exceed.".
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (replay != null) {
			// Unread replay bytes go first, so the copy starts at the caller's current position.
			buf.write(replay, replayPos, replay.length - replayPos);
			replay = null;
		}
		byte[] b = new byte[HttpHeader.HTTP_CHUNK_SIZE];
		while (max < 0 || buf.size() < max) {
			int want = max < 0 ? b.length : (int) Math.min(b.length, max - buf.size());
			// Uses readSource rather than read, so mark does not record these bytes, and
			// bodySource is used when one is set.
			int n = readSource(b, 0, want);
			if (n < 0) {
				break;
			}
			buf.write(b, 0, n);
		}
		byte[] data = buf.toByteArray();
		// An empty body leaves replay null.
		if (data.length > 0) {
			replay = data;
			replayPos = 0;
		}
		// Set even for 0 bytes, so isStreamIsCloned is true after any call.
		clonedLength = Long.valueOf(data.length);
		// The probe reads one byte past max to tell a body of exactly max bytes from a longer one.
		if (max >= 0 && data.length >= max && readSource(b, 0, 1) > 0) {
			throw new IOException("Size exceed.");
		}
		return new ByteArrayInputStream(data);
	}

	/** Whether getClonedStream has copied the body. */
	public boolean isStreamIsCloned() {
		return clonedLength != null;
	}

	/** The length of the copied body of a chunked request; null when none was copied. */
	public Long getClonedChunkLength() {
		// Null when no copy was made, or when neither the framing nor the header is chunked.
		return chunked || (header != null && header.isChunked()) ? clonedLength : null;
	}

	public InputStream getClonedStream(int max) throws IOException {
		return getClonedStream((long) max);
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	/** Records the body read from here on, so reset() can give it again. */
	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored; recording goes on without bound until reset, setHeader or drain.
		marked = new ByteArrayOutputStream();
	}

	@Override
	public synchronized void reset() throws IOException {
		if (marked == null) {
			throw new IOException("Resetting to invalid mark");
		}
		// Example: mark, read "abc", reset gives replay "abc". If "de" was still unread in replay,
		// the new replay is "abcde".
		byte[] again = marked.toByteArray();
		if (replay != null) {
			byte[] all = new byte[again.length + replay.length - replayPos];
			System.arraycopy(again, 0, all, 0, again.length);
			System.arraycopy(replay, replayPos, all, again.length, replay.length - replayPos);
			again = all;
		}
		replay = again.length > 0 ? again : null;
		replayPos = 0;
		// A new recording starts, so a second reset gives back only the bytes read since the first
		// one.
		marked = new ByteArrayOutputStream();
	}

	/**
	 * The body of the current message as it comes on the connection; body bytes a copy took
	 * are given again by it.
	 */
	public InputStream getInStream() {
		// Unread replay bytes move to rawReplay so the body stream gives them first; when
		// bodySource is set, they stay on this stream.
		if (bodySource == null && replay != null) {
			rawReplay = replay;
			rawReplayPos = replayPos;
			replay = null;
		}
		return body;
	}

	/** Reads the body from the given stream from now on, e.g. one that decodes the body. */
	public void setInStream(InputStream in) {
		// Passing null goes back to the body stream.
		bodySource = in;
	}

	/** Reads and drops what is left of the body, so the next message can be read. */
	public void drain() throws IOException {
		replay = null;
		rawReplay = null;
		marked = null;
		bodySource = null;
		// A body that runs to the close has no end short of the connection closing, so nothing is
		// read.
		if (remaining < 0) {
			return; // a body that runs to the close is not drained
		}
		byte[] b = new byte[HttpHeader.HTTP_CHUNK_SIZE];
		// Calls readBody directly, past replay and bodySource, so the framed bytes, chunk lines
		// included, are consumed.
		while (readBody(b, 0, b.length) >= 0) {
		}
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
