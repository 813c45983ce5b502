/*
 * Answers the server's security questions from settings and JVM properties: which digest to use in
 * place of SHA-1 and MD5, FIPS mode, and whether the cloud URL points at this machine. The only
 * state is the static localDev flag, which checkAndSetLocalDev derives from a URL and setLocalDev
 * sets directly; isLocalDev reports whichever wrote last.
 */
package com.wm.util;

import java.net.URI;

/**
 * Security choices of the server: digest algorithms in place of SHA-1 and MD5
 * (watt.security.algorithm.replaceSHA1/replaceMD5), FIPS mode, and whether the cloud it talks to
 * is a local development server.
 */
public class SecurityUtil {

    /**
     * Shared by all threads and volatile, so a value written by one thread is seen by the next
     * read in any other.
     */
    private static volatile boolean localDev;

    /** True when the JVM runs in FIPS mode (semeru.fips). */
    public static boolean isSemeruFIPS() {
        return Boolean.getBoolean("semeru.fips");
    }

    public static boolean isReplaceSHA1() {
        return Config.getBooleanProperty(true, "watt.security.algorithm.replaceSHA1");
    }

    public static boolean isReplaceMD5() {
        return Config.getBooleanProperty(true, "watt.security.algorithm.replaceMD5");
    }

    public static String getReplacementForSha1() {
        // With replacement on, a caller asking for SHA-1 gets SHA-256; with it off, it gets SHA-1
        // itself.
        return isReplaceSHA1() ? "SHA-256" : "SHA-1";
    }

    public static String getReplacementForMd5() {
        return isReplaceMD5() ? "SHA-256" : "MD5";
    }

    /** The TLS protocol to ask for. */
    public static String getTLSVersion(String dflt) {
        return dflt;
    }

    /** Hexadecimal text of bytes (digests in nonces). */
    public static String encode(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) {
            // The mask after the shift drops the sign bits, so each byte gives exactly two
            // lowercase digits, high nibble first: byte -1 gives "ff" and 10 gives "0a".
            sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
        }
        return sb.toString();
    }

    /** True for a host of a local development server: one on this machine. */
    public static boolean isLDSUrl(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase();
        // Both IPv6 forms are checked because URI.getHost returns an IPv6 literal in brackets; the
        // check ignores case, so "LocalHost" counts.
        return h.equals("localhost") || h.startsWith("127.") || h.equals("::1") || h.equals("[::1]");
    }

    public static void checkAndSetLocalDev(String url) {
        try {
            // A URL that does not parse, or has no host, such as a relative path, leaves the flag
            // false.
            localDev = url != null && isLDSUrl(new URI(url).getHost());
        } catch (Exception e) {
            localDev = false;
        }
    }

    public static boolean isLocalDev() {
        return localDev;
    }

    public static void setLocalDev(boolean dev) {
        localDev = dev;
    }

    /** Whether certificates of the cloud are trusted without a pinned truststore. */
    public static boolean isIliveTrustByDefault() {
        return Config.getBooleanProperty(true, "watt.security.cert.wmChainVerifier.trustByDefault");
    }
}
