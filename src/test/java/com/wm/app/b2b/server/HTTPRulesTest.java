/*
 * Checks three request rules without a running server: CGIBinCoder's decoding of form bodies,
 * HTTPAcceptParser's ordering of Accept types, and ListenerKeyGenerator's key format.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Rules of the request decoding the invoke handler rests on: form bodies and query strings,
 * the Accept header's order of preference, and the keys listeners are saved under.
 */
class HTTPRulesTest {

	static Values form(String s) throws Exception {
		// The text goes in as ISO-8859-1, one byte per character, and the escapes are then decoded
		// as UTF-8. So %C3%A9 yields é.
		return new CGIBinCoder().decode(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)), "UTF-8");
	}

	@Test
	void decodesFormsWithRepeatedNamesEscapesAndEmptyValues() throws Exception {
		// Worked: the repeated a gives the array {"1","2"}; + becomes a space and %26 becomes &;
		// "empty=" and the bare "flag" both give ""; %E2%82%AC gives €; and a trailing lone % is
		// kept as it stands, so bad is "100%".
		Values v = form("a=1&b=x+y%26z&a=2&empty=&flag&%C3%A9t%C3%A9=%E2%82%AC&bad=100%");
		assertArrayEquals(new String[] {"1", "2"}, (String[]) v.get("a"));
		assertEquals("x y&z", v.get("b"));
		assertEquals("", v.get("empty"));
		assertEquals("", v.get("flag"));
		assertEquals("\u20ac", v.get("\u00e9t\u00e9"));
		assertEquals("100%", v.get("bad"));
	}

	@Test
	void ordersAcceptableTypesByQualityAndDropsRefusedOnes() {
		HTTPAcceptParser p = new HTTPAcceptParser();
		// Types with no q count as 1, so json comes first, then xml at 0.9 and html at 0.2.
		// image/png with q=0 is dropped, and a null header gives an empty array.
		assertArrayEquals(new String[] {"application/json", "text/xml", "text/html"},
				p.getAcceptableTypes("text/html;q=0.2, application/json, image/png;q=0, text/xml;q=0.9"));
		assertArrayEquals(new String[0], p.getAcceptableTypes(null));
	}

	@Test
	void keysListenersByProtocolBindAddressAndPort() {
		// The protocol is upper-cased and the bind address trimmed; with no address the key is
		// protocol plus "Listener@" plus the port.
		assertEquals("HTTPListener@5555", ListenerKeyGenerator.getHttpPortKey("HTTP", null, 5555));
		assertEquals("HTTPSListener@127.0.0.1:5543", ListenerKeyGenerator.getHttpPortKey("https", " 127.0.0.1 ", 5543));
	}
}
