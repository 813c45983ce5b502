/*
 * Computes the hashes of HTTP digest authentication and produces random 128-bit hex strings. Both
 * response overloads end in one algorithm-aware method, which builds HA1, HA2 and the final hash
 * from colon-joined strings through the private hex helper. One SecureRandom is shared by all
 * callers. A nonce's staleness is measured against the idle time that the nonce cache manager
 * reports.
 */
package com.wm.app.b2b.server.auth;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Hashing and random helpers of HTTP digest authentication (RFC 2617, MD5; an answer also by
 * MD5-sess, SHA-256 and SHA-256-sess).
 */
public class DigestUtil {

    /**
     * One generator is shared by all threads; SecureRandom is thread-safe, so calls need no
     * locking.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns the raw 16-byte MD5 of the data, with no charset step and no hex encoding. A missing
     * algorithm becomes an unchecked IllegalStateException, since every Java platform must provide
     * MD5.
     */
    public static byte[] getDigest(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5 of the text, as the digest scheme writes its hashes. */
    public static String md5Hex(String text, String charset) {
        return hex("MD5", text, charset);
    }

    /** Lower-case hex hash of the text by the message digest algorithm (MD5, SHA-256). */
    private static String hex(String algorithm, String text, String charset) {
        byte[] b;
        try {
            // A null charset means ISO-8859-1. A charset name the JVM does not know falls back to
            // the same encoding instead of failing, so the same text can hash differently
            // depending on the charset passed.
            b = text.getBytes(charset == null ? "ISO-8859-1" : charset);
        } catch (java.io.UnsupportedEncodingException e) {
            b = text.getBytes(StandardCharsets.ISO_8859_1);
        }
        StringBuilder sb = new StringBuilder();
        byte[] digest;
        try {
            digest = MessageDigest.getInstance(algorithm).digest(b);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (byte x : digest) {
            // Each byte gives two lower-case hex digits, high nibble first. The mask drops the
            // sign extension of the shift, so byte 0xA5 (-91) gives -6 & 0xf = 10, written as 'a',
            // then 5, written as '5'.
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /**
     * The response of a Digest answer for the user's password: over the nonce, nc, cnonce and qop
     * where a qop is given, else over the nonce alone.
     */
    public static String response(String user, String realm, String password, String method, String uri,
            String nonce, String nc, String cnonce, String qop, String charset) {
        return response("MD5", user, realm, password, method, uri, nonce, nc, cnonce, qop, charset);
    }

    /**
     * The response of a Digest answer made by the algorithm (MD5, MD5-sess, SHA-256,
     * SHA-256-sess); for a -sess algorithm HA1 is H(H(user:realm:password):nonce:cnonce).
     */
    public static String response(String algorithm, String user, String realm, String password, String method, String uri,
            String nonce, String nc, String cnonce, String qop, String charset) {
        // Strips a trailing -sess in any case, so "SHA-256-sess" hashes with SHA-256 and "MD5"
        // stays MD5. A changed string is what marks the session variant below.
        String hash = algorithm.replaceFirst("(?i)-sess$", "");
        String ha1 = hex(hash, user + ":" + realm + ":" + password, charset);
        if (!hash.equals(algorithm)) {
            ha1 = hex(hash, ha1 + ":" + nonce + ":" + cnonce, charset);
        }
        String ha2 = hex(hash, method + ":" + uri, charset);
        // With qop "auth", nc "00000001" and cnonce "c", the hashed text is
        // HA1:nonce:00000001:c:auth:HA2. With a null qop it is HA1:nonce:HA2, and nc and cnonce
        // are ignored.
        return hex(hash, ha1 + ":" + nonce + ":" + (qop == null ? "" : nc + ":" + cnonce + ":" + qop + ":") + ha2, charset);
    }

    /** A random 128 bit number in hex. */
    public static String generateUniqueRandomNumber() {
        // 16 random bytes give 32 hex characters. Uniqueness rests only on the randomness; nothing
        // checks for repeats.
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /** A nonce is stale once it is older than the nonce cache's idle time. */
    public static boolean isNonceStale(long nonceTime) {
        // The idle time is in seconds and nonceTime in milliseconds. With an idle time of 600, a
        // nonce 600001 ms old is stale and one exactly 600000 ms old is not.
        return System.currentTimeMillis() - nonceTime > NonceCacheManager.getTimeToIdle() * 1000L;
    }
}
