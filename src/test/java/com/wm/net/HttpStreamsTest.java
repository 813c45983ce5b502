/*
 * Drives the HTTP reader and writer over in-memory byte streams. An HttpHeader reads the start
 * line and fields from an HttpInputStream, which then frames the body by Content-Length or chunks
 * and stops at the next message. The writer side is checked by reading its own output back. Every
 * byte string uses ISO-8859-1, so each char maps to one byte.
 */
package com.wm.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;

/**
 * The HTTP message rules the server's connections rest on: reading request and response
 * headers, framing bodies by Content-Length or chunks, keep-alive, and the malformed input that
 * is refused.
 */
class HttpStreamsTest {

	/**
	 * Wraps the text as raw bytes so headers and body come from one stream, as on a socket.
	 */
	static HttpInputStream in(String s) {
		return new HttpInputStream(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/**
	 * Reads until the stream reports its end, which for a framed body is the end of that body, not
	 * of the whole input.
	 */
	static String body(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	@Test
	void readsRequestsOneAfterAnotherOnAKeptAliveOrGatewayConnection() throws Exception {
		// Header names differ in case from the lookups below, and X-Folded continues onto a second
		// line beginning with a space.
		HttpInputStream in = in("POST /invoke/a.b/c?x=1 HTTP/1.1\r\nHost: h\r\nContent-Type: text/xml\r\n"
				+ "content-length: 5\r\nX-Folded: one\r\n two\r\n\r\nhello"
				+ "\r\nSAG-RG-BEGIN\nGET /b HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n");
		HttpHeader h = new HttpHeader(HttpHeader.REQUEST);
		h.read(in);
		// Request types are indexes into reqStrType, as the GET check below shows. POST reads as 2
		// here.
		assertEquals(2, h.getRequestType());
		assertEquals("/invoke/a.b/c?x=1", h.getRequestUrl());
		// The base URL is the request URL with its query string cut off.
		assertEquals("/invoke/a.b/c", h.getBaseURL());
		assertEquals("HTTP/1.1", h.getVersion());
		assertEquals("5", h.getFieldValue("Content-Length"));
		// The folded value is joined with a single space, and the lookup ignores case.
		assertEquals("one two", h.getFieldValue("x-folded"));
		// Only the 5 bytes named by content-length are returned. The reader then skips the line
		// break and marker line before the next request line.
		assertEquals("hello", body(in));

		HttpHeader next = new HttpHeader(HttpHeader.REQUEST);
		next.read(in);
		assertEquals("GET", HttpHeader.reqStrType[next.getRequestType()]);
		assertEquals("HTTP/1.0", next.getVersion());
		// The HTTP/1.0 GET has no length, so it has no body and the stream is at its end.
		assertEquals(-1, in.read());
		// Once the input is exhausted, another header read raises NetEOFException instead of
		// returning an empty header.
		assertThrows(NetEOFException.class, () -> new HttpHeader(HttpHeader.REQUEST).read(in));
	}

	@Test
	void decodesChunkedBodiesWithExtensionsAndTrailers() throws Exception {
		HttpInputStream in = in("PUT /x HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n"
				+ "5;ext=1\r\nhello\r\nA\r\n0123456789\r\n0\r\nTrailer: t\r\n\r\nGET /y HTTP/1.1\r\n\r\n");
		HttpHeader h = new HttpHeader(HttpHeader.REQUEST);
		h.read(in);
		assertTrue(h.isChunked());
		// Chunk sizes are hex, so "A" is 10 bytes, and ";ext=1" is ignored. That gives 5 + 10 = 15
		// bytes. The zero chunk and trailer are consumed, so the next request line is found.
		assertEquals("hello0123456789", body(in));
		HttpHeader next = new HttpHeader(HttpHeader.REQUEST);
		next.read(in);
		assertEquals("/y", next.getRequestUrl());
	}

	@Test
	void refusesBrokenRequests() {
		HttpFormatException bad = assertThrows(HttpFormatException.class,
				() -> new HttpHeader(HttpHeader.REQUEST).read(in("GARBAGE\r\n\r\n")));
		// A start line without a method, URL and version is 400, and so is a field line without a
		// colon.
		assertEquals(400, bad.getCode());
		HttpFormatException noColon = assertThrows(HttpFormatException.class,
				() -> new HttpHeader(HttpHeader.REQUEST).read(in("GET / HTTP/1.1\r\nno colon here\r\n\r\n")));
		assertEquals(400, noColon.getCode());
		HttpFormatException method = assertThrows(HttpFormatException.class,
				() -> new HttpHeader(HttpHeader.REQUEST).read(in("BREW /pot HTTP/1.1\r\n\r\n")));
		// A well-formed start line with an unknown method is 501, not 400.
		assertEquals(501, method.getCode());
		// A non-numeric length, a negative length and two differing lengths are all refused while
		// the header is read, before any body byte is touched.
		for (String length : new String[] {"Content-Length: abc", "Content-Length: -1",
				"Content-Length: 3\r\nContent-Length: 4"}) {
			HttpFormatException unknownEnd = assertThrows(HttpFormatException.class,
					() -> new HttpHeader(HttpHeader.REQUEST).read(in("POST / HTTP/1.1\r\n" + length + "\r\n\r\nabcd")));
			assertEquals(400, unknownEnd.getCode(), length);
		}

		HttpInputStream chunks = in("POST / HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n");
		HttpHeader h = new HttpHeader(HttpHeader.REQUEST);
		// The bad size "zz" may be caught by the header read or by the first body read, so both
		// sit inside the lambda.
		assertThrows(IOException.class, () -> {
			h.read(chunks);
			chunks.read();
		});
		HttpInputStream shortBody = in("POST / HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc");
		// The body is 3 bytes against a length of 10. This raises IOException instead of returning
		// the short body.
		assertThrows(IOException.class, () -> {
			new HttpHeader(HttpHeader.REQUEST).read(shortBody);
			body(shortBody);
		});
	}

	@Test
	void writesChunkedResponsesThatReadBackTheSame() throws Exception {
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		HttpOutputStream out = new HttpOutputStream(wire);
		HttpHeader resp = new HttpHeader(HttpHeader.RESPONSE);
		// The CR LF inside the reason phrase comes out as a space, as the startsWith check shows,
		// so it adds no header line.
		resp.setResponse(201, "Created\r\nX-Injected: 1");
		resp.setField("Transfer-Encoding", "chunked");
		resp.addField("Set-Cookie", "a=1");
		resp.addField("Set-Cookie", "b=2");
		out.setHeader(resp);
		resp.write(out);
		out.write("abc".getBytes(StandardCharsets.ISO_8859_1));
		out.write("defgh".getBytes(StandardCharsets.ISO_8859_1));
		// Each write became its own chunk (3 bytes, then 5). Passing true writes the closing zero
		// chunk and empty line.
		out.flush(true);
		String text = wire.toString(StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("HTTP/1.1 201 Created X-Injected: 1\r\n"), text);
		assertTrue(text.endsWith("3\r\nabc\r\n5\r\ndefgh\r\n0\r\n\r\n"), text);

		HttpHeader back = new HttpHeader(HttpHeader.RESPONSE);
		HttpInputStream in = new HttpInputStream(new ByteArrayInputStream(wire.toByteArray()), back);
		back.read(in);
		assertTrue(in.isResponseValid());
		assertEquals(201, back.getResponseCode());
		// All three fields are kept as separate lines, including both Set-Cookie values.
		assertEquals(3, ((String[][]) back.getValues().get("lines")).length);
		assertEquals("abcdefgh", body(in));
	}

	@Test
	void clonedAndMarkedBodiesCanBeReadAgain() throws Exception {
		HttpInputStream in = in("POST / HTTP/1.1\r\nContent-Length: 6\r\n\r\nabcdef");
		new HttpHeader(HttpHeader.REQUEST).read(in);
		// The clone yields the whole body without consuming it, which is why the reads below still
		// start at "a".
		assertEquals("abcdef", body(in.getClonedStream(-1)));
		in.mark(100);
		byte[] two = new byte[2];
		assertEquals(2, in.read(two));
		in.reset();
		// After reset, the two bytes already read are returned again, followed by the rest.
		assertArrayEquals("abcdef".getBytes(StandardCharsets.ISO_8859_1), in.readAllBytes());
	}

	@Test
	void aCopiedCompressedBodyIsStillDecodedWhole() throws Exception {
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
			gz.write("{\"a\":1}".getBytes(StandardCharsets.ISO_8859_1));
		}
		HttpInputStream in = in("POST / HTTP/1.1\r\nContent-Encoding: gzip\r\nContent-Length: " + zipped.size()
				+ "\r\n\r\n" + new String(zipped.toByteArray(), StandardCharsets.ISO_8859_1));
		new HttpHeader(HttpHeader.REQUEST).read(in);
		// an interceptor copies the body first, then the body is decompressed as it came
		assertEquals(zipped.size(), in.getClonedStream(-1).readAllBytes().length);
		// The inner stream is swapped for a gzip decoder over it. This still gets the whole
		// compressed body because cloning consumed nothing.
		in.setInStream(new GZIPInputStream(in.getInStream()));
		assertEquals("{\"a\":1}", body(in));
	}

	@Test
	void responsesWithoutLengthRunToTheCloseUnlessTheyHaveNoBody() throws Exception {
		HttpInputStream in = in("HTTP/1.0 200 OK\r\n\r\nall of it");
		new HttpHeader(HttpHeader.RESPONSE).read(in);
		// With no length and no chunking, the response body runs to the end of the stream.
		assertEquals("all of it", body(in));
		HttpInputStream none = in("HTTP/1.1 204 No Content\r\n\r\nHTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\nx");
		new HttpHeader(HttpHeader.RESPONSE).read(none);
		// A 204 never has a body, so the bytes of the following response are not read as its body.
		assertEquals("", body(none));
	}
}
