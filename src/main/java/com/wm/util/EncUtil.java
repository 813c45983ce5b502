/*
 * Reads each encoding setting from Config on every call, trims it and falls back to a default when
 * it is unset or blank. The byte and string conversions use those settings, and an encoding name
 * the JVM does not know falls back to the default charset instead of failing. The HTML and newline
 * filters do not depend on the settings.
 */
package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;

/**
 * Character encodings the server uses on the network (watt.server.netEncoding), in files
 * (watt.server.fileEncoding), in logs (watt.server.logEncoding) and in XML
 * (watt.server.xml.encoding), and small text filters for output.
 */
public class EncUtil {

    private static String setting(String key, String dflt) {
        String v = Config.getProperty(dflt, key);
        // A blank value counts as unset, so "  " gives dflt; a set value loses its surrounding
        // spaces, so " UTF-8 " gives "UTF-8".
        return v == null || v.trim().length() == 0 ? dflt : v.trim();
    }

    public static String getNetEncoding() {
        return setting("watt.server.netEncoding", "UTF-8");
    }

    public static String getFileEncoding() {
        // The default is the JVM's default charset, so it can differ between hosts.
        return setting("watt.server.fileEncoding", Charset.defaultCharset().name());
    }

    public static String getLogEncoding() {
        return setting("watt.server.logEncoding", "UTF-8");
    }

    /** The setting; null where it is empty, so a document's own encoding decides. */
    public static String getXmlEncoding() {
        return setting("watt.server.xml.encoding", null);
    }

    private static byte[] bytes(String s, String enc) {
        // Null gives an empty array, not null.
        if (s == null) {
            return new byte[0];
        }
        try {
            return s.getBytes(enc);
        } catch (UnsupportedEncodingException e) {
            return s.getBytes(Charset.defaultCharset());
        }
    }

    public static byte[] getNetBytes(String s) {
        return bytes(s, getNetEncoding());
    }

    public static byte[] getLogBytes(String s) {
        return bytes(s, getLogEncoding());
    }

    /** The text of file content in the file encoding. */
    public static String getFileString(byte[] b) {
        if (b == null) {
            return null;
        }
        try {
            // Bad bytes never throw here: the String constructor replaces malformed input.
            return new String(b, getFileEncoding());
        } catch (UnsupportedEncodingException e) {
            return new String(b, Charset.defaultCharset());
        }
    }

    /** Decodes a URL-encoded string in the net encoding. */
    public static String decodeURL(String s) {
        if (s == null) {
            return null;
        }
        try {
            // '+' becomes a space. A malformed escape such as "%zz" throws
            // IllegalArgumentException, and the input is then returned undecoded.
            return URLDecoder.decode(s, getNetEncoding());
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Escapes the characters that have meaning in HTML, so text shows as text. */
    public static String filterHTML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            // Single quotes are escaped too, so the result also fits inside single-quoted
            // attribute values.
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Removes carriage returns and line feeds, so a value cannot start a new header line. */
    public static String filterNewLineChars(String s) {
        // The characters are removed rather than replaced, so "a", CR, LF, "b" gives "ab".
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /**
     * A pool name fit to name a vault secret: with the vault in use, characters a secret key may
     * not hold become '-'; otherwise the name stays as it is.
     */
    public static String sanitizePoolNameIfNeeded(String name) {
        if (name == null) {
            return null;
        }
        // Which characters change is decided by OutboundPasswordAdministrator; only null is
        // handled here.
        return com.wm.app.b2b.server.OutboundPasswordAdministrator.sanitizePoolNameForVault(name);
    }

    /** The encoding of a text file from its byte-order mark, else the file encoding. */
    public static String detectEncoding(File f) throws IOException {
        byte[] b = new byte[4];
        int n;
        try (InputStream in = new FileInputStream(f)) {
            // One read may return fewer than four bytes, or -1 for an empty file, so every check
            // below tests n first.
            n = in.read(b);
        }
        // The UTF-8 mark takes three bytes and the UTF-16 marks take two. A file without a mark,
        // such as plain ASCII, gets the configured file encoding.
        if (n >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        if (n >= 2 && (b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        if (n >= 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        return getFileEncoding();
    }
}
