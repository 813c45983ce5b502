/*
 * Wraps java.util.Base64 with helpers for bytes and strings that pass null through. Encoding uses
 * the basic or the MIME encoder. Every decode path ends in the byte decode, which uses the MIME
 * decoder and turns its IllegalArgumentException into null; the string decoders then read the
 * bytes in a charset.
 */
package com.wm.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 coding of bytes and strings. Decoding accepts line breaks and returns null for input
 * that is not Base64.
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        return encode(data, false);
    }

    /** Encodes data; with lineBreaks the output is cut into lines of 76 characters. */
    public static byte[] encode(byte[] data, boolean lineBreaks) {
        if (data == null) {
            return null;
        }
        // The MIME encoder separates its lines with CRLF and adds none after the last line.
        return lineBreaks ? java.util.Base64.getMimeEncoder().encode(data) : java.util.Base64.getEncoder().encode(data);
    }

    /** The Base64 form of the UTF-8 bytes of s. */
    public static String encodeUTF8(String s) {
        return encodeUTF8(s, false);
    }

    public static String encodeUTF8(String s, boolean lineBreaks) {
        if (s == null) {
            return null;
        }
        return new String(encode(s.getBytes(StandardCharsets.UTF_8), lineBreaks), StandardCharsets.US_ASCII);
    }

    public static byte[] decode(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            // The MIME decoder skips line breaks and other characters outside the alphabet; errors
            // such as bad padding still throw and give null.
            return java.util.Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes s, also in the URL-safe alphabet without padding and as a quoted JSON string
     * (token parts), and reads the bytes as UTF-8.
     */
    public static String decodeUTF8(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            t = t.substring(1, t.length() - 1);
        }
        // Maps the URL-safe alphabet onto the basic one so the MIME decoder accepts it.
        t = t.replace('-', '+').replace('_', '/');
        // Restores the padding; for example, 6 characters get two "=" to reach 8.
        while (t.length() % 4 != 0) {
            t += "=";
        }
        return decode(t, "UTF-8");
    }

    /** Decodes s and reads the bytes as UTF-8. */
    public static String decode(String s) {
        return decode(s, "UTF-8");
    }

    /** Decodes s and reads the bytes in the given encoding. */
    public static String decode(String s, String encoding) {
        if (s == null) {
            return null;
        }
        byte[] b = decode(s.getBytes(StandardCharsets.US_ASCII));
        if (b == null) {
            return null;
        }
        try {
            // A null encoding means UTF-8, and an encoding the platform lacks falls back to UTF-8
            // rather than failing.
            return new String(b, encoding == null ? "UTF-8" : encoding);
        } catch (UnsupportedEncodingException e) {
            return new String(b, StandardCharsets.UTF_8);
        }
    }
}
