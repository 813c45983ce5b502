/*
 * Both methods format a fresh randomUUID. generate only strips the four hyphens, which leaves 32
 * hex digits.
 */
package com.wm.util.text;

/**
 * Unique ids for sessions, threads, activations and tokens.
 */
public class UUID {

    /** A random id of 32 hexadecimal digits. */
    public static String generate() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** A random id in the standard form "xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx". */
    public static String generate2() {
        return java.util.UUID.randomUUID().toString();
    }
}
