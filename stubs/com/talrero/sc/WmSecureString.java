// Stand-in for the maker's secure-string class: a secret held as characters that can be erased.
package com.talrero.sc;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A secret (password) held as characters, so it can be erased after use instead of lingering
 * as a String.
 */
public class WmSecureString {

    private char[] chars;

    public WmSecureString(String s) {
        chars = s == null ? new char[0] : s.toCharArray();
    }

    public WmSecureString(char[] c) {
        chars = c == null ? new char[0] : c.clone();
    }

    /** The secret from its UTF-8 bytes. */
    public WmSecureString(byte[] b) {
        CharBuffer cb = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(b == null ? new byte[0] : b));
        chars = Arrays.copyOf(cb.array(), cb.limit());
        Arrays.fill(cb.array(), '\0');
    }

    /** A copy of the characters. */
    public char[] getChars() {
        return chars.clone();
    }

    /** The UTF-8 bytes of the secret. */
    public byte[] toByteArray() {
        ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] b = Arrays.copyOf(bb.array(), bb.limit());
        Arrays.fill(bb.array(), (byte) 0);
        return b;
    }

    public int length() {
        return chars.length;
    }

    /** Overwrites the characters; the secret is empty afterwards. */
    public void erase() {
        Arrays.fill(chars, '\0');
        chars = new char[0];
    }

    public boolean equals(Object o) {
        return o instanceof WmSecureString && Arrays.equals(chars, ((WmSecureString) o).chars);
    }

    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    public String toString() {
        return new String(chars);
    }
}
