/*
 * Builds coders from IData configs through Coder.newInstance and checks each coder type by
 * encoding and decoding with it. The helper coder turns alternating key and value arguments into
 * such a config, and doc makes the one-pair documents used for the JSON and XML round trips. The
 * tests cover three things: the decodeAsString option, the rejection of numbers whose byte or
 * value length does not fit, and the rebuilding of an equal coder from the config that getAsData
 * returns. A type name that no coder knows is refused.
 */
package com.wm.app.b2b.server.streamprocessing.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The coders of event keys and values, made from their IData config as event specifications
 * hold it.
 */
class CoderTest {

    /**
     * Arguments alternate key then value, so an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException. Each pair goes through IDataUtil.put, which replaces the
     * first pair of a key, so a repeated key keeps only its last value.
     */
    static Coder<?> coder(Object... pairs) throws StreamingSubsystemException {
        IData config = IDataFactory.create();
        IDataCursor c = config.getCursor();
        for (int i = 0; i < pairs.length; i += 2) {
            IDataUtil.put(c, (String) pairs[i], pairs[i + 1]);
        }
        return Coder.newInstance(config);
    }

    static IData doc(String key, Object value) {
        IData d = IDataFactory.create();
        IDataUtil.put(d.getCursor(), key, value);
        return d;
    }

    @Test
    void eachKindEncodesAndDecodes() throws Exception {
        Coder<?> string = coder("type", "STRING", "charsetName", "UTF-16BE");
        // UTF-16BE writes each character as two big-endian bytes with no byte-order mark. The
        // expected bytes therefore differ from those of a UTF-8 default, which shows that
        // charsetName is honored.
        assertArrayEquals("hé".getBytes(StandardCharsets.UTF_16BE), string.genericEncode("hé"));
        assertEquals("hé", string.genericDecode(string.genericEncode("hé")));

        Coder<?> integer = coder("type", "INTEGER");
        // INTEGER parses the decimal text and writes four big-endian bytes: 258 = 1 * 256 + 2,
        // giving {0, 0, 1, 2}.
        assertArrayEquals(new byte[] {0, 0, 1, 2}, integer.genericEncode("258"));
        // The bytes {-1, -1, -1, -2} are 0xFFFFFFFE, which is -2 in two's complement, and it comes
        // back as an Integer.
        assertEquals(-2, integer.genericDecode(new byte[] {-1, -1, -1, -2}));

        Coder<?> longCoder = coder("type", "LONG");
        // -5000000000 lies outside the int range, so this round trip shows that LONG keeps all
        // eight bytes.
        assertEquals(-5000000000L, longCoder.genericDecode(longCoder.genericEncode(-5000000000L)));
        Coder<?> floatCoder = coder("type", "FLOAT");
        // 1.5 and -0.25 are exact in binary floating point, so exact equality holds after the
        // round trip.
        assertEquals(1.5f, floatCoder.genericDecode(floatCoder.genericEncode(1.5f)));
        Coder<?> doubleCoder = coder("type", "DOUBLE");
        assertEquals(-0.25d, doubleCoder.genericDecode(doubleCoder.genericEncode(-0.25d)));

        Coder<?> json = coder("type", "JSON");
        // The JSON coder encodes an IData and decodes back to an IData, and the value "7" stays a
        // string.
        IData decoded = (IData) json.genericDecode(json.genericEncode(doc("id", "7")));
        assertEquals("7", IDataUtil.getString(decoded.getCursor(), "id"));

        Coder<?> xml = coder("type", "XML");
        // The "<" is a markup character, so this checks that the XML coder escapes it on encode
        // and restores it on decode.
        decoded = (IData) xml.genericDecode(xml.genericEncode(doc("name", "x<y")));
        assertEquals("x<y", IDataUtil.getString(decoded.getCursor(), "name"));

        Coder<?> raw = coder("type", "RAW");
        // RAW passes the bytes through, and the result is compared by content.
        assertArrayEquals(new byte[] {9, 8}, (byte[]) raw.genericDecode(raw.genericEncode(new byte[] {9, 8})));

        Coder<?> none = coder("type", "NONE");
        // NONE yields null in both directions, whatever the input.
        assertNull(none.genericEncode("anything"));
        assertNull(none.genericDecode(new byte[] {1}));
    }

    @Test
    void numbersDecodeAsTextWhenConfiguredAndRejectWrongLengths() throws Exception {
        // The decodeAsString flag is given as the text "true", as a config from an event
        // specification would hold it.
        Coder<?> integer = coder("type", "INTEGER", "decodeAsString", "true");
        // With the flag set, the same four bytes that decode to the Integer 258 elsewhere come
        // back as the text "258".
        assertEquals("258", integer.genericDecode(new byte[] {0, 0, 1, 2}));
        assertTrue(integer.isDecodeAsString());
        // Three bytes are short of an int, so decoding throws. 2147483648 is Integer.MAX_VALUE +
        // 1, so encoding it throws. Four bytes are short of a long, so LONG decoding throws too.
        assertThrows(Exception.class, () -> integer.genericDecode(new byte[] {1, 2, 3}));
        assertThrows(Exception.class, () -> integer.genericEncode("2147483648"));
        Coder<?> longCoder = coder("type", "LONG");
        assertThrows(Exception.class, () -> longCoder.genericDecode(new byte[] {1, 2, 3, 4}));
    }

    @Test
    void configRoundTripsAndUnknownTypesAreRefused() throws Exception {
        Coder<?> string = coder("type", "STRING", "charsetName", "ISO-8859-1");
        // The config from getAsData is fed back to newInstance, so the rebuilt coder must keep
        // both the type and the charset.
        Coder<?> again = Coder.newInstance(string.getAsData());
        assertEquals("STRING", again.getCoderType().name());
        // é is U+00E9, and ISO-8859-1 writes it as the single byte 0xE9. That shows the charset
        // survived the round trip, where UTF-8 would give two bytes.
        assertArrayEquals(new byte[] {(byte) 0xE9}, again.genericEncode("é"));
        // An unknown type name makes newInstance throw the checked StreamingSubsystemException,
        // not a runtime error.
        assertThrows(StreamingSubsystemException.class, () -> coder("type", "MORSE"));
    }

}
