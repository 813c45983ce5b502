/*
 * One null-passing helper; URLEncoder's form encoding turns a space into '+', not %20.
 */
package com.wm.util.xform;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String transformations for output.
 */
public class StringDT {

    /** The string URL-encoded in UTF-8. */
    public static String URLEncode(String s) {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
